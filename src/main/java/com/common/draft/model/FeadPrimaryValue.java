package com.common.draft.model;

import lombok.Data;

/**
 * A logged key and the ordinal of its CurdType.
 */
@Data
public class FeadPrimaryValue {
    /**
     * An int, so a caller comparing against a long key has to narrow it first.
     */
    private final int primaryValue;
    private final int curdType;
}
