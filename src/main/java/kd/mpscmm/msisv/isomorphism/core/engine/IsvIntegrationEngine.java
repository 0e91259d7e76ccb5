/*
 * Runs the listener-driven integration for a set of saved bills. It loads the listener configs for
 * the entity and operation, filters the bill ids for each listener, and writes integration logs
 * for each pipeline. Sync pipelines are then pushed locally in a new transaction, while
 * service-invoke pipelines and async pipelines are registered as TCC try calls. process wraps the
 * whole run in one transaction that is rolled back on any exception, and doProcess drives the
 * loops. mergeResult groups the target bill ids of successful sync pushes by entity type before
 * the result is returned as JSON.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.service.IsvConfigService;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ServiceInvokePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SuccessResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.tcc.BaseServiceInvokeTccService;
import kd.mpscmm.msisv.isomorphism.core.engine.tcc.PipelineTccService;
import kd.mpscmm.msisv.isomorphism.core.log.service.IntegrationLogService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.IntegrationLog;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class IsvIntegrationEngine {

    private static final Log log = LogFactory.getLog(IsvIntegrationEngine.class);

    /**
     * TX.required joins an active transaction or opens one. Any exception from doProcess marks it
     * for rollback before being rethrown, so log records and TCC registrations made during the run
     * are undone together. The closing log line in finally is written whether or not the run
     * failed.
     */
    public static String process(String bizNo, String entityNumber, List<Long> ids, String operationKey) {
        log.info("生态接入监听引擎开始执行");
        try (TXHandle tx = TX.required("IsvIntegrationEngine")) {
            try {
                return doProcess(bizNo, entityNumber, ids, operationKey);
            } catch (Exception exception) {
                tx.markRollback();
                throw exception;
            }
        } finally {
            log.info("引擎执行结束");
        }
    }

    /**
     * The success list only ever holds target bill ids from sync pushes; async and service-invoke
     * pipelines add nothing to it. A failed sync push adds a message to the fail list and the loop
     * moves on to the next pipeline instead of aborting.
     */
    private static String doProcess(String bizNo, String entityNumber, List<Long> ids, String operationKey) {
        ResultObject resultObject = new ResultObject();
        resultObject.setSuccess(new ArrayList<>(2));
        List<ListenerConfig> listenerConfigList = IsvConfigService.loadListenerConfig(entityNumber, operationKey);
        // 加载单据编号
        Map<Long, String> billMap = loadBillNoMap(entityNumber, ids);
        try {
            for (ListenerConfig listenerConfig : listenerConfigList) {
                // 根据配置的过滤条件过滤合格的源单单据
                List<Long> billIds = BillFilter.filterBySql(entityNumber, ids, listenerConfig.getQfilterStr());
                // A listener whose filter matches none of the bills is skipped entirely, so no
                // logs are written for any of its pipelines.
                if (CollectionUtils.isEmpty(billIds)) {
                    continue;
                }
                for (PipelineConfig pipelineConfig : listenerConfig.getPipelineConfigs()) {
                    IntegrationLog logContext = MonitorLogUtils.createLogContext(bizNo, entityNumber, listenerConfig, pipelineConfig);
                    // Logs are saved for every pipeline before the branch on pipeline type, so
                    // both branches pass the resulting log ids on in their params.
                    List<Long> logIds = IntegrationLogService.saveLog(billMap, logContext, listenerConfig.isSync());
                    boolean isSync = listenerConfig.isSync();
                    // Service-invoke pipelines always go through a TCC try, whatever the
                    // listener's sync flag. The cloud id is lowercased before it is used for the
                    // call.
                    if (pipelineConfig instanceof ServiceInvokePipelineConfig) {
                        ServiceInvokePipelineConfig serviceInvokePipelineConfig = (ServiceInvokePipelineConfig) pipelineConfig;
                        BaseServiceInvokeTccService.ServiceInvokerParam serviceInvokerParam = new BaseServiceInvokeTccService.ServiceInvokerParam();
                        serviceInvokerParam.setBizNo(bizNo);
                        serviceInvokerParam.setEntityNumber(entityNumber);
                        serviceInvokerParam.setBillIds(billIds);
                        serviceInvokerParam.setOpKey(operationKey);
                        serviceInvokerParam.setLogIds(logIds);
                        tccTry(StringUtils.lowerCase(serviceInvokePipelineConfig.getCloudId()), serviceInvokePipelineConfig.getApp(), serviceInvokePipelineConfig.getClassname(), serviceInvokerParam);
                        continue;
                    }
                    PipelineTccService.PushParam pushParam = new PipelineTccService.PushParam();
                    pushParam.setBizNo(bizNo);
                    pushParam.setEntityNumber(entityNumber);
                    pushParam.setOpKey(operationKey);
                    // 业务单据id
                    pushParam.setBillIds(billIds);
                    pushParam.setListenerConfig(listenerConfig);
                    pushParam.setPipelineConfig(pipelineConfig);
                    pushParam.setUserId(RequestContext.get().getCurrUserId());
                    pushParam.setLogIds(logIds);
                    // 同步时本地执行，异步使用tcc
                    CommonParam commonParam = new CommonParam();
                    // The whole push param travels Base64-serialized under the key config. The
                    // same CommonParam goes to the local confirm in the sync branch and to the TCC
                    // try in the async branch.
                    commonParam.put("config", SerializationUtils.serializeToBase64(pushParam));
                    if (isSync) {
                        List<UnionPushRecordObject> unionPushRecordObjects = null;
                        try {
                            // The push runs in its own requiresNew transaction, so a failure here
                            // is caught and recorded without marking the outer transaction for
                            // rollback.
                            unionPushRecordObjects = syncLocalTccTry(commonParam);
                        } catch (Exception e) {
                            log.error("同步执行失败", e);
                            resultObject.getFail().add(StringUtils.join(new String[]{ResManager.loadKDString("联合下推“{0}”执行失败。", "IsvIntegrationEngine_0", "mpscmm-msisv-isomorphism", pipelineConfig.getPipeNumber()), e.getMessage()}));
                        }
                        // A null list (the push failed) and an empty list (nothing was pushed) are
                        // treated alike: no success entry is added.
                        if (null == unionPushRecordObjects || CollectionUtils.isEmpty(unionPushRecordObjects)) {
                            // 同步执行失败时不加入返回的目标单据id
                            continue;
                        }
                        // 目标单据类型取首条记录
                        SuccessResultObject successResultObject = new SuccessResultObject();
                        // Every record's target id is filed under the first record's entity type.
                        // For example, records for target bills 11, 12 and 11 give one entry with
                        // ids {11, 12}.
                        successResultObject.setEntityType(unionPushRecordObjects.get(0).getTgtObj().getEntityType());
                        Set<Long> tgtBillIds = unionPushRecordObjects.stream().map(item -> item.getTgtObj().getBillId()).collect(Collectors.toSet());
                        successResultObject.setBillIds(tgtBillIds);
                        resultObject.getSuccess().add(successResultObject);
                    } else {
                        // Async pushes are registered against the fixed service PipelineTccService
                        // in cloud mpscmm, app msisv.
                        tccTry("mpscmm", "msisv", "PipelineTccService", commonParam);
                    }
                }
            }
        } catch (KDBizException kdBizException) {
            // Business exceptions pass through unchanged so their message reaches the caller; any
            // other exception is wrapped with the generic pipeline error message.
            throw kdBizException;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        } finally {
            log.info("tcc服务try调用结束");
        }
        resultObject = mergeResult(resultObject);
        return SerializationUtils.toJsonString(resultObject);
    }

    /**
     * Success entries that share an entity type are combined by adding later entries' ids into the
     * first entry's set, which is modified in place. For example, [X:{1,2}, Y:{5}, X:{3}] becomes
     * X:{1,2,3} and Y:{5}. Output order follows the HashMap, not the input, and a null or empty
     * success list is returned as is.
     */
    private static ResultObject mergeResult(ResultObject resultObject) {
        List<SuccessResultObject> resultObjectList = resultObject.getSuccess();
        if (ObjectUtils.isEmpty(resultObjectList)) {
            return resultObject;
        }
        Map<String, SuccessResultObject> map = new HashMap<>(resultObjectList.size());
        for (SuccessResultObject successResultObject : resultObjectList) {
            String entityType = successResultObject.getEntityType();
            SuccessResultObject value = map.get(entityType);
            if (null == value) {
                map.put(entityType, successResultObject);
            } else {
                value.getBillIds().addAll(successResultObject.getBillIds());
            }
        }
        resultObject.setSuccess(new ArrayList<>(map.values()));
        return resultObject;
    }

    /**
     * Performs the push synchronously by calling PipelineTccService.confirm directly, with no try
     * phase. It runs inside a requiresNew transaction, so its writes commit or roll back
     * independently of the caller. The created push records are read from the response under
     * union_push_record_map.
     */
    private static List<UnionPushRecordObject> syncLocalTccTry(CommonParam param) throws Exception {
        List<UnionPushRecordObject> unionPushRecordObjects;
        try (TXHandle tx = TX.requiresNew("syncLocalTccTry")) {
            try {
                CommonDtxResponse commonDtxResponse = (CommonDtxResponse) new PipelineTccService().confirm(param, null);
                unionPushRecordObjects = (List<UnionPushRecordObject>) commonDtxResponse.get("union_push_record_map");
            } catch (Exception exception) {
                tx.markRollback();
                throw exception;
            }
        }
        return unionPushRecordObjects;
    }

    /**
     * 统一执行分布式事务
     */
    private static void tccTry(String cloudId, String appId, String serviceName, CommonParam param) throws TCCTryException {
        // 分布式事务发起
        TCCGlobalSession.begin("isv_integration_listener", DBRoute.of(TX.getWrittenRouteKey()), GlobalSessionType.COMBINATION);
        // begin runs on every call, so each TCC pipeline gets its own global session routed by the
        // current transaction's written route key. The try is then registered for the given cloud,
        // app and service.
        TCCGlobalSession.Try(cloudId, appId, serviceName, param, null);
        // 设置try调用为异步
        TCCGlobalSession.setAsync(true);
    }

    /**
     * Loads only the id and billno fields and maps each id to its bill number. Ids with no
     * matching bill are absent from the map.
     */
    public static Map<Long, String> loadBillNoMap(String entityType, List<Long> billIds) {
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityType, "id,billno", qFilter.toArray());
        return Stream.of(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billno")));
    }

}
