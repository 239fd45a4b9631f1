/*
 * Runs the Hibernate work of the draft layer. Entity saves and deletes go straight to the current
 * session, while every condition-based read, count and bulk delete is turned into HQL by
 * createQuery. The draft-log helpers build FeadLogDdo conditions with logCondition (category type
 * and value, plus an optional table name) and reuse the same generic methods.
 */
package com.common.draft.dao;

import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.ddo.FeadLogDdo;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.metamodel.EntityType;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * Hibernate access for FeadData. It uses the current session, so every call must run inside a
 * transaction; FeadData's transactions provide it.
 */
public class FeadDao
{
    private final SessionFactory sessionFactory;

    public FeadDao(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    public Session getSession()
    {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Saves or updates the entity; a generated key is set on the very object passed in.
     */
    public void update(Object entity)
    {
        getSession().saveOrUpdate(entity);
    }

    public void update(List<?> entities)
    {
        // Entities are saved in list order; if one fails, the earlier ones are undone only by
        // rolling back the enclosing transaction.
        entities.forEach(this::update);
    }

    public void delete(Object entity)
    {
        getSession().delete(entity);
    }

    public void delete(List<?> entities)
    {
        entities.forEach(this::delete);
    }

    public Object querySingle(FeadConditionDo conditionDo)
    {
        // Limiting the query to one row returns the first match instead of failing as uniqueResult
        // would when several rows match. There is no order by, so "first" is whatever order the
        // database gives.
        List<?> list = queryListByIndex(conditionDo, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<?> queryListByIndex(FeadConditionDo conditionDo, int firstIndex, int count)
    {
        // firstIndex is the row offset and count the maximum number of rows; callers pass
        // Integer.MAX_VALUE to mean no limit.
        return createQuery("from ", conditionDo).setFirstResult(firstIndex).setMaxResults(count).list();
    }

    /**
     * @param pageIndex counted from 1
     */
    public List<?> queryListByPage(FeadConditionDo conditionDo, int pageIndex, int pageSize)
    {
        // Example: page 2 of size 2 gives offset (2-1)*2 = 2, so rows 3 and 4.
        return queryListByIndex(conditionDo, (pageIndex - 1) * pageSize, pageSize);
    }

    public long getCount(FeadConditionDo conditionDo)
    {
        // HQL count(*) yields a Long; with no conditions it counts every row of the class.
        return (Long) createQuery("select count(*) from ", conditionDo).uniqueResult();
    }

    public int deleteByCondition(FeadConditionDo conditionDo)
    {
        // A bulk HQL delete returns the number of rows removed, skips cascades and leaves entities
        // already loaded in the session untouched. With no conditions it empties the whole table
        // of the class.
        return createQuery("delete from ", conditionDo).executeUpdate();
    }

    public void updateDraftLog(FeadLogDdo feadLogDdo)
    {
        update(feadLogDdo);
    }

    public FeadLogDdo queryDraftLog(String tableName, long primaryValue)
    {
        // If several logs share this table and key, querySingle returns the first.
        return (FeadLogDdo) querySingle(new FeadConditionDo(FeadLogDdo.class)
            .addAnd(Comparator.EQ, "tableName", tableName)
            .addAnd(Comparator.EQ, "primaryValue", primaryValue));
    }

    @SuppressWarnings("unchecked")
    public List<FeadLogDdo> queryDraftLog(int categoryType, long categoryValue, String tableName, CurdType curdType)
    {
        // Compared by ordinal because that is how CurdType is stored.
        FeadConditionDo conditionDo = logCondition(categoryType, categoryValue, tableName)
            .addAnd(Comparator.EQ, "curdType", curdType.ordinal());
        return (List<FeadLogDdo>) queryListByIndex(conditionDo, 0, Integer.MAX_VALUE);
    }

    public FeadPageDo<FeadLogDdo> queryDraftLog(int categoryType, long categoryValue, String tableName, int pageIndex,
            int pageSize)
    {
        FeadConditionDo conditionDo = logCondition(categoryType, categoryValue, tableName);
        // The total comes from a second count query with the same condition, in the same session.
        return new FeadPageDo<>(queryListByPage(conditionDo, pageIndex, pageSize), pageIndex, pageSize,
            getCount(conditionDo));
    }

    /**
     * @param tableName null counts the category's logs of all tables
     */
    public long countDraftLog(int categoryType, long categoryValue, String tableName)
    {
        return getCount(logCondition(categoryType, categoryValue, tableName));
    }

    /**
     * @param tableName null deletes the category's logs of all tables
     */
    public int clearDraftLog(int categoryType, long categoryValue, String tableName)
    {
        return deleteByCondition(logCondition(categoryType, categoryValue, tableName));
    }

    /**
     * Deletes the category's logs but those of the excluded tables.
     */
    public void clearDraftLogWithExclude(int categoryType, long categoryValue, List<String> excludeTables)
    {
        // Conditions offer only equality and IN, so the category's logs are loaded and filtered in
        // memory. Each remaining log is then deleted one by one through session.delete.
        List<?> logs = queryListByIndex(logCondition(categoryType, categoryValue, null), 0, Integer.MAX_VALUE);
        // excludeTables holds table names, not class names, and must not be null.
        delete(logs.stream().filter(log -> !excludeTables.contains(((FeadLogDdo) log).getTableName()))
            .collect(Collectors.toList()));
    }

    private FeadConditionDo logCondition(int categoryType, long categoryValue, String tableName)
    {
        FeadConditionDo conditionDo = new FeadConditionDo(FeadLogDdo.class)
            .addAnd(Comparator.EQ, "categoryType", categoryType)
            .addAnd(Comparator.EQ, "categoryValue", categoryValue);
        // addAnd mutates and returns the same object, so a null table simply adds no third
        // condition.
        return tableName == null ? conditionDo : conditionDo.addAnd(Comparator.EQ, "tableName", tableName);
    }

    /**
     * The one place a query is built from conditions: property names come from the code, values
     * are bound as parameters, converted to the property's type so an int key and a long key
     * match alike.
     */
    private Query<?> createQuery(String head, FeadConditionDo conditionDo)
    {
        Class<?> classType = conditionDo.getClassType();
        // Example: conditions EQ name and IN id give "from <class> e where e.name = :p0 and e.id
        // in (:p1)"; the head changes "from" into count or delete.
        StringBuilder hql = new StringBuilder(head).append(classType.getName()).append(" e");
        List<FeadConditionDo.Condition> conditions = conditionDo.getConditions();
        for (int i = 0; i < conditions.size(); i++)
        {
            FeadConditionDo.Condition condition = conditions.get(i);
            hql.append(i == 0 ? " where " : " and ").append("e.").append(condition.getProperty());
            hql.append(condition.getComparator() == Comparator.IN ? " in (:p" + i + ")" : " = :p" + i);
        }
        Query<?> query = getSession().createQuery(hql.toString());
        // Per JPA, Metamodel.entity and getAttribute throw IllegalArgumentException for a class
        // that is not mapped or for an unknown property.
        EntityType<?> entityType = sessionFactory.getMetamodel().entity(classType);
        for (int i = 0; i < conditions.size(); i++)
        {
            FeadConditionDo.Condition condition = conditions.get(i);
            // A primitive long field reports long.class, which is why toType checks both forms.
            Class<?> type = entityType.getAttribute(condition.getProperty()).getJavaType();
            // Any Collection value is expanded as a parameter list, with each element converted.
            if (condition.getValue() instanceof Collection)
            {
                query.setParameterList("p" + i, ((Collection<?>) condition.getValue()).stream()
                    .map(value -> toType(value, type)).collect(Collectors.toList()));
            }
            else
            {
                // A null value binds null, and SQL's "= null" matches no row.
                query.setParameter("p" + i, toType(condition.getValue(), type));
            }
        }
        return query;
    }

    private static Object toType(Object value, Class<?> type)
    {
        if (!(value instanceof Number))
        {
            return value;
        }
        if (type == Long.class || type == long.class)
        {
            // Example: an Integer 5 bound to a long key becomes 5L.
            return ((Number) value).longValue();
        }
        if (type == Integer.class || type == int.class)
        {
            // intValue keeps the low 32 bits, so a long outside the int range binds a different
            // number.
            return ((Number) value).intValue();
        }
        // Other numeric property types, such as BigDecimal, receive the value unchanged.
        return value;
    }
}
