/*
 * Declares what callers can do with draft data. They can save and delete entities one at a time,
 * by key or by condition, and query and count through FeadConditionDo. They can also list one
 * category's added, updated and deleted rows or keys, and count, clear, release or roll back those
 * logged changes.
 */
package com.common.draft;

import com.common.draft.model.CurdType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.FeadPrimaryValue;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every data operation of a back end goes through here. Each call runs in one transaction, and
 * joins the caller's where there is one.
 */
@Transactional
public interface FeadData
{
    SessionFactory getSessionFactory();

    Session getSession();

    void update(FeadBase draftData);

    <T> int update(List<T> draftDataList);

    void delete(FeadBase draftData);

    void deleteById(Class classType, long id);

    int deleteAll(Class classType, List<Long> ids);

    <T> int deleteAll(List<T> datas);

    int delete(FeadConditionDo draftConditionDo);

    <T> List<T> query(FeadConditionDo draftConditionDo);

    <T> List<T> queryWithDataPublishStatus(boolean needSetPublishStatus, FeadConditionDo draftConditionDo);

    <T> FeadPageDo<T> query(FeadConditionDo draftConditionDo, int pageSize, int pageIndex);

    <T> T querySingle(FeadConditionDo feadConditionDo);

    <T> T queryById(long id, Class zClass);

    long count(FeadConditionDo feadConditionDo);

    <T> List<T> queryAdd(Class classType, FeadCategory feadCategory);

    <T> List<T> queryUpdate(Class classType, FeadCategory feadCategory);

    /**
     * Returns keys only, since deleted rows can no longer be loaded.
     */
    List<Long> queryDelete(Class classType, FeadCategory feadCategory);

    List<Long> queryAddIds(Class classType, FeadCategory feadCategory);

    List<Long> queryUpdateIds(Class classType, FeadCategory feadCategory);

    /**
     * pageId counts from 1: in FeadDataTest, page 2 of size 1 holds the second of two changes.
     */
    FeadPageDo queryModifyIds(Class classType, FeadCategory feadCategory, int pageId, int pageSize);

    List<FeadPrimaryValue> queryModifyIds(Class classType, FeadCategory feadCategory);

    long feadRecordCount(FeadCategory feadCategory, Class classType);

    long feadRecordCount(FeadCategory feadCategory);

    /**
     * Logs of the excluded classes are kept; FeadDataTest clears a category but keeps its Item
     * logs.
     */
    void clearEditRecord(FeadCategory feadCategory, Class... excludeClass);

    void releaseSuccess(FeadCategory feadCategory, Class classType);

    void releaseSuccess(FeadCategory feadCategory);

    <T> void rollbackData(List<T> datas, CurdType curdType);
}
