package com.common.draft.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a query: its rows, the page asked for (counted from 1) and the count of all matches.
 */
@Getter
public class FeadPageDo<T> {
    /**
     * Only the rows can be replaced; the page and the count stay fixed.
     */
    @Setter
    private List<T> data;
    private final int pageIndex;
    private final int pageSize;
    private final long recordCount;

    /**
     * An unchecked cast: a wrong T fails only when an element is read.
     */
    @SuppressWarnings("unchecked")
    public FeadPageDo(List<?> data, int pageIndex, int pageSize, long recordCount) {
        this.data = (List<T>) data;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.recordCount = recordCount;
    }
}
