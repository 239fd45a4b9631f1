package com.common.draft.model;

/**
 * DRAFT_BUSINESS rows get a change log in fead_data; MANAGER rows are stored with none.
 */
public enum DataType {
    /**
     * FeadTableManager reads an entity's kind from a new instance's dataType().
     */
    MANAGER,
    DRAFT_BUSINESS
}
