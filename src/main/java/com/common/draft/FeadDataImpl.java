/*
 * Routes every data read and write through the DAO and, for classes whose mapped data type is
 * DRAFT_BUSINESS, keeps a per-row draft log (FeadLogDdo) keyed by table name and primary value
 * that records ADD, UPDATE or DELETE, a version counter and an update time in epoch seconds. A
 * write resolves the table name and primary key through the table manager, reads the primary value
 * by reflection, saves or deletes the entity, and inserts or bumps the matching log entry; edits
 * to a child row also bump the log of its master row. Classes of any other data type skip logging
 * and go straight to the DAO. Query methods read the logs by category type and value plus table to
 * list added, updated or deleted rows, and the release and clear methods remove those logs.
 */
package com.common.draft;

import com.common.draft.config.FeadBeanConfig;
import com.common.draft.dao.FeadDao;
import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.DataType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.FeadPrimaryValue;
import com.common.draft.model.UpperData;
import com.common.draft.model.ddo.FeadLogDdo;
import com.common.draft.utils.FeadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 对所有数据操作，必须调用这一层。
 */
public final class FeadDataImpl implements FeadData
{
    private static final Logger logger = LogManager.getLogger(FeadDataImpl.class);

    /**
     * Performs entity persistence as well as the draft log reads, writes and clears used
     * throughout this class.
     */
    @Autowired
    private FeadDao mFeadDao;

    /**
     * Maps an entity class to its table name, primary key field, data type, category type and
     * upper (master) data; every logging decision depends on these lookups.
     */
    @Autowired
    private FeadTableManager mTableManager;

    @Autowired
    FeadBeanConfig config;

    // 对于高级查询，可以使用sessionFactory
    public SessionFactory getSessionFactory()
    {
        // Both accessors hand out the DAO's Hibernate objects; writes made through them bypass the
        // draft log, which rollbackData relies on.
        return mFeadDao.getSessionFactory();
    }

    public Session getSession()
    {
        return mFeadDao.getSession();
    }

    /**
     * Saves one entity; for DRAFT_BUSINESS classes it also inserts or bumps that row's draft log
     * and then bumps the log of its master row.
     */
    public void update(FeadBase draftData)
    {
        if (draftData == null)
        {
            logger.error("update draftData param is null");
            throw new IllegalArgumentException("update draftData param is null");
        }
        // Non-draft classes are saved without any log entry.
        if (draftData.dataType() != DataType.DRAFT_BUSINESS)
        {
            mFeadDao.update(draftData);
            return;
        }
        String tableName = mTableManager.getMappingTableName(draftData.getClass());
        // A null result means the key is null or 0, so the row is treated as not yet persisted and
        // goes to the else branch below.
        Long primaryValue = getPrimaryValue(draftData);
        if (primaryValue != null)
        {
            FeadLogDdo draftLogDdo = mFeadDao.queryDraftLog(tableName, primaryValue);
            if (draftLogDdo != null)
            {
                // A row whose log already says DELETE may not be updated again; the FeadException
                // is thrown before anything is written.
                if (draftLogDdo.getCurdType() == CurdType.DELETE.ordinal())
                {
                    throw new FeadException("[FeadData->update] draft log curd type error");
                }
                // Only the version and time change here, so a row first logged as ADD keeps ADD
                // after later edits.
                draftLogDdo.setVersion(draftLogDdo.getVersion() + 1);
                draftLogDdo.setUpdateTime((int) (System.currentTimeMillis() / 1000));
                mFeadDao.updateDraftLog(draftLogDdo);
            }
            else
            {
                // An existing row with no log gets a fresh ADD entry (version 0) rather than
                // UPDATE.
                FeadLogDdo feadLogDdo = genDraftLog(draftData.categoryType(), draftData.categoryValue(), primaryValue,
                    tableName, CurdType.ADD);
                mFeadDao.updateDraftLog(feadLogDdo);
            }
            mFeadDao.update(draftData);
        }
        else
        {
            // The new row is saved first so its primary value can be read back afterwards; if it
            // is still null or 0 the FeadException below is thrown and no log is written.
            mFeadDao.update(draftData);
            primaryValue = getPrimaryValue(draftData);
            if (primaryValue == null)
            {
                throw new FeadException("[FeadData->update] draft log read primaryValue error");
            }
            long categoryValue = draftData.categoryValue();
            // A categoryValue of 0 falls back to the row's own key, e.g. a new row saved with id
            // 42 and categoryValue 0 is logged under categoryValue 42.
            if (categoryValue == 0)
            {
                categoryValue = primaryValue;
            }
            mFeadDao.updateDraftLog(genDraftLog(draftData.categoryType(), categoryValue, primaryValue, tableName,
                CurdType.ADD));
        }
        // Runs after both branches, so every draft update also touches the master row's log when
        // upper data is set.
        updateUpperDraftLogByCurrent(draftData);
    }

