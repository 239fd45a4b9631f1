/*
 * Unchecked, so a Spring transaction around FeadData rolls back when thrown.
 */
package com.common.draft;

public class FeadException extends RuntimeException {

    public FeadException(String message) {
        super(message);
    }
}
