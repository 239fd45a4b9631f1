/*
 * Has no members; anything extending it is Serializable.
 */
package com.common.draft.model;

import java.io.Serializable;

public class MasterData implements Serializable {
}
