package com.common.draft.model;

import lombok.Data;

/**
 * A category of draft changes: the type and value a row's categoryType() and categoryValue() give.
 */
@Data
public class FeadCategory {
    private final int type;
    private final long value;
}
