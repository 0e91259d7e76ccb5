/*
 * Runs a relation update: incoming objects are expanded through the relation object config,
 * filtered, and grouped by match keys. Each group is matched against target bills, the matches are
 * filtered again, and SplitQueue splits the group's values over them. The split results are passed
 * to assignAllTargetProps, and the resulting bills are returned together with the configured
 * operations. If any group matches no target, or all its matches are filtered out, the whole run
 * stops with a KDBizException. convert2DynamicObject turns processed objects back into whole bills
 * by putting the changed entries back into each bill's entry collection.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationUpdatePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.group.BillGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.match.BillMatcher;
import kd.mpscmm.msisv.isomorphism.core.engine.queue.SplitQueue;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 关联更新
 *
 */
public enum RelationUpdatePipeline implements AbstractPipeline {

    /**
     * Single shared instance; the enum holds no per-call state, so callers reuse INSTANCE.
     */
    INSTANCE;

    private static final Log log = LogFactory.getLog(RelationUpdatePipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行关联更新");
        // The cast assumes the caller passes a RelationUpdatePipelineConfig; any other
        // PipelineConfig fails here with ClassCastException.
        RelationUpdatePipelineConfig relationUpdatePipelineConfig = (RelationUpdatePipelineConfig) pipelineConfig;
        RelationObjectConfig relationObjectConfig = relationUpdatePipelineConfig.getRelationObjectConfig();

        // The input list is replaced by its expanded form, so every later step works on the
        // expanded objects.
        filterDataEntities = relationObjectConfig.getRelationBizObjectConfig().expand(filterDataEntities);
        //根据关联配置匹配目标单据
        MatcherConfig matcherConfig = new MatcherConfig(relationObjectConfig.getRelationBizObjectConfig(),
                relationUpdatePipelineConfig.getTargetBizObjectConfig(),
                relationObjectConfig.getMatcherPropConfigList(),
                "A");

        // Only relation objects that pass the relation filter expression are grouped; the match
        // keys come from the matcher config built above.
        List<IntegrationObject> relObjects = BillFilter.filter(filterDataEntities, relationObjectConfig.getRelationBillFilterExpression());
        List<IntegrationGroup> relGroupList = BillGroup.groupBy(matcherConfig, relObjects);

        // Sized to the group count because each group yields exactly one split result.
        List<SplitResultObject> splitResultObjectList = new ArrayList<>(CollectionUtils.size(relGroupList));
        for(IntegrationGroup relGroup : relGroupList){
            List<IntegrationObject> matchTargetObjects = BillMatcher.match(matcherConfig, relGroup.getGroupKey(),
                    relGroup.getGroupValues());

            // One unmatched group aborts the whole run, so no partial result is returned; the bill
            // numbers are logged first to help trace it.
            if (CollectionUtils.isEmpty(matchTargetObjects)) {
                log.info("目标对象匹配失败:{}", MonitorLogUtils.getBillNoList(relGroup.getGroupValues()));
                throw new KDBizException(MonitorResultLogConst.getRelMatchTargetEmptyMsg());
            }
            //对匹配出来的匹配对象进行过滤
            List<IntegrationObject> filterTargetObjects = BillFilter.filter(matchTargetObjects, relationUpdatePipelineConfig.getTargetBillFilterExpression());
            //如果可用匹配对象是空，则报错
            if (CollectionUtils.isEmpty(filterTargetObjects)) {
                log.info("目标对象过滤为空:{}", MonitorLogUtils.getBillNoList(matchTargetObjects));
                throw new KDBizException(MonitorResultLogConst.getFilterTargetEmptyMsg());
            }
            // Splits only this group's relation objects over its own filtered targets, so groups
            // never share target quantities.
            SplitResultObject splitResultObject =
                    SplitQueue.split(relationObjectConfig, relGroup.getGroupValues(),
                            filterTargetObjects,true);
            splitResultObjectList.add(splitResultObject);
        }

        // Target props are assigned once, over the split results of all groups, using the master
        // quantity and bill assignment configs.
        List<DynamicObject> dynamicObjectList = assignAllTargetProps(splitResultObjectList, relationObjectConfig.getMasterQtyPropConfig(),
                relationObjectConfig.getBillAssignConfigList());
        log.info("关联更新完成");
        return new TargetBillOperator().setTargetBillList(dynamicObjectList)
                .setOperationConfigList(relationUpdatePipelineConfig.getOperationConfigList());
    }

    @Override
    public List<DynamicObject> convert2DynamicObject(List<IntegrationObject> integrationObjectList) {
        // Empty or null input gives an empty list, so get(0) below is never reached on an empty
        // list.
        if (CollectionUtils.isEmpty(integrationObjectList)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection billCollection = new DynamicObjectCollection();
        IntegrationObject integrationObject = integrationObjectList.get(0);
        // The first object decides the mode for the whole list: entry-level objects are merged
        // back into their bills, and header-level ones are added directly.
        if (integrationObject.hasEntry()) {
            // Groups the entry-level objects by bill primary key so that each bill is rebuilt only
            // once.
            Map<Object, List<IntegrationObject>> dynamicObjectListMap =
                    integrationObjectList.stream().collect(Collectors.groupingBy(IntegrationObject::getBillPkValue, Collectors.toList()));
            for (List<IntegrationObject> groupList : dynamicObjectListMap.values()) {
                DynamicObject billObject = groupList.get(0).getBillObject();
                String entryNumber = integrationObjectList.get(0).getEntryNumber();
                Set<Object> entryIdSet = groupList.stream().map(IntegrationObject::getEntryPkValue).collect(Collectors.toSet());
                DynamicObjectCollection newCollection = new DynamicObjectCollection();

                // Keeps the bill's entries whose key is not in this group, then appends the
                // group's entry objects. For a bill with entries e1, e2, e3 where e2 was
                // processed, the result is e1, e3, e2, so the replaced entries move to the end.
                DynamicObjectCollection entryCollection = billObject.getDynamicObjectCollection(entryNumber);
                for (DynamicObject entry : entryCollection) {
                    if (!entryIdSet.contains(entry.getPkValue())) {
                        newCollection.add(entry);
                    }
                }
                for (IntegrationObject object : groupList) {
                    newCollection.add(object.getEntryObject());
                }
                billObject.set(entryNumber, newCollection);
                billCollection.add(billObject);
            }
        } else {
            for (IntegrationObject object : integrationObjectList) {
                billCollection.add(object.getEntryObject());
            }
        }
        return billCollection;
    }
}
