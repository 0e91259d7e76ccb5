/*
 * Writes and updates rows of the msisv_monitorlog entity that track integration pipeline runs.
 * saveLog copies one template IntegrationLog per bill, turns each copy into a new dynamic object
 * through buildLogDym, saves them and returns their generated ids. Callers later pass those ids to
 * updateLog or updateMonitorLog to mark the rows finished as success or failure. Both update
 * methods reload only id, isfinish, issuccess and log_tag, then write inside a new transaction
 * named monitorLogTX.
 */
package kd.mpscmm.msisv.isomorphism.core.log.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.log.vo.IntegrationLog;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

public class IntegrationLogService {

    private final static Log log = LogFactory.getLog(IntegrationLogService.class);

    /**
     * 构建日志动态对象集合
     *
     * @param integrationLogs 集成日志实体集合
     */
    private static DynamicObject[] buildLogDym(List<IntegrationLog> integrationLogs) {
        // Builds one object per log, in input order; an empty list gives an empty array, which
        // saveLog still saves.
        List<DynamicObject> dynamicObjects = new ArrayList<>(integrationLogs.size());
        for (IntegrationLog integrationLog : integrationLogs) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("msisv_monitorlog");
            dynamicObject.set("exetime", integrationLog.getExecuteTime());
            dynamicObject.set("entity", integrationLog.getEntityNumber());
            dynamicObject.set("operationname", integrationLog.getOpName());
            dynamicObject.set("operation", integrationLog.getOpKey());
            dynamicObject.set("billid", integrationLog.getBillId());
            dynamicObject.set("billno", integrationLog.getBillNo());
            dynamicObject.set("type", integrationLog.getPipelineType());
            dynamicObject.set("action", integrationLog.getPipelineName());
            dynamicObject.set("actionnumber", integrationLog.getPipelineNumber());
            dynamicObject.set("isfinish", integrationLog.isFinish());
            dynamicObject.set("issuccess", integrationLog.isSuccess());

            dynamicObject.set("user", integrationLog.getUserId());
            //记录
            dynamicObject.set("log_tag", integrationLog.getResultLog());
            dynamicObject.set("traceid", integrationLog.getTraceId());
            dynamicObject.set("bizno", integrationLog.getBizNo());
            dynamicObject.set("batchno", integrationLog.getBatchNo());
            dynamicObject.set("ecologicmonitor", integrationLog.getListenerConfigName());
            dynamicObjects.add(dynamicObject);
        }

        log.info("record execute log,size:{}", CollectionUtils.size(dynamicObjects));

