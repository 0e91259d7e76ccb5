/*
 * Pushes target bills starting from relation objects: each relation object is traced back to
 * source objects, the sources are converted into targets through BOTP, and the targets are split
 * against the relation objects of their group before being turned into bills. work groups relation
 * objects by the reversed matcher config and matches sources for each group. It then filters the
 * sources and generates targets, and for each group it filters relation objects, picks that
 * group's targets and splits them using already-pushed remaining quantities. The split results
 * also feed the SN info and the union push records that link source, relation and target.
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
import org.apache.commons.lang3.ObjectUtils;

/**
 * 关联下推
 *
 */
public enum RelationPushPipeline implements AbstractPipeline {

    /**
     * Single shared instance; the enum keeps no per-call state.
     */
    INSTANCE;

    private static final Log log = LogFactory.getLog(RelationPushPipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行关联下推");
        // The config must be a PushPipelineConfig, or the cast fails.
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        BotpConfig botpConfig = pushPipelineConfig.getBotpConfig();
        RelationObjectConfig relationObjectConfig = pushPipelineConfig.getRelationObjectConfig();

        //查询关联对象已下推的剩余数量
        String entityType = filterDataEntities.get(0).getBillNumber();
        // Only the first object's bill number is used, so the list must be non-empty. The returned
        // map, keyed by Long, is handed to every split later, so quantities already pushed count
        // against what is split now.
        Map<Long, BigDecimal> relRemainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig, entityType, filterDataEntities, true);

        //根据配置匹配来源对象
        MatcherConfig matcherConfig = new MatcherConfig(botpConfig.getSourceBizObjectConfig(),
                relationObjectConfig.getRelationBizObjectConfig(),
                relationObjectConfig.getMatcherPropConfigList(),
                relationObjectConfig.getMatchMethod());
        // 逆向匹配 获得botp源单数据
        MatcherConfig revertMatchConfig = matcherConfig.revert();
        List<IntegrationObject> relObjects = filterDataEntities;
        List<IntegrationObject> botpSrcObjects = new ArrayList<>(filterDataEntities.size());
        // Each group's key is passed to BillMatcher.match to find that group's own source objects
        // among the candidates.
        List<IntegrationGroup> relGroupList = BillGroup.groupBy(revertMatchConfig, relObjects);
        for(IntegrationGroup relGroup : relGroupList){
            Map<String, Object> groupKey = relGroup.getGroupKey();
            List<IntegrationObject> srcObjects = BillMatcher.match(revertMatchConfig, groupKey,
                    relGroup.getGroupValues());
            // A group with no matching source aborts the whole push with an error instead of
            // skipping that group.
            if (CollectionUtils.isEmpty(srcObjects)) {
                log.info("来源对象匹配为空:{}", MonitorLogUtils.getBillNoList(relGroup.getGroupValues()));
                throw new KDBizException(MonitorResultLogConst.getRelMatchSrcEmptyMsg());
            }
            // Matched sources stay on the group for the second loop and are also pooled, so
            // filtering and BOTP conversion run once for all groups.
            relGroup.setMatchObjects(srcObjects);
            botpSrcObjects.addAll(srcObjects);
        }
        //过滤来源对象
        List<IntegrationObject> filterSrcObjects = BillFilter.filter(botpSrcObjects, botpConfig.getSourceFilterCondition());
        // Unlike an empty match, sources that all fail the filter end the push quietly with null.
        if (CollectionUtils.isEmpty(filterSrcObjects)) {
            log.info("来源对象过滤为空:{}", MonitorLogUtils.getBillNoList(botpSrcObjects));
            return null;
        }

        //通过botp生成目标单
        ConvertResult convertResult =
            BotpBillGenerator.generateBill(pushPipelineConfig.getBotpConfig(), filterSrcObjects);
        List<IntegrationObject> targetObjects = convertResult.getIntegrationObjects();
        // A conversion that produces no targets is treated as an error, not as nothing to push.
        if (CollectionUtils.isEmpty(targetObjects)) {
            log.info("botp目标对象为空:{}", MonitorLogUtils.getBillNoList(filterSrcObjects));
            throw new KDBizException(MonitorResultLogConst.getBotpTargetEmptyMsg());
        }

