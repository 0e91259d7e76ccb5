/*
 * Shared behaviour for pipelines that turn split results into finished target bills. An
 * implementation supplies work, and can build its bills with assignAllTargetProps. That method
 * runs assignProps over each SplitResultObject, pools the assigned target objects, and hands them
 * to convert2DynamicObject. assignProps pairs target and relation rows by index and runs every
 * configured assigner on each pair. convert2DynamicObject groups the row-level objects back under
 * their bills and rebuilds each bill's entry or sub-entry collections so that they hold only the
 * rows that were produced.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.AbstractPropAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public interface AbstractPipeline {

    /**
     * As an interface field this logger is implicitly public static final, so it is shared by all
     * implementations.
     */
    Log log = LogFactory.getLog(AbstractPipeline.class);

    /**
     * 目标字段赋值
     *
     * @param splitResultObjectList splitResultObjectList
     * @param masterQtyPropConfig   masterQtyPropConfig
     * @param billAssignConfigList  billAssignConfigList
     * @return List<DynamicObject>
     */
    default List<DynamicObject> assignAllTargetProps(List<SplitResultObject> splitResultObjectList,
                                                     MasterQtyPropConfig masterQtyPropConfig,
                                                     List<BillAssignConfig> billAssignConfigList) {
        // 单据
        List<IntegrationObject> targetObjects = new ArrayList<>(splitResultObjectList.size());
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            List<IntegrationObject> resultList = this.assignProps(masterQtyPropConfig, billAssignConfigList,
                    splitResultObject);
            // A split result with no relation or no target rows returns an empty list and adds
            // nothing to the pool.
            if (ObjectUtils.isNotEmpty(resultList)) {
                targetObjects.addAll(resultList);
            }
        }
        // Target objects from all split results are converted together, so rows of the same bill
        // that come from different groups end up under one bill object.
        return this.convert2DynamicObject(targetObjects);
    }

    /**
     * @param masterQtyPropConfig  masterQtyPropConfig
     * @param billAssignConfigList billAssignConfigList
     * @param splitResultObject    splitResultObject
     */
    default List<IntegrationObject> assignProps(MasterQtyPropConfig masterQtyPropConfig,
                                                List<BillAssignConfig> billAssignConfigList,
                                                SplitResultObject splitResultObject) {
        List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
        List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();
        // Both sides must be non-empty; otherwise nothing is assigned and no targets are returned
        // for this split.
        if (CollectionUtils.isEmpty(relationObjectList) || CollectionUtils.isEmpty(targetObjectList)) {
            return Collections.emptyList();
        }

        int relationSize = CollectionUtils.size(relationObjectList);
        // 赋值:可能出现分录行数据超过
        int targetSize = CollectionUtils.size(targetObjectList);
        // The target list drives the loop. When there are more target rows than relation rows, the
        // extra targets get a null relation: with 3 relation and 5 target rows, idx 3 and 4 are
        // assigned with relationObject null.
        for (int idx = 0; idx < targetSize; idx++) {
            IntegrationObject relationObject = relationSize > idx ? relationObjectList.get(idx) : null;
            IntegrationObject targetObject = targetObjectList.get(idx);
            // Every config is applied to each row in list order, so a later assigner can overwrite
            // a property set by an earlier one.
            for (BillAssignConfig billAssignConfig : billAssignConfigList) {
                AbstractPropAssigner abstractPropAssigner =
                        AbstractPropAssigner.findAssigner(billAssignConfig.getValueAssigner());
                // A config whose assigner key resolves to nothing is skipped without any error.
                if (abstractPropAssigner == null) {
                    continue;
                }
                try {
                    abstractPropAssigner.assignProp(masterQtyPropConfig, billAssignConfig,
                            relationObject, targetObject);
                } catch (KDBizException e) {
                    throw e;
                } catch (Exception e) {
                    log.error("赋值操作失败,赋值字段:{},赋值方式:{}", billAssignConfig.getTargetPropName(), abstractPropAssigner.getClass().getSimpleName());
                    // 抛出异常
                    throw new KDBizException(e, MonitorResultLogConst.getAssignErrorMsg());
                }
            }
        }
        // The same target list is returned; the assigners changed its objects in place.
        return targetObjectList;
    }

    /**
     * 处理逻辑
     *
     * @param pipelineConfig          pipelineConfig
     * @param filterDataEntities      filterDataEntities
     * @return TargetBillOperator
     */
    TargetBillOperator work(PipelineConfig pipelineConfig,
                            List<IntegrationObject> filterDataEntities);

    /**
     * 数据转换
     *
     * @param integrationObjectList integrationObjectList
     * @return DynamicObjectCollection
     */
    default List<DynamicObject> convert2DynamicObject(List<IntegrationObject> integrationObjectList) {
        if (CollectionUtils.isEmpty(integrationObjectList)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection billCollection = new DynamicObjectCollection();
        // The first object alone decides the shape of the whole list: whether entries exist and
        // which entry type they are. The list is assumed to hold rows of a single bill type.
        IntegrationObject integrationObject = integrationObjectList.get(0);
        if (integrationObject.hasEntry()) {
            // 单据拥有分录 分录类型
            DynamicObjectType entryType = integrationObject.getEntryObject().getDataEntityType();

            boolean isSubEntryEntity = entryType instanceof SubEntryType;

            // Rows are grouped by bill primary key into a hash-based map, so bills come out in no
            // guaranteed order.
            Map<Object, List<IntegrationObject>> dynamicObjectListMap = integrationObjectList.stream()
                    .collect(Collectors.groupingBy(IntegrationObject::getBillPkValue, Collectors.toList()));

            for (List<IntegrationObject> groupList : dynamicObjectListMap.values()) {
                // Every row in a group is taken to share the same bill object, and the first row's
                // bill is used as the container.
                DynamicObject billObject = groupList.get(0).getBillObject();
                if (isSubEntryEntity) {
                    // 如果是子分录实体
                    Map<Long, DynamicObject> entryMap = new TreeMap<>();
                    Map<Long, DynamicObjectCollection> subEntryMap = new TreeMap<>();
                    for (IntegrationObject entry : groupList) {
                        DynamicObject subEntryEntity = entry.getEntryObject();
                        DynamicObject parentEntity = (DynamicObject) subEntryEntity.getParent();
                        Long parentEntryId = (Long) parentEntity.getPkValue();
                        entryMap.put(parentEntryId, parentEntity);
                        // A sub-entry collection is created the first time a parent id is seen,
                        // bound to the sub-entry type and its parent; later rows for that parent
                        // are appended to it.
                        DynamicObjectCollection subEntryCollection = subEntryMap.get(parentEntryId);
                        if (null == subEntryCollection) {
                            subEntryCollection = new DynamicObjectCollection(entryType, parentEntity);
                            subEntryMap.put(parentEntryId, subEntryCollection);
                        }
                        subEntryCollection.add(subEntryEntity);

                    }

                    // 构建实体集合
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    // Each parent's sub-entry property is replaced by only the collected rows: a
                    // parent with sub-rows 1, 2, 3 of which 1 and 3 were produced ends up holding
                    // just those two.
                    for (Map.Entry<Long, DynamicObjectCollection> entry : subEntryMap.entrySet()) {
                        DynamicObject parentEntity = entryMap.get(entry.getKey());
                        parentEntity.set(entryType.getName(), subEntryMap.get(parentEntity.getPkValue()));
                        entryCollection.add(parentEntity);
                    }

                    // The bill's entry property, named after the sub-entry type's parent, is
                    // replaced by only the parent entries that own at least one produced sub-row.
                    String parentEntryName = entryType.getParent().getName();
                    billObject.set(parentEntryName, entryCollection);
                } else {
                    // 构造多个分录
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    for (IntegrationObject entry : groupList) {
                        entryCollection.add(entry.getEntryObject());
                    }
                    // The bill's entry property is replaced by a collection holding just this
                    // group's rows, bound to the entry type and the bill.
                    billObject.set(entryType.getName(), new DynamicObjectCollection(entryType, billObject, entryCollection));
                }
                billCollection.add(billObject);
            }
        } else {
            // 直接放置即可
            for (IntegrationObject object : integrationObjectList) {
                billCollection.add(object.getEntryObject());
            }
        }
        return billCollection;
    }

}