        // The array keeps input order, so the ids that saveLog returns line up with its billMap
        // iteration order.
        return dynamicObjects.stream().toArray(DynamicObject[]::new);
    }


    /**
     * 监听对象执行结果回调
     *
     * @param logIds log表Id
     */
    public static void updateMonitorLog(List<Long> logIds, Exception exception) {
        // A null or empty id list returns before any load or write happens.
        if (ObjectUtils.isEmpty(logIds)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", logIds);
        // 获取日志对象数据
        DynamicObject[] logDymList = BusinessDataServiceHelper.load("msisv_monitorlog",
                "id,isfinish,issuccess,log_tag", qFilter.toArray());
        // On failure, every loaded row becomes finished and failed, and log_tag holds the
        // exception message; a null message is appended as the text "null".
        if (null != exception) {
            log.info("操作失败,更新监听日志:{}", exception.getMessage());
            //设置日志信息
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(exception.getMessage());
            for (DynamicObject dynamicObject : logDymList) {
                // 设置日志完成、未成功
                dynamicObject.set("isfinish", true);
                dynamicObject.set("issuccess", false);
                dynamicObject.set("log_tag", errorMsg.toString());
            }
        } else {
            // 设置日志完成、成功
            log.info("流水线执行成功,更新监听日志");
            // On success, only rows whose issuccess is false are changed. A row already marked
            // successful keeps its isfinish and log_tag, so a row with issuccess true and isfinish
            // false stays unfinished.
            for (DynamicObject dynamicObject : logDymList) {
                //如果是失败则修改为成功
                if (!dynamicObject.getBoolean("issuccess")) {
                    dynamicObject.set("isfinish", true);
                    dynamicObject.set("issuccess", true);
                    dynamicObject.set("log_tag", "");
                }
            }
        }
        // TX.requiresNew makes this update commit separately from any transaction the caller
        // holds; any save exception is rethrown.
        try (TXHandle tx = TX.requiresNew("monitorLogTX")) {
            log.info("记录监听日志,数量:{}",logDymList.length);
            SaveServiceHelper.update(logDymList);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 保存日志
     *
     * @param billMap    billMap
     * @param isSync     是否强制使用新事务
     * @param logContext 日志上下文
     */
    public static List<Long> saveLog(Map<Long, String> billMap, IntegrationLog logContext, boolean isSync) {
        //构建日志实体
        List<IntegrationLog> logList = new ArrayList<>(billMap.size());
        // Each map entry yields a copy of logContext that differs only in billid and billno. For
        // example, a map of two bills gives two rows sharing every other field. An empty map saves
        // nothing and returns an empty list.
        for (Map.Entry<Long, String> entry : billMap.entrySet()) {
            IntegrationLog integrationLog = logContext.clone();
            integrationLog.setBillId(entry.getKey());
            integrationLog.setBillNo(entry.getValue());
            logList.add(integrationLog);
        }
        DynamicObject[] logs = buildLogDym(logList);
        //获取是否在事务中
        String dbrouter = TX.getWrittenRouteKey();
        // When isSync is true or that key is set, the rows are saved in a new transaction so they
        // commit apart from the caller's work; otherwise TX.required is used instead.
        if (BooleanUtils.isTrue(isSync) || Objects.nonNull(dbrouter)) {
            //开启新事务
            try (TXHandle tx = TX.requiresNew("monitorLogTX")) {
                log.info("记录监听日志,数量:{}",logs.length);
                SaveServiceHelper.save(logs);
            } catch (Exception ex) {
                throw ex;
            }
        } else {
            // 未在事务中
            try (TXHandle tx = TX.required("monitorLogTX")) {
                log.info("记录监听日志,数量:{}",logs.length);
                SaveServiceHelper.save(logs);
            } catch (Exception ex) {
                throw ex;
            }
        }
        // The primary keys are read after save and cast to Long, so they must have been assigned
        // by the save.
        return Stream.of(logs).map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
    }

    /**
     * 更新执行成功日志
     *
     * @param logIds 日志Ids
     */
    public static void updateLog(List<Long> logIds) {
        // Same guard as updateMonitorLog: a null or empty list means nothing is loaded or written.
        if (ObjectUtils.isEmpty(logIds)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", logIds);

        // 获取日志对象数据
        DynamicObject[] logDymList = BusinessDataServiceHelper.load("msisv_monitorlog",
                "id,isfinish,issuccess,log_tag", qFilter.toArray());
        // 设置日志完成、成功
        log.info("流水线执行成功,更新监听日志");
        // Matches the success branch of updateMonitorLog: only rows not yet successful are set to
        // finished and successful, with log_tag cleared.
        for (DynamicObject dynamicObject : logDymList) {
            //如果是失败则修改为成功
            if (!dynamicObject.getBoolean("issuccess")) {
                dynamicObject.set("isfinish", true);
                dynamicObject.set("issuccess", true);
                dynamicObject.set("log_tag", "");
            }
        }
        // The update runs in its own new transaction, and any failure from the save is rethrown.
        try (TXHandle tx = TX.requiresNew("monitorLogTX")) {
            log.info("记录监听日志,数量:{}",logDymList.length);
            SaveServiceHelper.update(logDymList);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
