/*
 * Maps a draft order to table draft_order with a generated Integer key. It reports itself as
 * DRAFT_BUSINESS with its category field as the category value, and the tests use it as the parent
 * of their Item rows.
 */
package com.common.draft.example;

import com.common.draft.FeadBase;
import com.common.draft.model.DataType;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A draft entity of the example: every change to it is logged in its category.
 */
@Entity
@Data
@NoArgsConstructor
@Table(name = "draft_order")
public class DraftOrder implements FeadBase {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    private long category;

    public DraftOrder(String name, long category) {
        this.name = name;
        this.category = category;
    }

    @Override
    public DataType dataType() {
        return DataType.DRAFT_BUSINESS;
    }

    @Override
    public long categoryValue() {
        return category;
    }
}
