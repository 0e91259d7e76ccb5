/*
 * Turns each prepared target bill into a series of configured operations, run one after another
 * through OperatorIdempotentService. For every bill, each operation is first gated by
 * checkHighCondition; the first failing check ends all later operations for that bill. Only the
 * first operation carries the bill serialized to Base64; later ones send only the primary key.
 * Around a "save" operation the method persists carried attachments before execution, then stores
 * push records and serial numbers afterwards. All of this data comes from the TargetBillOperator
 * built by a pipeline.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.operate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.helper.AttachmentHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.SnHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.OperationConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationUpdatePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.CarrySnInfo;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.mservice.OperatorIdempotentService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class BillOperator {
    private static Log log = LogFactory.getLog(BillOperator.class);

    /**
     * Exceptions from the idempotent service or helpers are not caught here, so one failing bill
     * stops the remaining bills in the list.
     */
    public static void operate(String bizNo, ListenerConfig listenerConfig, PipelineConfig pipelineConfig,
                               TargetBillOperator targetBillOperator) throws Exception {

        for (DynamicObject targetBill : targetBillOperator.getTargetBillList()) {
            String targetEntityNumber = targetBill.getDataEntityType().getName();
            List<OperationConfig> operationConfigList = targetBillOperator.getOperationConfigList();

            Map<Long, List<CarrySnInfo>> snInfoMap = targetBillOperator.getSnInfoMap();
            // An index loop rather than for-each is used because the first operation (opIdx 0) is
            // treated differently when building the parameters.
            for (int opIdx = 0; opIdx < operationConfigList.size(); opIdx++) {
                OperationConfig operationConfig = operationConfigList.get(opIdx);
                String targetFilterExp = operationConfig.getConditionExpression();
                MainEntityType mainEntityType = (MainEntityType) targetBill.getDataEntityType();
                // The condition is checked against the bill as it is in memory, using this
                // operation's own expression.
                if (!checkHighCondition(pipelineConfig, mainEntityType, targetBill, targetFilterExp)) {
                    log.info("目标单操作不符合条件[{}]:{},操作:{}", targetEntityNumber, targetBill.getPkValue(),
                            operationConfig.getOperationKey());
                    // break, not continue: if operations are save, submit, audit and submit fails
                    // its condition, audit is skipped too and the loop moves on to the next bill.
                    break;
                }

                // 构造参数
                OperatorIdempotentService.TargetOperatorParam targetOperatorParam
                        = new OperatorIdempotentService.TargetOperatorParam();
                targetOperatorParam.setBizNo(bizNo);
                targetOperatorParam.setListenerConfig(listenerConfig);
                targetOperatorParam.setPipelineConfig(pipelineConfig);
                targetOperatorParam.setActionOp(operationConfigList.get(opIdx).getOperationKey());
                targetOperatorParam.setTargetEntityNumber(targetEntityNumber);
                String billJson = null;
                // Only the first operation ships the full bill: with save, submit, audit, only
                // save gets a non-null bill JSON; submit and audit carry just the target fid.
                if (opIdx == 0) {
                    billJson = SerializationUtils.serializeToBase64(targetBill);
                }
                targetOperatorParam.setTargetBillJson(billJson);
                // The cast requires the bill primary key to be a Long; any other key type throws
                // ClassCastException.
                targetOperatorParam.setTargetFid((Long) targetBill.getPkValue());
                // 附件
                if ("save".equals(operationConfig.getOperationKey())) {
                    Object billId = targetBill.getPkValue();
                    Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap
                            = targetBillOperator.getAttachmentInfoMap();

                    // The attachment map is looked up by the primary key's string form, e.g. pk
                    // 1001L looks up "1001". Bills with no entry get no attachments.
                    Map<String, List<AttachmentItemInfo>> attachmentItemMap
                            = MapUtils.getObject(attachmentInfoMap, billId.toString());
                    if (null != attachmentItemMap) {
                        AttachmentHelper.persistAttachments(mainEntityType, billId, attachmentItemMap);
                    }
                }


                // 幂等处理
                new OperatorIdempotentService().execute(targetOperatorParam, null);

                // This second save check runs after execution, so push records and serial numbers
                // are only stored once the save call has returned without throwing.
                if ("save".equals(operationConfig.getOperationKey())) {
                    // 统计下推数量
                    UnionPushRecordService.saveUnionPushRecord(pipelineConfig,
                            targetBillOperator.getUnionPushRecordList(), (Long) targetBill.getPkValue());
                    // The serial number map is optional; when present it is keyed by the bill's
                    // primary key, so a bill with no entry passes null to saveSn.
                    if (null != snInfoMap) {
                        SnHelper.saveSn(snInfoMap.get(targetBill.getPkValue()));
                    }
                }

            }
        }
    }

    /**
     * 高级过滤条件
     *
     * @param pipelineConfig   管道配置
     * @param mainEntityType   单据实体类型
     * @param targetBill       目标单
     * @param targetFilterExp  目标过滤条件表达式
     */
    private static boolean checkHighCondition(PipelineConfig pipelineConfig, MainEntityType mainEntityType,
                                              DynamicObject targetBill, String targetFilterExp) {
        // The per-row check applies only to relation-update pipelines with a non-blank expression;
        // any other case falls through to the bill-level check below.
        if (pipelineConfig instanceof RelationUpdatePipelineConfig && StringUtils.isNotBlank(targetFilterExp)) {
            RelationUpdatePipelineConfig relationUpdatePipelineConfig = (RelationUpdatePipelineConfig) pipelineConfig;
            List<IntegrationObject> targetObjects = IntegrationObject.create(
                    targetBill, relationUpdatePipelineConfig.getTargetBizObjectConfig().getEntryNumber());
            List<IntegrationObject> filterTargetObjects = BillFilter.filter(
                    targetObjects, targetFilterExp);
            // Every entry row must pass: with 3 rows of which 2 match, 2 != 3 returns false, so
            // the operation and all later ones are skipped for this bill.
            return CollectionUtils.size(filterTargetObjects) == CollectionUtils.size(targetObjects);
        }
        return BillFilter.checkHighCondition(mainEntityType, targetBill, targetFilterExp);
    }

}
