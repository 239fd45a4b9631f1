/*
 * Holds the entity class and an ordered list of conditions, which FeadDao turns into a where
 * clause. The list position names each parameter p0, p1 and so on, and an empty list matches every
 * row.
 */
package com.common.draft.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;

/**
 * Conditions on one entity class, all ANDed. A property is the entity field's name.
 */
@Getter
public class FeadConditionDo {
    private final Class<?> classType;
    private final List<Condition> conditions = new ArrayList<>();

    public FeadConditionDo(Class<?> classType) {
        this.classType = classType;
    }

    public FeadConditionDo addAnd(Comparator comparator, String property, Object value) {
        conditions.add(new Condition(comparator, property, value));
        // Returns this for chaining; the object changes in place, so a shared condition grows with
        // every call.
        return this;
    }

    @Data
    public static class Condition {
        private final Comparator comparator;
        private final String property;
        private final Object value;
    }
}
