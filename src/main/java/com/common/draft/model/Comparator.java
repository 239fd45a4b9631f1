/*
 * Chooses equality or collection membership for each condition in FeadDao's HQL.
 */
package com.common.draft.model;

public enum Comparator {
    EQ,
    IN
}