    /**
     * Acts only when upper data names a master class and a positive master id; the master is
     * loaded through queryByIdBase and skipped if it no longer exists.
     */
    private void updateUpperDraftLogByCurrent(FeadBase draftData)
    {
        UpperData upperData = draftData.getUpperData();
        if (upperData != null && upperData.getMasterClass() != null && upperData.getMasterId() > 0)
        {
            FeadBase dbMasterData = queryByIdBase(upperData.getMasterId(), upperData.getMasterClass());
            if (dbMasterData != null)
            {
                updateDraftLogByEditData(dbMasterData);
            }
        }
    }

    /**
     * Unlike update, an existing log only gets version + 1 here (updateTime is left as is), and a
     * missing log is created as UPDATE; null data, non-draft classes and rows without a key return
     * silently.
     */
    private void updateDraftLogByEditData(FeadBase draftData)
    {
        if (draftData == null)
        {
            logger.error("update draftLog param null. no draftData");
            return;
        }
        if (draftData.dataType() != DataType.DRAFT_BUSINESS)
        {
            return;
        }
        Long primaryValue = getPrimaryValue(draftData);
        if (primaryValue == null)
        {
            return;
        }
        String tableName = mTableManager.getMappingTableName(draftData.getClass());
        FeadLogDdo draftLogDdo = mFeadDao.queryDraftLog(tableName, primaryValue);
        if (draftLogDdo != null)
        {
            draftLogDdo.setVersion(draftLogDdo.getVersion() + 1);
            mFeadDao.updateDraftLog(draftLogDdo);
        }
        else
        {
            FeadLogDdo feadLogDdo = genDraftLog(draftData.categoryType(), draftData.categoryValue(), primaryValue,
                tableName, CurdType.UPDATE);
            mFeadDao.updateDraftLog(feadLogDdo);
        }
    }

    /**
     * 注意如果批量更新的对象需要写入日志，则类型必须一样
     * 
     * @param draftDataList
     */
    @SuppressWarnings("rawtypes")
    @Override
    public <T> int update(List<T> draftDataList)
    {
        // Returns 0 without touching the DAO for a null or empty list; otherwise the return value
        // is the input size, not a count of rows actually saved.
        if (CollectionUtils.isEmpty(draftDataList))
        {
            logger.error("update draftData param is null");
            return 0;
        }
        // 按照Class 对其进行分组
        Map<Class, List<T>> clz2DataMap = getMapDataGroupByClassType(draftDataList);

        for (Entry<Class, List<T>> entry : clz2DataMap.entrySet())
        {
            // Each runtime class is saved and logged separately, because log table names and draft
            // settings are resolved per class.
            updateDatasByClassType(entry.getKey(), entry.getValue());
        }
        return draftDataList.size();
    }

    /**
     * 对大宽表，可能需要控制一次修改条目数不能过大，可以在业务层实现分拆
     * 
     * @param classType
     * @param draftDataList
     */
    private <T> void updateDatasByClassType(Class classType, List<T> draftDataList)
    {
        // 获取数据类型
        DataType dataType = mTableManager.getClassDataType(classType);
        // Draft rows are cast to FeadBase, so every element of a DRAFT_BUSINESS class must extend
        // it; they are grouped by categoryValue so each batch's logs carry a single category.
        if (dataType != null && dataType == DataType.DRAFT_BUSINESS)
        {
            long categoryValue = 0;
            // 按照 draft 指定的 categoryValue 进行批量保存
            Map<Long, List<FeadBase>> cValue2DataListMap = new HashMap<>();
            for (T data : draftDataList)
            {
                FeadBase draftData = (FeadBase) data;
                categoryValue = draftData.categoryValue();
                // Example: rows with categoryValue 3, 3 and 8 give {3: [row1, row2], 8: [row3]},
                // saved as two batches.
                if (!cValue2DataListMap.containsKey(categoryValue))
                {
                    cValue2DataListMap.put(categoryValue, new ArrayList<>());
                }
                cValue2DataListMap.get(categoryValue).add(draftData);
            }
            // 分批保存，并且记录日志,此处不进行任何特殊处理
            for (Entry<Long, List<FeadBase>> categoryEntry : cValue2DataListMap.entrySet())
            {
                List<FeadBase> saveList = categoryEntry.getValue();
                // The batch is saved before keys are read, so new rows can be logged with their
                // assigned keys; the log call bumps existing entries and adds ADD entries for rows
                // without one.
                mFeadDao.update(saveList);
                saveDraftLogByCurdTypeAndPrimaryValues(categoryEntry.getKey(), CurdType.ADD, classType,
                    saveList.stream().map(e -> getPrimaryValue(e)).collect(Collectors.toList()));
            }
        }
        else
        {
            // Non-draft classes are saved in one batch with no logging.
            mFeadDao.update(draftDataList);
        }
    }

