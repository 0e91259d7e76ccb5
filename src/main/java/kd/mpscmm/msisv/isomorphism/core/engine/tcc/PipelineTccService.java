package kd.mpscmm.msisv.isomorphism.core.engine.tcc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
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

public class PipelineTccService extends BaseTCCOnlyConfirmService implements IdempotentService {

    private static Log log = LogFactory.getLog(PipelineTccService.class);

    @Override
    public DtxResponse confirm(Object param, Object preReturn) throws Exception {
        // The new transaction is marked for rollback on any failure, including a "config" value
        // that does not deserialize to a PushParam, and the exception is rethrown so the
        // distributed transaction sees the confirm fail.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                CommonParam commonParam = (CommonParam) param;
                String configJson = commonParam.getString("config");
                PushParam pushParam = (PushParam) SerializationUtils.deSerializeFromBase64(configJson);
                return super.confirm(pushParam, preReturn);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    @Override
    protected DtxResponse doBizConfirm(Object param, Object preReturn) throws Exception {
        PushParam pushParam = (PushParam) param;
        // The user context is set before anything runs, so the pipeline and the log update act as
        // the pushing user.
        ContextHolderUtils.initUserId(pushParam.getUserId());
        Exception exception = null;
        DtxResponse dtxResponse = null;
        log.info("kdtx xid:{}", KdtxRequestContext.get().getXid());
        try {
            dtxResponse = _doBizConfirm(param, preReturn);
        } catch (Exception e) {
            log.error("流水线异常", e);
            exception = e;
        }
        // The monitor logs are updated on both success and failure, before the exception is
        // rethrown, so a failed pipeline is still recorded against these log ids.
        IntegrationLogService.updateMonitorLog(pushParam.getLogIds(), exception);
        if (Objects.nonNull(exception)) {
            throw exception;
        }
        return dtxResponse;
    }

    /**
     * @param param KDTX事务参数
     * @param preReturn 一阶协商事务返回结果
     */
    protected DtxResponse _doBizConfirm(Object param, Object preReturn) throws Exception {
        PushParam pushParam = (PushParam) param;
        //业务编号
        String bizNo = pushParam.getBizNo();
        //用户
        Long userId = pushParam.getUserId();
        ContextHolderUtils.initUserId(userId);

        //监听对象配置
        ListenerConfig listenerConfig = pushParam.getListenerConfig();
        //流水线配置
        PipelineConfig pipelineConfig = pushParam.getPipelineConfig();
        // The config is initialized before its pipeline class name is read and before it is passed
        // on to filtering and the pipeline.
        pipelineConfig.init();
        // 加载单据
        DynamicObject[] billList = BusinessDataServiceHelper.load(pushParam.getBillIds().toArray(), MetadataServiceHelper.getDataEntityType(pushParam.getEntityNumber()));
        // 构造监听单据
        List<IntegrationObject> bizObjects = IntegrationObject.create(Arrays.asList(billList), null);

        // 扩展对象
        String className = pipelineConfig.getPipeline();
        // Only these two pipeline classes expand the loaded bills, and each assumes its config is
        // a PushPipelineConfig; any other config type would fail the cast.
        if (ListenerPushPipeline.class.getName().equals(className)) {
            PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
            bizObjects = pushPipelineConfig.getBotpConfig().getSourceBizObjectConfig().expand(bizObjects);
        } else if (RelationPushPipeline.class.getName().equals(className)) {
            PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
            bizObjects = pushPipelineConfig.getRelationObjectConfig().getRelationBizObjectConfig().expand(bizObjects);
        }
        //对象过滤
        bizObjects = BillFilter.filter(bizObjects, listenerConfig.getFilterExpression());
        // When the filter leaves nothing, the confirm returns null and no "union_push_record_map"
        // is produced.
        if (CollectionUtils.isEmpty(bizObjects)) {
            log.info("监听对象过滤为空,流水线编号:{},名称:{}", pipelineConfig.getPipeNumber(), pipelineConfig.getPipeName());
            return null;
        }
        //单据Id与分录Id的对应关系
        Map<Long, Collection<Long>> billIdMap = new HashMap<>();
        for (IntegrationObject bizObject : bizObjects) {
            Long billId = (Long) bizObject.getBillPkValue();
            Set<Long> entryIds = (Set<Long>) billIdMap.get(billId);
            if (null == entryIds) {
                entryIds = new HashSet<>(2);
                billIdMap.put(billId, entryIds);
            }
            entryIds.add((Long) bizObject.getEntryPkValue());
        }

        //源单据编码
        String entityType = pushParam.getEntityNumber();
        //历史以及本次下推生成的下游数据
        List<UnionPushRecordObject> allUnionPushRecords = new ArrayList<>(2);
        //历史下推记录
        List<UnionPushRecordObject> historyUnionPushRecords = UnionPushRecordService.loadUnionPushRecord(pipelineConfig, entityType, bizObjects);
        allUnionPushRecords.addAll(historyUnionPushRecords);
        //只有下推关系、表单关系才需要走下推存根表进行过滤，直接生成不需要
        bizObjects = filterByHistory(pipelineConfig, entityType, bizObjects);

        // 流水线，生成目标单据实体对象
        if (CollectionUtils.isNotEmpty(bizObjects)) {
            // The adaptor receives every original bill id, even when filtering has removed some of
            // those bills' entries.
            PipelineAdaptor pipelineAdaptor = new PipelineAdaptor(listenerConfig, bizNo, pushParam.getBillIds());
            TargetBillOperator targetBillOperator = pipelineAdaptor.work(pipelineConfig, bizObjects);
            // A null operator or an empty target list skips the save, but the response still
            // returns the history records.
            if (null != targetBillOperator && CollectionUtils.isNotEmpty(targetBillOperator.getTargetBillList())) {
                // BOTP下推和目标单据操作，目标单据赋值保存等都在下面的具体方法中
                BillOperator.operate(bizNo, listenerConfig, pipelineConfig, targetBillOperator);
                //本次下推生成的关系记录
                List<UnionPushRecordObject> newUnionPushRecords = targetBillOperator.getUnionPushRecordList();
                if (CollectionUtils.isNotEmpty(newUnionPushRecords)) {
                    allUnionPushRecords.addAll(newUnionPushRecords);
                }
            }
        }

        CommonDtxResponse commonDtxResponse = new CommonDtxResponse();
        // The value is a list holding history records followed by those created in this run.
        commonDtxResponse.put("union_push_record_map", allUnionPushRecords);
        return commonDtxResponse;
    }

    /**
     * @Description 根据历史下推记录过滤已全量下推的对象，处理重复下推
     */
    private List<IntegrationObject> filterByHistory(PipelineConfig pipelineConfig, String entityType, List<IntegrationObject> bizObjects) {
        String className = pipelineConfig.getPipeline();
        String[] pushPipelineList = new String[]{ListenerPushPipeline.class.getName(), RelationPushPipeline.class.getName()};
        // Only the two push pipelines keep push records, so any other pipeline class passes
        // through unfiltered.
        if (!ArrayUtils.contains(pushPipelineList, className)) {
            return bizObjects;
        }
        // Remaining quantity is keyed by entry id. An entry with no record is kept; one whose
        // remainder is zero or negative is dropped. For example, a remainder of 5 keeps the entry
        // and 0 removes it.
        Map<Long, BigDecimal> remainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig, entityType, bizObjects, false);
        return bizObjects.stream().filter(item -> {
            // The entry's primary key is looked up directly, so it must match the key type used by
            // the returned map.
            BigDecimal remainQty = remainQtyMap.get(item.getEntryPkValue());
            //大于0表示未全量下推
            return null == remainQty || remainQty.compareTo(BigDecimal.ZERO) > 0;
        }).collect(Collectors.toList());
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object prevObj) {
        PushParam pushParam = (PushParam) param;
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(pushParam.getBizNo());
        idempotentKey.setBillIds(pushParam.getBillIds());
        idempotentKey.setEntityNumber(pushParam.getEntityNumber());
        idempotentKey.setOpKey(pushParam.getOpKey());
        idempotentKey.setListenerNumber(pushParam.getListenerConfig().getNumber());
        idempotentKey.setActionNumber(pushParam.getPipelineConfig().getPipeNumber());
        idempotentKey.setTag(getClass().getName());

        return IdempotentPropertiesUtils.generate(getClass().getName(), idempotentKey);
    }

    /**
     * This travels Base64-serialized under the "config" key of a CommonParam, so every field must
     * stay serializable by SerializationUtils.
     */
    public static class PushParam extends CommonParam {

        /**
         * 业务编号
         */
        private String bizNo;

        /**
         * 单据实体编码
         */
        private String entityNumber;

        /**
         * 单据集合
         */
        private List<Long> billIds;

        /**
         * 操作编码
         */
        private String opKey;

        /**
         * 监听器配置
         */
        private ListenerConfig listenerConfig;

        /**
         * 流水线配置
         */
        private PipelineConfig pipelineConfig;

        /**
         * 用户
         */
        private Long userId;
        /**
         * 日志记录Ids
         */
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
