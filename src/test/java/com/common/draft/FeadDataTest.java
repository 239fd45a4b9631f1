/*
 * Exercises FeadData through a Spring context built from FeadBeanConfig, against the database
 * named in fead.properties. Each test starts from empty tables, saves rows through small helpers
 * and reads the resulting logs through FeadData's own queries. Together the tests check the ADD,
 * UPDATE and DELETE logs per category, the condition queries and pages, release and clear of logs,
 * and rollback. The last test checks that a caller's transaction shares FeadData's session. Each
 * test uses its own category value, so its logs never mix with another test's.
 */
package com.common.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.common.draft.config.FeadBeanConfig;
import com.common.draft.example.DraftOrder;
import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.DataType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.FeadPrimaryValue;
import com.common.draft.model.UpperData;
import com.common.draft.model.ddo.FeadLogDdo;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class FeadDataTest {
    /**
     * Static, so every test in the class shares one context and one database.
     */
    private static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(FeadBeanConfig.class);
    /**
     * The bean is a transactional proxy: each call commits on its own unless a caller's
     * transaction is already active.
     */
    private final FeadData feadData = CONTEXT.getBean(FeadData.class);

    /** A draft child keyed on a long: its parent is a DraftOrder. */
    @Entity
    @Data
    @NoArgsConstructor
    @Table(name = "draft_item")
    public static class Item implements FeadBase {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
        /**
         * Links the item to its parent DraftOrder; getUpperData passes it on, and the tests expect
         * each item save to touch the parent's log.
         */
        private long orderId;
        /**
         * Serves both as the item's category value and as the filter property in
         * deleteManyLogsEachRowAndTheParentOnce.
         */
        private long category;

        /**
         * The order must already be saved: a new DraftOrder's id is a null Integer, and unboxing
         * it to long throws NullPointerException.
         */
        Item(DraftOrder order, long category) {
            this.orderId = order.getId();
            this.category = category;
        }

        public DataType dataType() {
            return DataType.DRAFT_BUSINESS;
        }

        public long categoryValue() {
            return category;
        }

        public UpperData getUpperData() {
            return new UpperData(orderId, DraftOrder.class);
        }
    }

    /** A MANAGER entity: stored with no log. */
    @Entity
    @Data
    @NoArgsConstructor
    @Table(name = "plain_row")
    public static class Plain implements FeadBase {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private Integer id;
        private String name;

        Plain(String name) {
            this.name = name;
        }
    }

    @BeforeEach
    void clean() {
        // Bulk-deletes each table with an empty condition, children before parents. Logs go last
        // because the deletes before them may write DELETE logs of their own.
        for (Class<?> c : List.of(Item.class, DraftOrder.class, Plain.class, FeadLogDdo.class)) {
            feadData.delete(new FeadConditionDo(c));
        }
    }

    private static FeadCategory cat(long value) {
        // Every test uses category type 0; only the value separates one test's data from
        // another's.
        return new FeadCategory(0, value);
    }

    private DraftOrder order(String name, long category) {
        DraftOrder order = new DraftOrder(name, category);
        // After update, the order carries its generated key, which the callers read.
        feadData.update(order);
        return order;
    }

    private Item item(DraftOrder order, long category) {
        Item item = new Item(order, category);
        feadData.update(item);
        return item;
    }

    private FeadLogDdo log(String table, long primaryValue) {
        // Returns null when the row has no log, so a caller's getter would then throw
        // NullPointerException.
        return feadData.querySingle(new FeadConditionDo(FeadLogDdo.class).addAnd(Comparator.EQ, "tableName", table)
            .addAnd(Comparator.EQ, "primaryValue", primaryValue));
    }

    private long logCount() {
        // Counts the logs of every category and table.
        return feadData.count(new FeadConditionDo(FeadLogDdo.class));
    }

    @Test
    void updateSavesRowAndLogsIt() {
        DraftOrder order = order("a", 0);
        assertNotNull(order.getId());
        FeadLogDdo added = log("draft_order", order.getId());
        assertEquals(order.getId(), (int) added.getCategoryValue(), "category 0 is logged under the row's key");
        // The first save of a draft row is logged as ADD.
        assertEquals(CurdType.ADD.ordinal(), added.getCurdType());

        order.setName("b");
        feadData.update(order);
        assertEquals("b", feadData.<DraftOrder>queryById(order.getId(), DraftOrder.class).getName());
        // A second update before release keeps the single log and raises its version to 1.
        assertEquals(1, log("draft_order", order.getId()).getVersion());

        item(order, 7);
        FeadLogDdo parent = log("draft_order", order.getId());
        assertEquals(2, parent.getVersion());
        // Saving a child raises the parent's version to 2 but keeps its unreleased ADD.
        assertEquals(CurdType.ADD.ordinal(), parent.getCurdType());

        // Released under the order's own key, as the category-0 log above shows; once the log is
        // cleared, the next child save logs the parent as UPDATE.
        feadData.releaseSuccess(cat(order.getId()));
        item(order, 7);
        assertEquals(CurdType.UPDATE.ordinal(), log("draft_order", order.getId()).getCurdType());
    }

    @Test
    void updateRefusesNullAndDeletedRowsAndSkipsManagerLogs() {
        // The cast picks the single-entity overload; a bare null would be ambiguous with the List
        // overload.
        assertThrows(IllegalArgumentException.class, () -> feadData.update((FeadBase) null));
        Plain plain = new Plain("p");
        feadData.update(plain);
        assertNotNull(plain.getId());
        // Plain gets a key but no log, so the log table stays empty.
        assertEquals(0, logCount());

        DraftOrder order = order("a", 1);
        feadData.delete(order);
        order.setName("again");
        // An update after deletion is refused; the row stays gone and its log is expected at
        // version 0.
        assertThrows(FeadException.class, () -> feadData.update(order));
        assertNull(feadData.queryById(order.getId(), DraftOrder.class));
        assertEquals(0, log("draft_order", order.getId()).getVersion());
    }

    @Test
    void updateListSavesMixedRowsUnderTheirCategories() {
        // An empty list saves nothing and returns 0 without error.
        assertEquals(0, feadData.update(List.of()));
        DraftOrder a = new DraftOrder("a", 1);
        DraftOrder b = new DraftOrder("b", 2);
        Plain plain = new Plain("p");
        // The count includes the Plain row, but only the two DraftOrders are logged, each under
        // its own category (1 and 2).
        assertEquals(3, feadData.update(List.of(a, b, plain)));
        assertNotNull(plain.getId());
        assertEquals(List.of(new FeadPrimaryValue(a.getId(), CurdType.ADD.ordinal())),
            feadData.queryModifyIds(DraftOrder.class, cat(1)));
        assertEquals(List.of(new FeadPrimaryValue(b.getId(), CurdType.ADD.ordinal())),
            feadData.queryModifyIds(DraftOrder.class, cat(2)));
        assertEquals(2, logCount());
    }

    @Test
    void deleteOneLogsDelete() {
        assertThrows(IllegalArgumentException.class, () -> feadData.delete((FeadBase) null));
        DraftOrder a = order("a", 3);
        DraftOrder b = order("b", 3);
        feadData.delete(a);
        feadData.deleteById(DraftOrder.class, b.getId());
        // Deleting a key that does not exist is expected to pass quietly and log nothing, so only
        // a and b are listed.
        feadData.deleteById(DraftOrder.class, b.getId() + 1000);
        assertEquals(0, feadData.count(new FeadConditionDo(DraftOrder.class)));
        // queryDelete returns Longs, and a List of Integers would not equal a List of Longs, hence
        // the casts.
        assertEquals(List.of((long) a.getId(), (long) b.getId()), feadData.queryDelete(DraftOrder.class, cat(3)));
    }

    @Test
    void deleteManyLogsEachRowAndTheParentOnce() {
        DraftOrder order = order("o", 4);
        List<Item> items = List.of(new Item(order, 4), new Item(order, 4), new Item(order, 4), new Item(order, 4));
        feadData.update(items);
        // Clears category 4's ADD logs so that the deletes below start from no logs.
        feadData.releaseSuccess(cat(4));

        assertEquals(2, feadData.deleteAll(items.subList(0, 2)));
        assertEquals(1, feadData.feadRecordCount(cat(4), DraftOrder.class), "one log for the parent");
        assertEquals(1, feadData.deleteAll(Item.class, List.of(items.get(2).getId())));
        // 4L matches the long category field; only the fourth item still matches.
        assertEquals(1, feadData.delete(new FeadConditionDo(Item.class).addAnd(Comparator.EQ, "category", 4L)));
        assertEquals(0, feadData.count(new FeadConditionDo(Item.class)));
        // All four keys come back as deleted, whichever of the three delete forms removed them.
        assertEquals(items.stream().map(Item::getId).collect(Collectors.toList()), feadData.queryDelete(Item.class, cat(4)));
        assertEquals(1, feadData.feadRecordCount(cat(4), DraftOrder.class));

        // Deleting the parent itself now lists it among the deleted DraftOrders.
        assertEquals(1, feadData.deleteAll(DraftOrder.class, List.of((long) order.getId())));
        assertEquals(List.of((long) order.getId()), feadData.queryDelete(DraftOrder.class, cat(4)));

        feadData.update(List.of(new Plain("p"), new Plain("p")));
        assertEquals(2, feadData.delete(new FeadConditionDo(Plain.class).addAnd(Comparator.EQ, "name", "p")));
        assertEquals(0, feadData.count(new FeadConditionDo(Plain.class)));
        // Plain rows deleted by condition still leave no log for plain_row.
        assertEquals(0, feadData.count(new FeadConditionDo(FeadLogDdo.class).addAnd(Comparator.EQ, "tableName", "plain_row")));
    }

    @Test
    void queryReadsRowsPagesAndSingles() {
        order("q", 6);
        order("q", 6);
        DraftOrder last = order("q", 6);
        order("r", 6);
        FeadConditionDo byName = new FeadConditionDo(DraftOrder.class).addAnd(Comparator.EQ, "name", "q");
        assertEquals(3, feadData.query(byName).size());
        // The publish-status variant is expected to return the same three rows.
        assertEquals(3, feadData.queryWithDataPublishStatus(true, byName).size());
        assertEquals(3, feadData.count(byName));
        // Page 2 of size 2 starts at offset 2, so it holds only the third "q" row, which is last
        // in insertion order.
        FeadPageDo<DraftOrder> page = feadData.query(byName, 2, 2);
        assertEquals(List.of(last), page.getData());
        assertEquals(3, page.getRecordCount());
        assertEquals("q", feadData.<DraftOrder>querySingle(byName).getName());
        // Lombok's @Data equals compares by fields, so a freshly loaded copy equals the saved one.
        assertEquals(last, feadData.queryById(last.getId(), DraftOrder.class));

        FeadConditionDo none = new FeadConditionDo(DraftOrder.class).addAnd(Comparator.EQ, "name", "none");
        assertNull(feadData.querySingle(none));
        assertNull(feadData.queryById(last.getId() + 1000, DraftOrder.class));
        // No match gives an empty list, not null.
        assertEquals(List.of(), feadData.query(none));
    }

    @Test
    void queryListsCategoryChangesWithTheirTypes() {
        DraftOrder order = order("o", 8);
        Item added = item(order, 8);
        Item gone = item(order, 8);
        feadData.delete(gone);
        // Category 8 now holds the order's ADD, the added item's ADD and the gone item's DELETE;
        // the fourth item goes to category 9.
        item(order, 9);

        assertEquals(List.of(added), feadData.queryAdd(Item.class, cat(8)));
        // The parent's log stays ADD although children touched it, since nothing has been
        // released.
        assertEquals(List.of(order), feadData.queryAdd(DraftOrder.class, cat(8)));
        assertEquals(List.of(added.getId()), feadData.queryAddIds(Item.class, cat(8)));
        assertEquals(List.of(gone.getId()), feadData.queryDelete(Item.class, cat(8)));
        FeadPrimaryValue deleted = new FeadPrimaryValue((int) gone.getId(), CurdType.DELETE.ordinal());
        // Keys are paired with CurdType ordinals; Item's long keys are cast to int to fit
        // FeadPrimaryValue.
        assertEquals(List.of(new FeadPrimaryValue((int) added.getId(), CurdType.ADD.ordinal()), deleted),
            feadData.queryModifyIds(Item.class, cat(8)));
        // Page 2 of size 1 holds only the second entry, while recordCount still counts both.
        FeadPageDo<?> page = feadData.queryModifyIds(Item.class, cat(8), 2, 1);
        assertEquals(List.of(deleted), page.getData());
        assertEquals(2, page.getRecordCount());
        // Releases only the DraftOrder logs of category 8. The next item save then logs the parent
        // as UPDATE, while Item has no updated rows.
        feadData.releaseSuccess(cat(8), DraftOrder.class);
        item(order, 8);
        assertEquals(List.of(order), feadData.queryUpdate(DraftOrder.class, cat(8)));
        assertEquals(List.of((long) order.getId()), feadData.queryUpdateIds(DraftOrder.class, cat(8)));
        assertEquals(List.of(), feadData.queryUpdate(Item.class, cat(8)));

        // Plain is not a draft class and String is not an entity, so both calls are expected to be
        // refused.
        assertThrows(IllegalArgumentException.class, () -> feadData.queryAdd(Plain.class, cat(8)));
        assertThrows(IllegalArgumentException.class, () -> feadData.queryModifyIds(String.class, cat(8)));
    }

    @Test
    void feadRecordCountCountsACategory() {
        DraftOrder order = order("o", 9);
        item(order, 9);
        order("other", 10);
        // The order in category 10 is not counted; the item adds the second log in category 9.
        assertEquals(1, feadData.feadRecordCount(cat(9), DraftOrder.class));
        assertEquals(2, feadData.feadRecordCount(cat(9)));
    }

    @Test
    void releaseClearsOnlyTheCategoryButExcludedTables() {
        DraftOrder order = order("o", 11);
        item(order, 11);
        order("other", 12);
        // Clears category 11 except the Item logs, so the order's log goes and the item's stays.
        feadData.clearEditRecord(cat(11), Item.class);
        assertEquals(0, feadData.feadRecordCount(cat(11), DraftOrder.class));
        assertEquals(1, feadData.feadRecordCount(cat(11), Item.class));
        feadData.releaseSuccess(cat(11), Item.class);
        assertEquals(0, feadData.feadRecordCount(cat(11)));
        order("again", 11);
        feadData.releaseSuccess(cat(11));
        assertEquals(0, feadData.feadRecordCount(cat(11)));
        // Releasing all of category 11 leaves category 12 untouched.
        assertEquals(1, feadData.feadRecordCount(cat(12)));
    }

    @Test
    void rollbackRestoresOrRemovesRows() {
        // An empty list is refused before any rollback.
        assertThrows(IllegalArgumentException.class, () -> feadData.rollbackData(List.of(), CurdType.ADD));
        DraftOrder kept = order("old", 13);
        DraftOrder gone = order("gone", 13);
        feadData.delete(gone);
        kept.setName("restored");
        // kept is changed only in memory and gone is already deleted. Rolling back with ADD is
        // expected to save kept's in-memory name and re-create gone under its old key.
        feadData.rollbackData(List.of(kept, gone), CurdType.ADD);
        assertEquals("restored", feadData.<DraftOrder>queryById(kept.getId(), DraftOrder.class).getName());
        assertEquals("gone", feadData.<DraftOrder>queryById(gone.getId(), DraftOrder.class).getName());
        // Rolling back the same rows with DELETE removes both.
        feadData.rollbackData(List.of(kept, gone), CurdType.DELETE);
        assertEquals(0, feadData.count(new FeadConditionDo(DraftOrder.class)));
    }

    @Test
    void callerTransactionQueriesWhatFeadDataWrote() {
        // Uses the same transaction manager as FeadData, so the proxied calls inside join this
        // transaction.
        TransactionTemplate transaction = new TransactionTemplate(CONTEXT.getBean(PlatformTransactionManager.class));
        long count = transaction.execute(status -> {
            feadData.update(new DraftOrder("s", 14));
            return feadData.getSessionFactory().getCurrentSession()
                .createQuery("select count(*) from " + DraftOrder.class.getName(), Long.class).uniqueResult()
                + feadData.getSession().createQuery("from " + FeadLogDdo.class.getName()).list().size();
        });
        assertEquals(2, count);
        transaction.executeWithoutResult(status -> {
            feadData.update(new DraftOrder("s", 14));
            // Marking the transaction rollback-only undoes the inner save, leaving just the first
            // order.
            status.setRollbackOnly();
        });
        assertEquals(1, feadData.count(new FeadConditionDo(DraftOrder.class)));
    }
}
