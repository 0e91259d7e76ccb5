/*
 * Runs a listener-triggered push as a single enum instance. Source objects are filtered by the
 * BOTP source condition and converted into target objects by BotpBillGenerator, then grouped by
 * the matcher key. Each group is matched to relation objects, which are then filtered. The group's
 * own BOTP targets are picked out and split against the relation rows using the remaining
 * quantities already pushed. The split results are then assigned, turned into bills, serial number
 * data and push records, and packed into a TargetBillOperator along with the configured
 * operations.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.helper.SnHelper;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.CarrySnInfo;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ConvertResult;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.generate.BotpBillGenerator;
import kd.mpscmm.msisv.isomorphism.core.engine.group.BillGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.match.BillMatcher;
import kd.mpscmm.msisv.isomorphism.core.engine.queue.SplitQueue;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;

public enum ListenerPushPipeline implements AbstractPipeline {

    /**
     * The single enum constant makes the pipeline a stateless singleton.
     */
    INSTANCE;

    private final static Log log = LogFactory.getLog(ListenerPushPipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig,
                                   List<IntegrationObject> filterDataEntities) {
        log.info("开始执行监听下推");

        // The config is cast without a check, so a pipeline config that is not a
        // PushPipelineConfig throws ClassCastException.
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        BotpConfig botpConfig = pushPipelineConfig.getBotpConfig();
        RelationObjectConfig relationObjectConfig = pushPipelineConfig.getRelationObjectConfig();

        // The entity type is read from the first object, so the input list must be non-empty and
        // hold one bill type.
        String entityType = filterDataEntities.get(0).getBillNumber();

        // Remaining pushed quantities are queried once for all inputs up front and shared by every
        // group's split below.
        Map<Long, BigDecimal> relRemainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig,
                entityType, filterDataEntities, true);

        MatcherConfig matcherConfig = new MatcherConfig(botpConfig.getSourceBizObjectConfig(),
                relationObjectConfig.getRelationBizObjectConfig(), relationObjectConfig.getMatcherPropConfigList(), relationObjectConfig.getMatchMethod());
        // botp来源过滤

        List<IntegrationObject> srcObjects = BillFilter.filter(filterDataEntities,
                botpConfig.getSourceFilterCondition());
        // If no source survives the filter, the run ends quietly with null rather than an
        // exception.
        if (CollectionUtils.isEmpty(srcObjects)) {
            log.info("botp来源对象为空:{}", MonitorLogUtils.getBillNoList(filterDataEntities));
            return null;
        }

        // botp转换
        ConvertResult convertResult = BotpBillGenerator.generateBill(pushPipelineConfig.getBotpConfig(), srcObjects);
        List<IntegrationObject> targetObjects = convertResult.getIntegrationObjects();
        // An empty conversion result is treated as an error and aborts the whole run.
        if (CollectionUtils.isEmpty(targetObjects)) {
            log.info("botp目标对象为空,来源单据:{}", MonitorLogUtils.getBillNoList(srcObjects));
            throw new KDBizException(MonitorResultLogConst.getBotpTargetEmptyMsg());
        }
        // 把单据按照关联键分组
        List<IntegrationGroup> sourceGroupList = BillGroup.groupBy(matcherConfig, srcObjects);

        // 遍历分组，匹配关联对象、目标对象，把同物料的关联对象、目标对象拆行
        List<SplitResultObject> splitResultObjectList = new ArrayList<>(CollectionUtils.size(sourceGroupList));
        for (IntegrationGroup integrationGroup : sourceGroupList) {
            // 匹配关联对象
            List<IntegrationObject> relObjects = BillMatcher.match(matcherConfig, integrationGroup.getGroupKey(), integrationGroup.getGroupValues());
            if (CollectionUtils.isEmpty(relObjects)) {
                log.info("关联对象匹配为空:{}", MonitorLogUtils.getBillNoList(integrationGroup.getGroupValues()));
                throw new KDBizException(MonitorResultLogConst.getSrcMatchRelEmptyMsg());
            }
            // 过滤关联侧
            List<IntegrationObject> filterRelObjects = BillFilter.filter(relObjects, relationObjectConfig.getRelationBillFilterExpression());
            // 过滤后关联对象为空，不生成目标单及不需要记录匹配关系
            if (CollectionUtils.isEmpty(filterRelObjects)) {
                log.info("关联对象过滤为空:{}", MonitorLogUtils.getBillNoList(relObjects));
                continue;
            }
            // 匹配织入botp目标对象
            List<IntegrationObject> matchTargetObjects = BillMatcher.matchWithBotp(integrationGroup.getGroupValues(), targetObjects);
            if (CollectionUtils.isEmpty(matchTargetObjects)) {
                log.info("匹配目标对象为空:{}", MonitorLogUtils.getBillNoList(integrationGroup.getGroupValues()));
                continue;
            }
            // Splitting pairs relation and target rows; the resulting lists are indexed together
            // by assignProps and buildUnionPushRecords.
            SplitResultObject splitResultObject = SplitQueue.split(relationObjectConfig, filterRelObjects, matchTargetObjects, false, relRemainQtyMap);
            splitResultObjectList.add(splitResultObject);
        }
        // 字段赋值
        List<DynamicObject> dynamicObjectList = this.assignAllTargetProps(splitResultObjectList,
                relationObjectConfig.getMasterQtyPropConfig(),
                relationObjectConfig.getBillAssignConfigList());

        log.info("监听下推完成");

        // 构建目标单序列号信息
        Map<Long, List<CarrySnInfo>> snInfoMap = SnHelper.buildSnInfo(splitResultObjectList, relationObjectConfig);

        // 生成日志记录数据
        List<UnionPushRecordObject> unionPushRecordObjectList = buildUnionPushRecords(
                botpConfig.getSourceBizObjectConfig().getBillNumber(), splitResultObjectList);

        // The result carries the bills together with the attachments, serial numbers, push records
        // and operation list that BillOperator.operate reads.
        return new TargetBillOperator()
                .setTargetBillList(dynamicObjectList)
                .setSnInfoMap(snInfoMap)
                .setAttachmentInfoMap(convertResult.getAttachmentInfoMap())
                .setUnionPushRecordList(unionPushRecordObjectList)
                .setOperationConfigList(pushPipelineConfig.getOperationConfigList());

    }

    /**
     * 构造下推记录日志
     *
     * @param srcBillEntity        来源单据实体
     * @param splitResultObjectList splitResultObjectList
     * @return List<UnionPushRecordObject>
     */
    private static List<UnionPushRecordObject> buildUnionPushRecords(String srcBillEntity,
                                                                       List<SplitResultObject> splitResultObjectList) {
        List<UnionPushRecordObject> unionPushRecordObjectList = new ArrayList<>(splitResultObjectList.size());
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
            List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();
            int targetSize = CollectionUtils.size(targetObjectList);
            // Each target row is paired with the relation row at the same index, giving one record
            // per target row.
            for (int idx = 0; idx < targetSize; idx++) {
                IntegrationObject relationObj = relationObjectList.get(idx);
                IntegrationObject targetObj = targetObjectList.get(idx);

                UnionPushRecordObject unionPushRecordObject = new UnionPushRecordObject();
                // The source link is derived from the target object using the source bill entity,
                // not from the relation row.
                unionPushRecordObject.setSrcObj(BillMatcher.getSrcLink(srcBillEntity, targetObj));
                unionPushRecordObject.setRelObj(new UnionPushRecordObject.UnionPushEntity(relationObj));
                unionPushRecordObject.setTgtObj(new UnionPushRecordObject.UnionPushEntity(targetObj));
                unionPushRecordObjectList.add(unionPushRecordObject);
            }
        }
        return unionPushRecordObjectList;
    }

}
