package com.common.draft.model;

/**
 * fead_data.curd_type stores the ordinal, so the order must not change.
 */
public enum CurdType {
    ADD,
    UPDATE,
    /**
     * New kinds go after DELETE so the stored ordinals 0 to 2 keep their meaning.
     */
    DELETE
}