    /**
     * 生成Draft日志
     * 
     * @param categoryType
     * @param categoryValue
     * @param primaryValue
     * @param tableName
     * @param curdType ADD UPDATE DELETE
     * @return
     */
    private FeadLogDdo genDraftLog(int categoryType, long categoryValue, long primaryValue, String tableName,
            CurdType curdType)
    {
        // New logs always start at version 0; the CRUD type is stored as the enum ordinal and the
        // time as seconds since the epoch cast to int.
        FeadLogDdo draftLogDdo = new FeadLogDdo();
        draftLogDdo.setVersion(0);
        draftLogDdo.setCategoryType(categoryType);
        draftLogDdo.setCategoryValue(categoryValue);
        draftLogDdo.setTableName(tableName);
        draftLogDdo.setCurdType(curdType.ordinal());
        draftLogDdo.setPrimaryValue(primaryValue);
        draftLogDdo.setUpdateTime((int) (System.currentTimeMillis() / 1000));
        return draftLogDdo;
    }

    public void delete(FeadBase draftData)
    {
        if (draftData == null)
        {
            logger.error("[DraftData->delete]delete draftData param is null");
            throw new IllegalArgumentException("delete draftData param is null");
        }
        // The log is written before the entity is deleted, using the key read from the object
        // passed in.
        if (draftData.dataType() == DataType.DRAFT_BUSINESS)
        {
            // 修改日志
            Long primaryValue = getPrimaryValue(draftData);
            deleteDraftLog(draftData.categoryType(), draftData.categoryValue(), draftData.getClass(), primaryValue);
        }
        // The DAO delete runs for both draft and non-draft classes.
        mFeadDao.delete(draftData);
    }

    public void deleteById(Class classType, long id)
    {
        // The row is loaded first so that delete(FeadBase) can read its category fields for the
        // log; a missing row is a silent no-op.
        checkClassType(classType);
        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        FeadConditionDo draftConditionDo = new FeadConditionDo(classType);
        draftConditionDo.addAnd(Comparator.EQ, primaryKey, id);
        FeadBase data = (FeadBase) mFeadDao.querySingle(draftConditionDo);
        if (data == null)
        {
            return;
        }
        delete(data);
    }

