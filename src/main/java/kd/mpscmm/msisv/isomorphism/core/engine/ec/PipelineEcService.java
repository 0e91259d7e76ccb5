/*
 * Runs one push pipeline as a distributed-transaction service step. doExecute decodes a
 * Base64-serialized PushParam from the "config" entry of the CommonParam and passes it to
 * doBizConfirm. doBizConfirm loads the listened bills, optionally expands them, filters them by
 * the listener expression and by remaining push quantity, then hands what is left to
 * PipelineAdaptor and BillOperator. The response carries both the stored and the newly produced
 * union push records. getIdempotentProperties decodes the same parameter to build the idempotency
 * key, and the integration log rows named in the parameter are updated on success or on failure.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.ec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.ContextHolderUtils;
import kd.mpscmm.msisv.isomorphism.common.util.IdempotentPropertiesUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.operate.BillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.PipelineAdaptor;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.log.service.IntegrationLogService;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class PipelineEcService extends BaseECService implements IdempotentService {
    private static Log log = LogFactory.getLog(PipelineEcService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = (CommonParam) param;
        String configJson = commonParam.getString("config");
        // The "config" value must be a Base64 string of a serialized PushParam; any other object
        // type fails this cast with a ClassCastException before any work starts.
        PushParam pushParam = (PushParam) SerializationUtils.deSerializeFromBase64(configJson);
        //设置用户id
        ContextHolderUtils.initUserId(pushParam.getUserId());
        log.info("[PipelineEcService.doExecute]kdtx xid:{}", KdtxRequestContext.get().getXid());
        // On any exception the error is logged, written to the monitor log for the same log ids
        // and rethrown, so the transaction framework still sees the failure. updateLog runs only
        // when doBizConfirm returns normally, which includes the null return when every object was
        // filtered out.
        try{
            DtxResponse dtxResponse = doBizConfirm(pushParam);
            IntegrationLogService.updateLog(pushParam.getLogIds());
            return dtxResponse;
        }
        catch (Exception e){
            log.error("[PipelineEcService.doExecute]流水线异常", e);
            IntegrationLogService.updateMonitorLog(pushParam.getLogIds(), e);
            throw e;
        }
    }

    private DtxResponse doBizConfirm(Object param) throws Exception {
        PushParam pushParam = (PushParam) param;
        String bizNo = pushParam.getBizNo();
        //设置用户id
        Long userId = pushParam.getUserId();
        ContextHolderUtils.initUserId(userId);
        ListenerConfig listenerConfig = pushParam.getListenerConfig();
        PipelineConfig pipelineConfig = pushParam.getPipelineConfig();
        // The deserialized pipeline config is initialised here, before getPipeline and the other
        // getters below read it.
        pipelineConfig.init();


        DynamicObject[] billList = BusinessDataServiceHelper.load(pushParam.getBillIds().toArray(),
                MetadataServiceHelper.getDataEntityType(pushParam.getEntityNumber()));
        // When none of the requested ids load, the step fails with a business exception instead of
        // returning an empty response.
        if (0 == billList.length){
            throw new KDBizException(MonitorResultLogConst.getListenerObjEmptyMsg());
        }

        List<IntegrationObject> bizObjects = IntegrationObject.create(Arrays.asList(billList), null);

        //扩展为API处理对象
        String className = pipelineConfig.getPipeline();
        // Only the two push pipeline classes expand the loaded objects, and their config must then
        // be a PushPipelineConfig or the cast fails. Any other pipeline class keeps the objects
        // exactly as created from the bills.
        if (ListenerPushPipeline.class.getName().equals(className)){
            PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
            bizObjects = pushPipelineConfig.getBotpConfig().getSourceBizObjectConfig().expand(bizObjects);
        }
        else if (RelationPushPipeline.class.getName().equals(className)){
            PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
            bizObjects = pushPipelineConfig.getRelationObjectConfig().getRelationBizObjectConfig().expand(bizObjects);
        }

        //过滤监听对象
        bizObjects = BillFilter.filter(bizObjects, listenerConfig.getFilterExpression());
        // A null return means the response has no union push records at all, not even the stored
        // ones, and doExecute still marks the logs as updated.
        if (CollectionUtils.isEmpty(bizObjects)){
            log.info("[PipelineEcService.doBizConfirm]监听对象过滤为空,流水线编号:{},名称:{}"
                    , pipelineConfig.getPipeNumber(),pipelineConfig.getPipeName());
            return null;
        }

        // Groups entry ids under their bill id. For example, objects (bill 1, entry 10), (bill 1,
        // entry 11) and (bill 2, entry 20) give {1=[10, 11], 2=[20]}. The cast on the next line
        // holds because every value put into the map is a HashSet. Bill and entry primary keys
        // must be Long, or these casts fail.
        Map<Long, Collection<Long>> billIdMap = new HashMap<>();
        for (IntegrationObject bizObject : bizObjects) {
            Long billId = (Long)bizObject.getBillPkValue();
            Set<Long> entryIds = (Set<Long>) billIdMap.get(billId);
            if (null == entryIds){
                entryIds = new HashSet<>(2);
                billIdMap.put(billId, entryIds);
            }
            entryIds.add((Long)bizObject.getEntryPkValue());
        }

        String entityType = pushParam.getEntityNumber();

        //关联关系记录
        List<UnionPushRecordObject> allUnionPushRecords = new ArrayList<>(2);

        //加载历史关联关系记录
        List<UnionPushRecordObject> historyUnionPushRecords = UnionPushRecordService.loadUnionPushRecord(pipelineConfig
                , entityType, bizObjects);
        // The stored records are collected before the history filter runs, so they are returned
        // even when nothing new is pushed.
        allUnionPushRecords.addAll(historyUnionPushRecords);

        //判断是否需要已推过的对象
        bizObjects = filterByHistory(pipelineConfig, entityType, bizObjects);

        // If the history filter removes every object, no pipeline work or save happens, and the
        // response holds only the stored records.
        if (CollectionUtils.isNotEmpty(bizObjects)){
            //不重复推送，流水线操作
            PipelineAdaptor pipelineAdaptor = new PipelineAdaptor(listenerConfig, bizNo, pushParam.getBillIds());
            TargetBillOperator targetBillOperator = pipelineAdaptor.work(pipelineConfig, bizObjects);

            // A null operator and an operator with no target bills are handled the same way:
            // nothing is saved and no new records are added.
            if (null != targetBillOperator && CollectionUtils.isNotEmpty(targetBillOperator.getTargetBillList())){

                //单据保存
                BillOperator.operate(bizNo, listenerConfig, pipelineConfig, targetBillOperator);

                //收集新的关联关系记录
                List<UnionPushRecordObject> newUnionPushRecords = targetBillOperator.getUnionPushRecordList();
                if (CollectionUtils.isNotEmpty(newUnionPushRecords)){
                    allUnionPushRecords.addAll(newUnionPushRecords);
                }
            }
        }

        CommonDtxResponse commonDtxResponse = new CommonDtxResponse();
        // The value under this key is the combined list of stored records followed by new ones,
        // not a map.
        commonDtxResponse.put("union_push_record_map", allUnionPushRecords);
        return commonDtxResponse;
    }

    /**
     * The remaining-quantity check applies only to ListenerPushPipeline and RelationPushPipeline;
     * every other pipeline class gets the list back unchanged. For the push pipelines, remaining
     * quantities are looked up by entry primary key. An entry with no record is kept, an entry
     * with remaining 5 is kept, and an entry with remaining 0 or less is dropped, so fully pushed
     * entries are not pushed again.
     */
    private List<IntegrationObject> filterByHistory(PipelineConfig pipelineConfig, String entityType, List<IntegrationObject> bizObjects) {
        String className = pipelineConfig.getPipeline();
        String[] pushPipelineList = new String[]{ListenerPushPipeline.class.getName(), RelationPushPipeline.class.getName()};
        if (!ArrayUtils.contains(pushPipelineList, className)){
            return bizObjects;
        }

        Map<Long, BigDecimal> remainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig, entityType, bizObjects, false);
        return bizObjects.stream().filter(item -> {
            BigDecimal remainQty = remainQtyMap.get(item.getEntryPkValue());
            if (null != remainQty){
                return remainQty.compareTo(BigDecimal.ZERO) > 0;
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Decodes the parameter the same way doExecute does. The key is built from the business
     * number, bill ids, entity number, operation key, listener number, pipeline number and this
     * class name. Pushing the same bills through a different pipeline or operation therefore
     * yields a different key.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        CommonParam commonParam = (CommonParam) param;
        String configJson = commonParam.getString("config");
        PushParam pushParam = (PushParam) SerializationUtils.deSerializeFromBase64(configJson);
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(pushParam.getBizNo());
        idempotentKey.setBillIds(pushParam.getBillIds());
        idempotentKey.setEntityNumber(pushParam.getEntityNumber());
        idempotentKey.setOpKey(pushParam.getOpKey());
        idempotentKey.setListenerNumber(pushParam.getListenerConfig().getNumber());
        idempotentKey.setActionNumber(pushParam.getPipelineConfig().getPipeNumber());
        idempotentKey.setTag(this.getClass().getName());
        return IdempotentPropertiesUtils.generate(this.getClass().getName(), idempotentKey);
    }

    /**
     * Carries everything one pipeline run needs. It is serialized to Base64 and placed under
     * "config", then read back by both doExecute and getIdempotentProperties. The setters return
     * this so callers can chain them. userId is put into the context before loading, and logIds
     * names the integration log rows updated once the step ends.
     */
    public static class PushParam extends CommonParam {
        private String bizNo;
        private String entityNumber;
        private List<Long> billIds;
        private String opKey;
        private ListenerConfig listenerConfig;
        private PipelineConfig pipelineConfig;
        private Long userId;
        private List<Long> logIds;

        public String getBizNo() {
            return bizNo;
        }

        public PushParam setBizNo(String bizNo) {
            this.bizNo = bizNo;
            return this;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public PushParam setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
            return this;
        }

        public List<Long> getBillIds() {
            return billIds;
        }

        public PushParam setBillIds(List<Long> billIds) {
            this.billIds = billIds;
            return this;
        }

        public String getOpKey() {
            return opKey;
        }

        public PushParam setOpKey(String opKey) {
            this.opKey = opKey;
            return this;
        }

        public ListenerConfig getListenerConfig() {
            return listenerConfig;
        }

        public PushParam setListenerConfig(ListenerConfig listenerConfig) {
            this.listenerConfig = listenerConfig;
            return this;
        }

        public PipelineConfig getPipelineConfig() {
            return pipelineConfig;
        }

        public PushParam setPipelineConfig(PipelineConfig pipelineConfig) {
            this.pipelineConfig = pipelineConfig;
            return this;
        }

        public Long getUserId() {
            return userId;
        }

        public PushParam setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public List<Long> getLogIds() {
            return logIds;
        }

        public PushParam setLogIds(List<Long> logIds) {
            this.logIds = logIds;
            return this;
        }
    }
}
