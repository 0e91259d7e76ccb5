/*
 * Runs one configured operation on a target bill as an idempotent distributed-transaction step.
 * getIdempotentProperties builds the idempotent key from the business number, target entity,
 * listener and pipeline config, action operation and target id. It stores that key's record on the
 * target entity's database route. execute wraps the base-class execution in a new transaction.
 * doExecute runs the operation outside any transaction, on a deserialized bill snapshot or on the
 * bill id, and turns every failure into an exception.
 */
package kd.mpscmm.msisv.isomorphism.mservice;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.IdempotentPropertiesUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class OperatorIdempotentService extends BaseECService implements IdempotentService {
    private final static Log log = LogFactory.getLog(OperatorIdempotentService.class);

    /**
     * Static and shared by every instance and call, so changing its variables changes the options
     * for all operations this service runs.
     */
    private static OperateOption operateOption = OperateOption.create();

    static {
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("WF", String.valueOf(false));
    }

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {

        // requiresNew gives the step its own transaction, apart from the caller's; the handle
        // closes on both normal return and exception.
        try (TXHandle h = TX.requiresNew()) {
            return super.execute(param, lastReturn);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {

        // The param must be a TargetOperatorParam, or this cast throws ClassCastException;
        // listenerConfig and pipelineConfig must be non-null for the calls below.
        TargetOperatorParam targetOperatorParam = (TargetOperatorParam) param;

        // 配置规则信息
        ListenerConfig listenerConfig = targetOperatorParam.getListenerConfig();
        PipelineConfig pipelineConfig = targetOperatorParam.getPipelineConfig();

        // 业务幂等Key
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(targetOperatorParam.getBizNo());
        idempotentKey.setEntityNumber(targetOperatorParam.getTargetEntityNumber());
        idempotentKey.setOpKey(listenerConfig.getOperateKey());

        idempotentKey.setListenerNumber(listenerConfig.getNumber());
        idempotentKey.setActionNumber(pipelineConfig.getPipeNumber());
        idempotentKey.setActionOperate(targetOperatorParam.getActionOp());

        // Adding the target id makes two runs of the same action on different bills count as
        // different keys.
        idempotentKey.setTargetFid(targetOperatorParam.getTargetFid());

        // The key is generated under this class's name, so other services that use the same key
        // fields do not share records with this one.
        IdempotentProperties idempotentProperties = IdempotentPropertiesUtils.generate(this.getClass().getName(), idempotentKey);

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(targetOperatorParam.getTargetEntityNumber());

        // The route comes from the target entity's metadata, so the idempotent record is kept on
        // the same database route as the target bill.
        idempotentProperties.setDbRoute(DBRoute.of(mainEntityType.getDBRouteKey()));

        return idempotentProperties;
    }

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {

        TargetOperatorParam targetOperatorParam = (TargetOperatorParam) param;

        OperationResult operationResult = null;
        // notSupported runs the operation outside the surrounding transaction, so the bill
        // operation is not part of the new transaction opened in execute.
        try (TXHandle txHandle = TX.notSupported()) {
            String billJson = targetOperatorParam.getTargetBillJson();
            // A non-blank billJson holds a Base64-serialized DynamicObject and is operated on
            // directly; when it is null or blank, the bill is addressed only by targetFid.
            if (StringUtils.isNotBlank(billJson)) {
                DynamicObject targetBill = (DynamicObject) SerializationUtils.deSerializeFromBase64(billJson);
                operationResult = OperationServiceHelper.executeOperate(targetOperatorParam.getActionOp(),
                        targetOperatorParam.getTargetEntityNumber(), new DynamicObject[]{targetBill}, operateOption);
            } else {
                operationResult = OperationServiceHelper.executeOperate(targetOperatorParam.getActionOp(),
                        targetOperatorParam.getTargetEntityNumber(), new Object[]{targetOperatorParam.getTargetFid()}, operateOption);
            }
        } catch (KDException e) {
            // KDException is rethrown unchanged to keep its own message; any other exception is
            // wrapped with the standard target-bill operation error message.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getTargetBillOperatorErrorMsg());
        }
        // A null result counts as success: nothing is thrown and null is returned.
        if (operationResult == null) {
            return null;
        }
        if (!operationResult.isSuccess()) {

            StringBuilder errorMsgBuilder = new StringBuilder();
            // A null message becomes empty text. For example, message "Save failed" plus a
            // non-empty error list gives "Save failed" followed by the list's toString text.
            errorMsgBuilder.append(ObjectUtils.defaultIfNull(operationResult.getMessage(), ""));
            if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                errorMsgBuilder.append(operationResult.getAllErrorOrValidateInfo().toString());
            }
            throw new KDBizException(errorMsgBuilder.toString());
        }
        return null;
    }

    /**
     * Carries the inputs for one target-bill operation; each setter returns this so calls can be
     * chained.
     */
    public static class TargetOperatorParam extends CommonParam {
        private String bizNo;
        private ListenerConfig listenerConfig;
        private PipelineConfig pipelineConfig;

        private String actionOp;
        /**
         * Base64 form of a serialized bill; when set, doExecute uses it instead of targetFid.
         */
        private String targetBillJson;
        private String targetEntityNumber;
        /**
         * Used to run the operation when targetBillJson is blank, and is always part of the
         * idempotent key.
         */
        private Long targetFid;

        public String getBizNo() {
            return bizNo;
        }

        public TargetOperatorParam setBizNo(String bizNo) {
            this.bizNo = bizNo;
            return this;
        }

        public String getTargetEntityNumber() {
            return targetEntityNumber;
        }

        public TargetOperatorParam setTargetEntityNumber(String targetEntityNumber) {
            this.targetEntityNumber = targetEntityNumber;
            return this;
        }

        public ListenerConfig getListenerConfig() {
            return listenerConfig;
        }

        public TargetOperatorParam setListenerConfig(ListenerConfig listenerConfig) {
            this.listenerConfig = listenerConfig;
            return this;
        }

        public PipelineConfig getPipelineConfig() {
            return pipelineConfig;
        }

        public TargetOperatorParam setPipelineConfig(PipelineConfig pipelineConfig) {
            this.pipelineConfig = pipelineConfig;
            return this;
        }

        public String getActionOp() {
            return actionOp;
        }

        public TargetOperatorParam setActionOp(String actionOp) {
            this.actionOp = actionOp;
            return this;
        }

        public Long getTargetFid() {
            return targetFid;
        }

        public TargetOperatorParam setTargetFid(Long targetFid) {
            this.targetFid = targetFid;
            return this;
        }

        public String getTargetBillJson() {
            return targetBillJson;
        }

        public TargetOperatorParam setTargetBillJson(String targetBillJson) {
            this.targetBillJson = targetBillJson;
            return this;
        }
    }
}