    /**
     * 根据主键批量删除,并保存日志
     * 
     * @param classType
     * @param dbDataList
     * @return
     */
    @SuppressWarnings("unchecked")
    private int deleteByPrimaryKeyAndDataList(Class classType, List<FeadBase> dbDataList)
    {
        // Deletes a batch of already loaded rows of one class and writes DELETE logs per category,
        // plus UPDATE-request logs for their master rows; an empty list returns 0.
        if (CollectionUtils.isEmpty(dbDataList))
        {
            return 0;
        }
        long primaryValue = 0;
        Map<Long, List<Long>> categoryValue2DelDataPrimaryValueMap = new HashMap<>();
        // The class-level upper data decides whether master ids are collected at all, and also
        // supplies the master class used for their logs below.
        UpperData upperData = mTableManager.getUpperDataByClassType(classType);
        // 相关父类需要更新
        Map<Long, List<Long>> categoryValue2UpperDataPrimaryValueMap = new HashMap<>();
        for (FeadBase data : dbDataList)
        {
            if (!categoryValue2DelDataPrimaryValueMap.containsKey(data.categoryValue()))
            {
                categoryValue2DelDataPrimaryValueMap.put(data.categoryValue(), new ArrayList<>());
            }
            primaryValue = getPrimaryValue(data);
            categoryValue2DelDataPrimaryValueMap.get(data.categoryValue()).add(primaryValue);
            // 判断是否需要处理上级数据
            if (upperData != null)
            {
                UpperData upper = data.getUpperData();
                if (upper != null && upper.getMasterClass() != null && upper.getMasterId() > 0)
                {
                    if (!categoryValue2UpperDataPrimaryValueMap.containsKey(data.categoryValue()))
                    {
                        categoryValue2UpperDataPrimaryValueMap.put(data.categoryValue(), new ArrayList<>());
                    }
                    // Master ids are de-duplicated per category, e.g. three rows in category 7
                    // pointing at masters 5, 5 and 9 give {7: [5, 9]}.
                    if (!categoryValue2UpperDataPrimaryValueMap.get(data.categoryValue()).contains(upper.getMasterId()))
                    {
                        categoryValue2UpperDataPrimaryValueMap.get(data.categoryValue()).add(upper.getMasterId());
                    }
                }
            }

        }
        // All rows are removed in one batch before any log is written.
        mFeadDao.delete(dbDataList);
        for (Entry<Long, List<Long>> entry : categoryValue2DelDataPrimaryValueMap.entrySet())
        {
            // 保存本级日志
            saveDraftLogByCurdTypeAndPrimaryValues(entry.getKey(), CurdType.DELETE, classType, entry.getValue());
            // 保存上级 UPDATE
            if (!CollectionUtils.isEmpty(categoryValue2UpperDataPrimaryValueMap.get(entry.getKey())))
            {
                // Masters that already have a log get version + 1 with their type kept; masters
                // without one get a new ADD entry, since the log writer only separates DELETE from
                // every other type.
                saveDraftLogByCurdTypeAndPrimaryValues(entry.getKey(), CurdType.UPDATE, upperData.getMasterClass(),
                    categoryValue2UpperDataPrimaryValueMap.get(entry.getKey()));
            }
        }
        // Returns the number of rows passed in.
        return dbDataList.size();
    }

