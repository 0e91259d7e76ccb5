/*
 * Runs one configured pipeline as an idempotent distributed-transaction service call and returns
 * its TargetBillOperator to callers that see it only as another AbstractPipeline. work packs the
 * constructor's bizNo, the config and the objects into a PipelineParam and calls execute, which
 * opens a new transaction around the base class call. doExecute then picks the real pipeline by
 * class name, runs it and stores its result as a Base64 string under "result", which work decodes.
 * The idempotent key mixes the constructor's listener config and bill ids with the param's bizNo
 * and pipe number.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.IdempotentPropertiesUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;

/**
 * 以幂等服务的方式执行管道，结果序列化后放入响应中
 */
public class PipelineAdaptor extends BaseECService implements IdempotentService, AbstractPipeline {

    private static final Log log = LogFactory.getLog(PipelineAdaptor.class);

    /**
     * Response key written by doExecute with the serialized result and read back by work.
     */
    private static final String PIPELINE_RESULT = "result";
    /**
     * Set once by the constructor: listenerConfig and billIds feed the idempotent key, and bizNo
     * is copied into each PipelineParam that work builds.
     */
    private ListenerConfig listenerConfig;
    private String bizNo;
    private List<Long> billIds;
    public PipelineAdaptor(ListenerConfig listenerConfig, String bizNo, List<Long> billIds) {
        this.listenerConfig = listenerConfig;
        this.bizNo = bizNo;
        this.billIds = billIds;
    }

    /**
     * 在新事务中执行
     * @param param 管道参数
     * @param lastReturn 上一次调用的返回值
     * @return 执行结果
     */
    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        // TX.requiresNew starts a separate transaction for this call, and try-with-resources
        // closes the handle whether super.execute returns or throws.
        try (TXHandle h = TX.requiresNew()) {
            return super.execute(param, lastReturn);
        }
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        // param must be a PipelineParam as built by work, or the cast fails. Bill number, bill
        // ids, operate key, listener number, pipe number, bizNo and this class name all go into
        // the key.
        PipelineParam pipelineParam = (PipelineParam) param;
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(pipelineParam.getBizNo());
        idempotentKey.setEntityNumber(listenerConfig.getListenerBizObjectConfig().getBillNumber());
        idempotentKey.setBillIds(billIds);
        idempotentKey.setOpKey(listenerConfig.getOperateKey());
        idempotentKey.setListenerNumber(listenerConfig.getNumber());
        idempotentKey.setActionNumber(pipelineParam.getPipelineConfig().getPipeNumber());
        idempotentKey.setTag(getClass().getName());
        IdempotentProperties idempotentProperties = IdempotentPropertiesUtils.generate(getClass().getName(), idempotentKey);
        idempotentProperties.setConcurrentPolicy(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
        return idempotentProperties;
    }

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        PipelineParam pipelineParam = (PipelineParam) param;
        PipelineConfig pipelineConfig = pipelineParam.getPipelineConfig();
        // The pipeline is chosen by the config's class name, and its result is serialized so it
        // can travel in the response map.
        TargetBillOperator targetBillOperator = findPipeline(pipelineConfig.getPipeline())
            .work(pipelineConfig, pipelineParam.getBizObjects());
        CommonDtxResponse commonDtxResponse = new CommonDtxResponse();
        commonDtxResponse.put(PIPELINE_RESULT, SerializationUtils.serializeToBase64(targetBillOperator));
        return commonDtxResponse;
    }

    /**
     * Names are compared as fully qualified class names, with equals called on the constant, so a
     * null or unknown name does not throw and falls through to ServiceInvokePipeline.
     */
    private AbstractPipeline findPipeline(String className) {
        // 简单下推
        if (SimplePushPipeline.class.getName().equals(className)) {
            return SimplePushPipeline.INSTANCE;
        }
        // 监听下推
        if (ListenerPushPipeline.class.getName().equals(className)) {
            return ListenerPushPipeline.INSTANCE;
        }
        // 关联下推
        if (RelationPushPipeline.class.getName().equals(className)) {
            return RelationPushPipeline.INSTANCE;
        }
        // 关联更新
        if (RelationUpdatePipeline.class.getName().equals(className)) {
            return RelationUpdatePipeline.INSTANCE;
        }
        return ServiceInvokePipeline.INSTANCE;
    }

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        PipelineParam pipelineParam = new PipelineParam();
        pipelineParam.setBizNo(bizNo);
        pipelineParam.setPipelineConfig(pipelineConfig);
        pipelineParam.setBizObjects(filterDataEntities);
        try {
            // lastReturn is null because this is a single call with no earlier step, and a blank
            // result string becomes a null return.
            CommonDtxResponse commonDtxResponse = (CommonDtxResponse) execute(pipelineParam, null);
            String result = commonDtxResponse.getString(PIPELINE_RESULT);
            if (StringUtils.isBlank(result)) {
                return null;
            }
            return (TargetBillOperator) SerializationUtils.deSerializeFromBase64(result);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        }
    }

    /**
     * Carries the arguments from work through execute to getIdempotentProperties and doExecute,
     * and its setters return this so calls can be chained.
     */
    public static class PipelineParam {
        private String bizNo;
        private PipelineConfig pipelineConfig;
        private List<IntegrationObject> bizObjects;

        public String getBizNo() {
            return bizNo;
        }

        public PipelineParam setBizNo(String bizNo) {
            this.bizNo = bizNo;
            return this;
        }

        public PipelineConfig getPipelineConfig() {
            return pipelineConfig;
        }

        public PipelineParam setPipelineConfig(final PipelineConfig pipelineConfig) {
            this.pipelineConfig = pipelineConfig;
            return this;
        }

        public List<IntegrationObject> getBizObjects() {
            return bizObjects;
        }

        public PipelineParam setBizObjects(final List<IntegrationObject> bizObjects) {
            this.bizObjects = bizObjects;
            return this;
        }
    }

}
