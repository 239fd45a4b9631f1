/*
 * Builds a Spring context from FeadBeanConfig, takes its FeadData bean, and passes three
 * DraftOrder rows to update. It then queries category one and prints the result before and after
 * deleting ink, prints two record counts, and prints a count again after releaseSuccess. The
 * modified helper formats each modify entry as its key and CurdType name.
 */
package com.common.draft.example;

import com.common.draft.FeadData;
import com.common.draft.config.FeadBeanConfig;
import com.common.draft.model.CurdType;
import com.common.draft.model.FeadCategory;

import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A caller of the draft layer: three draft rows in two categories, then what the first category
 * logs, counts and releases. Run it with: mvn -q -B test-compile exec:java
 */
public class FeadExample {

    public static void main(String[] args) {
        // Try-with-resources closes the context on exit, even when a call throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(FeadBeanConfig.class)) {
            FeadData feadData = context.getBean(FeadData.class);
            FeadCategory first = new FeadCategory(0, 1);
            DraftOrder pen = new DraftOrder("pen", 1);
            DraftOrder ink = new DraftOrder("ink", 1);
            feadData.update(pen);
            feadData.update(ink);
            feadData.update(new DraftOrder("paper", 2));
            System.out.println("category 1 logs: " + modified(feadData, first));
            feadData.delete(ink);
            System.out.println("after deleting ink (key " + ink.getId() + "): " + modified(feadData, first));
            System.out.println("category 1 count for draft_order: " + feadData.feadRecordCount(first, DraftOrder.class));
            System.out.println("category 1 count for all tables: " + feadData.feadRecordCount(first));
            // The count is printed both before and after this call, so the output shows what the
            // release changed.
            feadData.releaseSuccess(first);
            System.out.println("category 1 count after release: " + feadData.feadRecordCount(first));
        }
    }

    private static String modified(FeadData feadData, FeadCategory category) {
        // getCurdType is used as an index into CurdType.values(), so it must lie between zero and
        // the count of constants minus one; otherwise the lookup throws
        // ArrayIndexOutOfBoundsException.
        return feadData.queryModifyIds(DraftOrder.class, category).stream()
            .map(value -> "key " + value.getPrimaryValue() + " " + CurdType.values()[value.getCurdType()])
            .collect(Collectors.joining(", "));
    }
}