        //匹配botp目标单，将botp目标单插入至关联单据匹配成功组
        List<SplitResultObject> splitResultObjectList = new ArrayList<>(CollectionUtils.size(relGroupList));
        // Targets were generated for all groups together, so each group gets back its own through
        // matchWithBotp against its matched sources. Groups whose relation objects are all
        // filtered out, or that get no targets, are skipped without error.
        for(IntegrationGroup relGroup : relGroupList){
            List<IntegrationObject> srcObjects = relGroup.getMatchObjects();
            if (ObjectUtils.isEmpty(srcObjects)) {
                continue;
            }

            //过滤关联单据
            List<IntegrationObject> filterRelObjects = BillFilter.filter(
                    relGroup.getGroupValues(), relationObjectConfig.getRelationBillFilterExpression());
            if (CollectionUtils.isEmpty(filterRelObjects)) {
                log.info("关联对象过滤为空:{}", MonitorLogUtils.getBillNoList(relGroup.getGroupValues()));
                continue;
            }

            //匹配botp目标对象
            List<IntegrationObject> groupTargetObjects = BillMatcher.matchWithBotp(srcObjects, targetObjects);
            if (ObjectUtils.isEmpty(groupTargetObjects)) {
                continue;
            }
            //拆分
            SplitResultObject splitResultObject = SplitQueue.split(relationObjectConfig, filterRelObjects, groupTargetObjects, false, relRemainQtyMap);
            splitResultObjectList.add(splitResultObject);
        }

        //将匹配成功的拆分结果生成为目标对象值
        List<DynamicObject>  dynamicObjectList = assignAllTargetProps(splitResultObjectList, relationObjectConfig.getMasterQtyPropConfig(),
                relationObjectConfig.getBillAssignConfigList());
        log.info("关联下推完成");
        //构建SN信息集
        Map<Long, List<CarrySnInfo>> snInfoMap = SnHelper.buildSnInfo(splitResultObjectList, relationObjectConfig);
        //构建关联下推记录
        List<UnionPushRecordObject> unionPushRecordObjectList = buildUnionPushRecords(botpConfig.getSourceBizObjectConfig().getBillNumber(), splitResultObjectList);
        // Attachment info is taken directly from the BOTP conversion, and the operation configs
        // come from the push config.
        return new TargetBillOperator().setTargetBillList(dynamicObjectList)
                .setSnInfoMap(snInfoMap)
                .setAttachmentInfoMap(convertResult.getAttachmentInfoMap())
                .setUnionPushRecordList(unionPushRecordObjectList)
                .setOperationConfigList(pushPipelineConfig.getOperationConfigList());
    }

    /**
     * 构建关联下推记录
     * @param srcBillEntity 源单实体编码
     * @param splitResultObjectList 拆分结果集合
     * @return 关联下推记录
     */
    private static List<UnionPushRecordObject> buildUnionPushRecords(String srcBillEntity, List<SplitResultObject> splitResultObjectList){
        // Relation and target objects are paired by index within each split result, so the
        // relation list needs at least as many entries as the target list. For example, targets
        // [t0, t1] with relations [r0, r1] give two records, (r0, t0) and (r1, t1), and each gets
        // a source link found from its target and the source bill number. A null target list
        // counts as size 0 and adds nothing.
        List<UnionPushRecordObject> unionPushRecordObjectList = new ArrayList<>(splitResultObjectList.size());
        for(SplitResultObject splitResultObject : splitResultObjectList){
            List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
            List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();
            int targetSize = CollectionUtils.size(targetObjectList);
            for(int idx = 0; idx < targetSize; idx++){
                IntegrationObject relationObj = relationObjectList.get(idx);
                IntegrationObject targetObj = targetObjectList.get(idx);

                UnionPushRecordObject unionPushRecordObject = new UnionPushRecordObject();
                unionPushRecordObject.setSrcObj(BillMatcher.getSrcLink(srcBillEntity, targetObj));
                unionPushRecordObject.setRelObj(new UnionPushRecordObject.UnionPushEntity(relationObj));
                unionPushRecordObject.setTgtObj(new UnionPushRecordObject.UnionPushEntity(targetObj));
                unionPushRecordObjectList.add(unionPushRecordObject);
            }
        }

        return unionPushRecordObjectList;
    }
}