    public int deleteAll(Class classType, List<Long> ids)
    {
        // A null or empty id list logs an error and returns 0 before the class is checked.
        if (CollectionUtils.isEmpty(ids))
        {
            logger.error("[DraftData->delete]delete draftData param is null");
            return 0;
        }
        checkClassType(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        FeadConditionDo conditionDo = new FeadConditionDo(classType).addAnd(Comparator.IN, primaryKey, ids);
        // Draft rows are loaded first so each one's category and master can be logged; other
        // classes are deleted directly by condition and the DAO's count is returned.
        if (dataType != null && dataType == DataType.DRAFT_BUSINESS)
        {
            List<FeadBase> dataList = queryBase(conditionDo);
            if (CollectionUtils.isEmpty(dataList))
            {
                return 0;
            }
            return deleteByPrimaryKeyAndDataList(classType, dataList);
        }
        return mFeadDao.deleteByCondition(conditionDo);
    }

    /**
     * 根据实体保存日志：已有日志则 version +1（删除时将其标记为 DELETE），
     * 没有日志则按 DELETE 或 ADD 新建，然后批量保存
     * 
     * @param categoryValue
     * @param curdType
     * @param classType
     * @param primaryValues
     */
    private void saveDraftLogByCurdTypeAndPrimaryValues(long categoryValue, CurdType curdType, Class classType,
            List<Long> primaryValues)
    {
        // Writes logs in bulk for one class and one category; does nothing for classes that are
        // not DRAFT_BUSINESS.
        DataType dataType = mTableManager.getClassDataType(classType);
        if (dataType != null && dataType == DataType.DRAFT_BUSINESS)
        {
            Integer categoryType = mTableManager.getCategoryType(classType);
            String tableName = mTableManager.getMappingTableName(classType);
            // One query fetches all existing logs of the given keys in this table, avoiding a
            // lookup per key.
            FeadConditionDo draftDataCondition = new FeadConditionDo(FeadLogDdo.class)
                .addAnd(Comparator.IN, "primaryValue", primaryValues)
                .addAnd(Comparator.EQ, "tableName", tableName);
            List<FeadLogDdo> logs = queryBase(draftDataCondition);
            // If several logs share a key, the first one returned is kept and the rest are
            // ignored.
            Map<Long, FeadLogDdo> primaryValue2LogDataMap = logs.stream()
                .collect(Collectors.toMap(FeadLogDdo::getPrimaryValue, log -> log, (k1, k2) -> k1));

            List<FeadLogDdo> saveLogList = new ArrayList<>();
            for (long primaryValue : primaryValues)
            {
                if (primaryValue2LogDataMap.containsKey(primaryValue))
                {
                    FeadLogDdo dbLog = primaryValue2LogDataMap.get(primaryValue);
                    // 删除数据时，已有的非删除日志改为 DELETE
                    if (curdType == CurdType.DELETE && dbLog.getCurdType() != CurdType.DELETE.ordinal())
                    {
                        dbLog.setCurdType(CurdType.DELETE.ordinal());
                    }
                    dbLog.setVersion(dbLog.getVersion() + 1);
                    dbLog.setUpdateTime((int) (System.currentTimeMillis() / 1000));
                    saveLogList.add(dbLog);
                }
                else
                {
                    // Rows with no log get a version 0 entry: DELETE for deletions, ADD for every
                    // other requested type, including UPDATE.
                    if (curdType == CurdType.DELETE)
                    {
                        saveLogList.add(
                            genDraftLog(categoryType, categoryValue, primaryValue, tableName, CurdType.DELETE));
                    }
                    else
                    {
                        saveLogList
                            .add(genDraftLog(categoryType, categoryValue, primaryValue, tableName, CurdType.ADD));
                    }
                }

            }
            // 批量保存
            if (!CollectionUtils.isEmpty(saveLogList))
            {
                // All new and changed logs are saved together in one batch.
                mFeadDao.update(saveLogList);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public <T> int deleteAll(List<T> datas)
    {
        if (CollectionUtils.isEmpty(datas))
        {
            logger.error("[DraftData->delete]delete draftData param is null");
            return 0;
        }
        // Groups by runtime class so each group is routed by its own data type; the return value
        // is the input size, not a count of rows actually deleted.
        Map<Class, List<T>> clz2DataMap = getMapDataGroupByClassType(datas);
        // 按照类型进行处理
        for (Entry<Class, List<T>> entry : clz2DataMap.entrySet())
        {
            Class classType = entry.getKey();
            DataType dataType = mTableManager.getClassDataType(classType);
            if (dataType != null && dataType == DataType.DRAFT_BUSINESS)
            {
                // The cast assumes every element of a draft class extends FeadBase.
                deleteByPrimaryKeyAndDataList(classType, (List<FeadBase>) entry.getValue());
            }
            else
            {
                mFeadDao.delete(entry.getValue());
            }
        }
        return datas.size();
    }

    /**
     * 按照 ClassType 对数据列表进行分组
     * 
     * @param datas
     * @return
     */
    @SuppressWarnings("rawtypes")
    private <T> Map<Class, List<T>> getMapDataGroupByClassType(List<T> datas)
    {
        // Uses a HashMap, so the order in which groups are processed is unspecified; within a
        // group the input order is kept.
        Map<Class, List<T>> clz2DataMap = new HashMap<>();
        datas.forEach(e -> {
            if (!clz2DataMap.containsKey(e.getClass()))
            {
                clz2DataMap.put(e.getClass(), new ArrayList<>());
            }
            clz2DataMap.get(e.getClass()).add(e);
        });
        return clz2DataMap;
    }

    public int delete(FeadConditionDo draftConditionDo)
    {
        // Draft classes are loaded first and deleted through the logging path; other classes are
        // deleted by condition and return the DAO's count.
        checkCondition(draftConditionDo);
        checkClassType(draftConditionDo.getClassType());
        DataType dataType = mTableManager.getClassDataType(draftConditionDo.getClassType());
        if (dataType != null && dataType == DataType.DRAFT_BUSINESS)
        {
            // TODO 此处带优化
            List<FeadBase> draftBases = queryBase(draftConditionDo);
            if (CollectionUtils.isEmpty(draftBases))
            {
                return 0;
            }
            return deleteByPrimaryKeyAndDataList(draftConditionDo.getClassType(), draftBases);
        }
        return mFeadDao.deleteByCondition(draftConditionDo);
    }

    /***
     * 删除单条日志
     * 
     * @param categoryType
     * @param categoryValue
     * @param zClass
     * @param id
     */
    private void deleteDraftLog(int categoryType, long categoryValue, Class zClass, long id)
    {
        // An existing non-DELETE log is switched to DELETE without a version bump; a log already
        // marked DELETE is left untouched; a missing log gets a new DELETE entry at version 0.
        String tableName = mTableManager.getMappingTableName(zClass);
        FeadLogDdo draftLogDdo = mFeadDao.queryDraftLog(tableName, id);
        if (draftLogDdo != null)
        {
            if (draftLogDdo.getCurdType() != CurdType.DELETE.ordinal())
            {
                draftLogDdo.setCurdType(CurdType.DELETE.ordinal());
                draftLogDdo.setUpdateTime((int) (System.currentTimeMillis() / 1000));
                mFeadDao.updateDraftLog(draftLogDdo);
            }
        }
        else
        {
            mFeadDao.updateDraftLog(genDraftLog(categoryType, categoryValue, id, tableName, CurdType.DELETE));
        }
    }

    public <T> List<T> query(FeadConditionDo draftConditionDo)
    {
        // Returns every match, and an empty list rather than null when nothing is found.
        return queryBase(draftConditionDo);
    }

    @Override
    public <T> List<T> queryWithDataPublishStatus(boolean needSetPublishStatus, FeadConditionDo draftConditionDo)
    {
        // 查询数据
        return queryBase(draftConditionDo);
    }

    @Override
    public <T> FeadPageDo<T> query(FeadConditionDo draftConditionDo, int pageSize, int pageIndex)
    {
        // Returns one page together with the total count for the same condition.
        return queryBase(draftConditionDo, pageSize, pageIndex);
    }

    @Override
    public <T> T querySingle(FeadConditionDo feadConditionDo)
    {
        // Only the condition is null-checked here; the class type is not checked, unlike in the
        // list queries.
        checkCondition(feadConditionDo);
        Object data = mFeadDao.querySingle(feadConditionDo);
        if (data == null)
        {
            return null;
        }
        return (T) data;
    }

    public <T> T queryById(long id, Class zClass)
    {
        // The public entry point checks the class for null; the private variant below skips that
        // check for internal callers such as the master-log update.
        checkClassType(zClass);
        return queryByIdBase(id, zClass);
    }

    @SuppressWarnings("unchecked")
    private <T> T queryByIdBase(long id, Class zClass)
    {
        // Builds an equality condition on the class's mapped primary key field and returns null
        // when no row matches.
        String primaryKey = mTableManager.getMappingPrimaryKey(zClass);
        FeadConditionDo feadConditionDo = new FeadConditionDo(zClass);
        feadConditionDo.addAnd(Comparator.EQ, primaryKey, id);
        Object data = mFeadDao.querySingle(feadConditionDo);
        if (data == null)
        {
            return null;
        }
        return (T) data;
    }

    @Override
    public long count(FeadConditionDo feadConditionDo)
    {
        return mFeadDao.getCount(feadConditionDo);
    }

    private <T> FeadPageDo<T> queryBase(FeadConditionDo feadConditionDo, int pageSize, int pageIndex)
    {
        checkCondition(feadConditionDo);
        Class<?> classType = feadConditionDo.getClassType();
        checkClassType(classType);
        // The DAO takes the page index before the page size, the reverse of this method's
        // parameter order; the total is counted with the same condition.
        List<?> dataList = mFeadDao.queryListByPage(feadConditionDo, pageIndex, pageSize);
        long recordCount = mFeadDao.getCount(feadConditionDo);
        // 提取列表数据获取到将整个的封装
        return new FeadPageDo<>(dataList, pageIndex, pageSize, recordCount);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> queryBase(FeadConditionDo draftConditionDo)
    {
        checkCondition(draftConditionDo);
        Class<?> classType = draftConditionDo.getClassType();
        checkClassType(classType);
        // Offset 0 with Integer.MAX_VALUE as the limit fetches every match; a null or empty result
        // becomes a new empty list.
        List<?> dataList = mFeadDao.queryListByIndex(draftConditionDo, 0, Integer.MAX_VALUE);
        return CollectionUtils.isEmpty(dataList) ? new ArrayList<>() : (List<T>) dataList;
    }

    @Override
    public <T> List<T> queryAdd(Class classType, FeadCategory feadCategory)
    {
        // The three entity and id queries below differ only in the CRUD type they pass to the
        // shared helpers.
        return queryDraftBase(classType, feadCategory, CurdType.ADD);
    }

    @Override
    public <T> List<T> queryUpdate(Class classType, FeadCategory feadCategory)
    {
        return queryDraftBase(classType, feadCategory, CurdType.UPDATE);
    }

    @Override
    public List<Long> queryDelete(Class classType, FeadCategory feadCategory)
    {
        return queryDraftBaseIds(classType, feadCategory, CurdType.DELETE);
    }

    @Override
    public List<Long> queryAddIds(Class classType, FeadCategory feadCategory)
    {
        return queryDraftBaseIds(classType, feadCategory, CurdType.ADD);
    }

    @Override
    public List<Long> queryUpdateIds(Class classType, FeadCategory feadCategory)
    {
        return queryDraftBaseIds(classType, feadCategory, CurdType.UPDATE);
    }

    @Override
    public FeadPageDo queryModifyIds(Class classType, FeadCategory feadCategory, int pageId, int pageSize)
    {
        // Throws IllegalArgumentException unless the class is DRAFT_BUSINESS; the page holds logs,
        // which are then swapped for key and CRUD-ordinal pairs while the paging fields are kept.
        String tableName = mTableManager.getMappingTableName(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        FeadPageDo feadPageDo = mFeadDao.queryDraftLog(feadCategory.getType(), feadCategory.getValue(), tableName, pageId,
            pageSize);
        List<FeadPrimaryValue> primaryValues = new ArrayList<>();
        feadPageDo.getData().forEach(feadLogDdo -> {
            FeadLogDdo logDdo = (FeadLogDdo) feadLogDdo;
            primaryValues.add(new FeadPrimaryValue((int) logDdo.getPrimaryValue(), logDdo.getCurdType()));
        });
        feadPageDo.setData(primaryValues);
        return feadPageDo;
    }

    @Override
    public List<FeadPrimaryValue> queryModifyIds(Class classType, FeadCategory feadCategory)
    {
        String tableName = mTableManager.getMappingTableName(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        // Requests page 1 with Integer.MAX_VALUE as the page size to get every log in a single
        // list.
        FeadPageDo feadPageDo = mFeadDao.queryDraftLog(feadCategory.getType(), feadCategory.getValue(), tableName, 1,
            Integer.MAX_VALUE);
        List<FeadPrimaryValue> primaryValues = new ArrayList<>();
        feadPageDo.getData().forEach(feadLogDdo -> {
            FeadLogDdo logDdo = (FeadLogDdo) feadLogDdo;
            primaryValues.add(new FeadPrimaryValue((int) logDdo.getPrimaryValue(), logDdo.getCurdType()));
        });
        return primaryValues;
    }

    private <T> List<T> queryDraftBase(Class<T> classType, FeadCategory feadCategory, CurdType curdType)
    {
        // Collects keys from the logs of the given category, table and CRUD type, then loads the
        // entities with an IN query; no logs means an empty list without querying the table.
        String tableName = mTableManager.getMappingTableName(classType);
        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        List<FeadLogDdo> feadLogDdos = mFeadDao.queryDraftLog(feadCategory.getType(), feadCategory.getValue(),
            tableName, curdType);
        List<Integer> primaryValues = new ArrayList<>();
        feadLogDdos.forEach(feadLogDdo -> primaryValues.add((int) feadLogDdo.getPrimaryValue()));
        if (primaryValues.isEmpty())
        {
            return new ArrayList<>();
        }
        FeadConditionDo feadConditionDo = new FeadConditionDo(classType);
        feadConditionDo.addAnd(Comparator.IN, primaryKey, primaryValues);
        // Logged rows that no longer exist in the table are simply absent from the result.
        return query(feadConditionDo);
    }

    private List<Long> queryDraftBaseIds(Class classType, FeadCategory feadCategory, CurdType curdType)
    {
        // Returns keys straight from the logs without loading entities, so it also works for
        // DELETE entries whose rows are gone.
        String tableName = mTableManager.getMappingTableName(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        List<FeadLogDdo> feadLogDdos = mFeadDao.queryDraftLog(feadCategory.getType(), feadCategory.getValue(),
            tableName, curdType);
        List<Long> primaryValues = new ArrayList<>();
        feadLogDdos.forEach(feadLogDdo -> primaryValues.add(feadLogDdo.getPrimaryValue()));

        return primaryValues;
    }

    @Override
    public long feadRecordCount(FeadCategory feadCategory, Class classType)
    {
        String tableName = mTableManager.getMappingTableName(classType);
        // Counts logs of the category in this class's table.
        return mFeadDao.countDraftLog(feadCategory.getType(), feadCategory.getValue(), tableName);
    }

    @Override
    public long feadRecordCount(FeadCategory feadCategory)
    {
        // Same count, but passes no table name.
        return mFeadDao.countDraftLog(feadCategory.getType(), feadCategory.getValue(), null);
    }

    @Override
    public void clearEditRecord(FeadCategory feadCategory,Class ... excludeClass)
    {
        // Maps each excluded class to its table name; a null varargs array gives an empty
        // exclusion list.
        List<String> excludeTable = new ArrayList<>();
        if(excludeClass != null){
            for(Class c : excludeClass)
            {
                String tableName = mTableManager.getMappingTableName(c);
                excludeTable.add(tableName);
            }
        }
        mFeadDao.clearDraftLogWithExclude(feadCategory.getType(), feadCategory.getValue(), excludeTable);
    }

    @Override
    public void releaseSuccess(FeadCategory feadCategory, Class classType)
    {
        // If the class has no mapped table name nothing is cleared.
        String tableName = mTableManager.getMappingTableName(classType);
        if (StringUtils.isEmpty(tableName))
        {
            return;
        }
        mFeadDao.clearDraftLog(feadCategory.getType(), feadCategory.getValue(), tableName);
    }

    @Override
    public void releaseSuccess(FeadCategory feadCategory)
    {
        // Clears the category's logs, passing no table name.
        mFeadDao.clearDraftLog(feadCategory.getType(), feadCategory.getValue(), null);
    }

    @Override
    public <T> void rollbackData(List<T> datas, CurdType curdType)
    {
        // A null or empty list throws IllegalArgumentException before any write.
        if (FeadUtil.isEmpty(datas))
        {
            logger.error("[FeadData] rollbackData data is null ");
            throw new IllegalArgumentException("rollbackData is nul");
        }

        // Rows are written through the session directly, so rollback leaves the draft logs
        // unchanged.
        if (CurdType.ADD == curdType)
        {
            for (T val : datas){
                Long primaryVal = getPrimaryValue(val);
                if(primaryVal == null)
                {
                    // Each ADD row must carry a non-zero key; a row that still exists is merged,
                    // otherwise it is saved as new.
                    throw new IllegalArgumentException("primary value is empty");
                }
                T exists = queryById(primaryVal.intValue(), val.getClass());
                if(exists != null){
                    getSession().merge(val);
                }
                else{
                    getSession().save(val);
                }
            }
        }
        else if (CurdType.UPDATE == curdType)
        {
            // UPDATE merges every row back; DELETE removes them through the DAO; any other type
            // does nothing.
            datas.forEach(getSession()::merge);
        }
        else if (CurdType.DELETE == curdType)
        {
            mFeadDao.delete(datas);
        }
    }

    private Long getPrimaryValue(Object draftData)
    {
        // Reads the mapped key field by reflection; Integer and Long are accepted and 0 counts as
        // unsaved, e.g. Integer 15 gives 15L while Long 0 gives null; any other type throws
        // FeadException.
        String primaryKey = mTableManager.getMappingPrimaryKey(draftData.getClass());
        Object primaryValue = FeadUtil.getFieldValueByName(primaryKey, draftData);
        if (primaryValue == null)
        {
            return null;
        }
        if (primaryValue instanceof Integer)
        {
            Integer value = (Integer) primaryValue;
            if (value == 0)
            {
                return null;
            }
            return value.longValue();
        }
        else if (primaryValue instanceof Long)
        {
            Long value = (Long) primaryValue;
            if (value == 0)
            {
                return null;
            }
            return value;
        }
        throw new FeadException("primaryKey Type Error table:" + draftData.getClass().getName());
    }

    private void checkCondition(FeadConditionDo draftConditionDo)
    {
        // A null condition is logged and rejected with IllegalArgumentException before any DAO
        // call.
        if (draftConditionDo == null)
        {
            logger.error("[FeaodData] DraftConditionDo is null");
            throw new IllegalArgumentException("DraftConditionDo is nul");
        }
    }

    private void checkClassType(Class zClass)
    {
        // A null class is logged and rejected with IllegalArgumentException.
        if (zClass == null)
        {
            logger.error("[FeaodData] ClassType empty");
            throw new IllegalArgumentException("ClassType empty");
        }
    }

    /**
     * 判断数据接口是否匹配
     * 
     * @param dataType
     * @param checkType
     * @param needEqual
     */
    private void checkDataType(DataType dataType, DataType checkType, boolean needEqual)
    {
        // A null data type always throws; otherwise needEqual true requires the types to match and
        // false requires them to differ, e.g. (DRAFT_BUSINESS, DRAFT_BUSINESS, true) passes while
        // (DRAFT_BUSINESS, DRAFT_BUSINESS, false) throws.
        if (dataType == null)
        {
            logger.error("[FeaodData] the class data type is null ");
            throw new IllegalArgumentException("the class data type is null");
        }
        boolean bOk = false;
        if (needEqual)
        {
            bOk = dataType == checkType;
        }
        else
        {
            bOk = dataType != checkType;
        }
        if (!bOk)
        {
            logger.error("[FeaodData]the data type not fit use other interface ");
            throw new IllegalArgumentException("the data type not fit use other interface");
        }
    }

}
