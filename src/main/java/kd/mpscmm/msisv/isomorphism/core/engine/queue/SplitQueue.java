/*
 * Pairs each relation entry with a target row whose master quantity matches it, splitting target
 * rows as needed, and returns both lists in matching order. Target and relation rows are drained
 * from two queues. For each pair the relation quantity is converted to the target's unit and its
 * sign is aligned with the target's; any quantity already used, from the remain map, is deducted.
 * A larger target is cut into a matched part and a rest that goes back to the head of the queue.
 * The matched parts get their accumulate, cumulate and proportion fields rescaled, and target rows
 * whose key is 0 get new global IDs at the end.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.queue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.helper.PriceAlgorithmHelper;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.AbstractPropAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.AccumulateAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.CumulateAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.ProportionSplitAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitIntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 拆分构造关联单据列表和目标单据列表成一一对应的关系
 */
public class SplitQueue {
    /**
     * Messages from this class are written under the pipeline class's logger name.
     */
    private static final Log log = LogFactory.getLog(ListenerPushPipeline.class);

    // 拆分
    public static SplitResultObject split(RelationObjectConfig relationObjectConfig,
                                          List<IntegrationObject> relationIntegrationObjects,
                                          List<IntegrationObject> targetIntegrationObjects,
                                          boolean isRelationUpdate) {
        // An empty remain map means each relation entry counts as unused, so its full master
        // quantity is available.
        return split(relationObjectConfig,
                relationIntegrationObjects,
                targetIntegrationObjects,
                isRelationUpdate,
                Collections.emptyMap());
    }

    // 为主键为0的目标对象生成ID
    private static void generateIds(SplitResultObject splitResultObject) {
        // The key is the entry key for rows with an entry and the bill key otherwise; either one
        // must hold a Long.
        List<IntegrationObject> todoNewIds = new ArrayList<>(splitResultObject.getTargetObjectList().size());
        for (IntegrationObject integrationObject : splitResultObject.getTargetObjectList()) {
            Long id;
            if (integrationObject.hasEntry()) {
                id = (Long) integrationObject.getEntryPkValue();
            } else {
                id = (Long) integrationObject.getBillPkValue();
            }
            // Rows still carrying key 0 are new rows made by splitting or copying, and they need a
            // real ID before they are saved.
            if (0 == id.longValue()) {
                todoNewIds.add(integrationObject);
            }
        }

        if (CollectionUtils.isEmpty(todoNewIds)) {
            return;
        }

        long[] ids = DB.genGlobalLongIds(todoNewIds.size());
        for (int i = 0; i < todoNewIds.size(); i++) {
            IntegrationObject todoNewId = todoNewIds.get(i);
            if (todoNewId.hasEntry()) {
                todoNewId.getEntryObject().set("id", ids[i]);
            } else {
                todoNewId.getBillObject().set("id", ids[i]);
            }
        }
    }


    /**
     * 以主数量为基准进行拆分
     *
     * @param masterQtyPropName    目标单据主数量字段
     * @param splitValue           目标拆分数值
     * @return 剩余对象与占比对象
     */
    private static List<IntegrationObject> split(IntegrationObject targetObject,
                                                 List<BillAssignConfig> billAssignConfigList,
                                                 String masterQtyPropName,
                                                 BigDecimal splitValue) {

        // A row that was already split keeps the origin row it was first split from, so repeated
        // splits of the rest always scale from the same original values rather than from values
        // rounded earlier.
        IntegrationObject originObject;
        if (targetObject instanceof SplitIntegrationObject) {
            originObject = ((SplitIntegrationObject) targetObject).getOriginObject();
        } else {
            originObject = targetObject.copy(true);
        }

        List<IntegrationObject> list = new ArrayList<>();

        // 计算剩余
        IntegrationObject remainObject = targetObject.copy(false);

        // 计算占比
        IntegrationObject firstRow = targetObject;
        // firstRow is the target object itself, changed in place; remainObject was copied just
        // before, so it still holds the quantity and values from before the split. For example,
        // with target quantity 10 and split value 4, the copy keeps 10 and the target becomes 4.
        firstRow.setPropValue(masterQtyPropName, splitValue);
        // The proportion is scaled from the origin row. Origin quantity 10 with amount 100 and a
        // new quantity of 4 gives an amount of 40.
        SplitIntegrationObject proportionObject = calcProportion(new SplitIntegrationObject(originObject, firstRow), billAssignConfigList, masterQtyPropName);

        // 计算剩余的信息
        remainObject = calcRemain(remainObject, proportionObject, billAssignConfigList, masterQtyPropName);

        // Callers depend on this order: index 0 is the rest, which goes back into the queue, and
        // index 1 is the matched part. In the example, the rest is quantity 6 with amount 60.
        list.add(remainObject);
        list.add(proportionObject);
        return list;
    }

    /**
     * 计算占比
     */
    private static SplitIntegrationObject calcProportion(SplitIntegrationObject targetObject,
                                                          List<BillAssignConfig> billAssignConfigList,
                                                          String targetMasterQtyPropName) {
        //来源单据行
        IntegrationObject originObject = targetObject.getOriginObject();

        //计算运算规则
        targetObject = (SplitIntegrationObject) PriceAlgorithmHelper.calcAlgorithm(targetObject, targetMasterQtyPropName);

        //目标数量
        BigDecimal targetMasterQty = (BigDecimal) targetObject.getPropValue(targetMasterQtyPropName);

        // 目标单据源数量
        BigDecimal originTargetMasterQty = targetObject.getOriginMasterQty(targetMasterQtyPropName);

        // Each configured field becomes target quantity × origin field value ÷ base quantity at
        // scale 10 with HALF_UP rounding, then the field's own precision is applied. The algorithm
        // helper has already run above, so dependent values are recomputed before the fields are
        // scaled.
        for (BillAssignConfig billAssignConfig : billAssignConfigList) {
            String propName = billAssignConfig.getTargetPropName();
            AbstractPropAssigner abstractPropAssigner = AbstractPropAssigner.findAssigner(billAssignConfig.getValueAssigner());

            // 拆分时使用的基准数量
            // 如果是(累计/递进)且目标数量大于源数量，则使用目标单据的数量
            BigDecimal realTargetMasterQty = originTargetMasterQty;
            // For accumulate and cumulate fields, a target above the origin quantity becomes its
            // own base. This leaves the origin value unchanged instead of scaling it up: origin 10
            // with amount 100 and target 12 keeps 100, while a proportion field would give 120.
            if (targetMasterQty.compareTo(originTargetMasterQty) > 0 && (abstractPropAssigner instanceof AccumulateAssigner || abstractPropAssigner instanceof CumulateAssigner)) {
                realTargetMasterQty = targetMasterQty;
            }

            //来源单据当前属性值
            BigDecimal originPropValue = (BigDecimal) originObject.getPropValue(propName, BigDecimal.ZERO);
            //当前拆分属性值
            BigDecimal proportionValue = targetMasterQty.multiply(originPropValue).divide(realTargetMasterQty, 10, RoundingMode.HALF_UP);

            // 按字段精度处理
            Object precisionVal = AbstractPropAssigner.precision(targetObject, propName, proportionValue);
            // The value after precision is written back, so the rest computed later subtracts the
            // rounded amount. Together the part and the rest then add up to the value before the
            // split.
            targetObject.setPropValue(propName, precisionVal);
        }
        return targetObject;
    }

    /**
     * 计算剩余,剩余是拆分前的值减去占比
     *
     * @param preValueObject          拆分前对象
     * @param proportionObject        占比
     * @param billAssignConfigList    字段配置
     * @param targetMasterQtyPropName 目标主数量字段
     * @return 剩余
     */
    private static SplitIntegrationObject calcRemain(IntegrationObject preValueObject,
                                                     SplitIntegrationObject proportionObject,
                                                     List<BillAssignConfig> billAssignConfigList,
                                                     String targetMasterQtyPropName) {
        // The rest is the value before the split minus the matched proportion. Doing it by
        // subtraction, not by scaling again, keeps rounding differences out of the total.
        IntegrationObject remainObject = preValueObject.copy(false);
        BigDecimal preValueMasterQty = (BigDecimal) preValueObject.getPropValue(targetMasterQtyPropName);
        BigDecimal proportionMasterQty = (BigDecimal) proportionObject.getPropValue(targetMasterQtyPropName);
        // Master quantity is subtracted without a precision step, so the rest keeps the exact
        // difference, for example 10 − 4 = 6.
        remainObject.setPropValue(targetMasterQtyPropName, preValueMasterQty.subtract(proportionMasterQty));
        // Only the filtered accumulate, cumulate and proportion fields are subtracted; other
        // fields keep the values copied from the row before the split.
        for (BillAssignConfig billAssignConfig : billAssignConfigList) {
            String propName = billAssignConfig.getTargetPropName();
            BigDecimal preValue = (BigDecimal) preValueObject.getPropValue(propName, BigDecimal.ZERO);
            BigDecimal proportionValue = (BigDecimal) proportionObject.getPropValue(propName, BigDecimal.ZERO);
            BigDecimal remainValue = preValue.subtract(proportionValue);
            // 按单列 计算剩余
            Object precisionVal = AbstractPropAssigner.precision(remainObject, propName, remainValue);
            remainObject.setPropValue(propName, precisionVal);
        }
        // The rest is wrapped with the same origin row, so a later split of it still scales from
        // the original values.
        return new SplitIntegrationObject(proportionObject.getOriginObject(), remainObject);
    }

    public static SplitResultObject split(RelationObjectConfig relationObjectConfig,
                                          List<IntegrationObject> relationIntegrationObjects,
                                          List<IntegrationObject> targetIntegrationObjects,
                                          boolean isRelationUpdate,
                                          Map<Long, BigDecimal> remainMap) {
        log.info("开始执行拆分");
        // A null remain map is treated like an empty one, so every relation entry uses its full
        // original quantity.
        if (null == remainMap) {
            remainMap = Collections.emptyMap();
        }
        SplitResultObject splitResultObject = new SplitResultObject();

        MasterQtyPropConfig masterQtyPropConfig = relationObjectConfig.getMasterQtyPropConfig();

        //目标单据主数量属性
        String targetMasterQtyPropName = masterQtyPropConfig.getTargetBillMasterQtyPropName();

        // 关联单据主数量属性
        String relationMasterQtyPropName = masterQtyPropConfig.getRelationBillMasterQtyPropName();

        log.info("目标对象.主数量[{}],关联对象.主数量[{}]", targetMasterQtyPropName, relationMasterQtyPropName);

        //只保留计算类型为(累计/递进/比例)的配置
        List<BillAssignConfig> billAssignConfigList = relationObjectConfig.getBillAssignConfigList();

        // Fields with any other assigner are not rescaled here when a row is split.
        billAssignConfigList = billAssignConfigList.stream().filter(item -> {
            AbstractPropAssigner abstractPropAssigner = AbstractPropAssigner.findAssigner(item.getValueAssigner());
            return abstractPropAssigner instanceof AccumulateAssigner
                    || abstractPropAssigner instanceof CumulateAssigner
                    || abstractPropAssigner instanceof ProportionSplitAssigner;
        }).collect(Collectors.toList());

        // Both inputs are copied into deques, so the caller's lists are left alone, and split
        // rests can be pushed back to the front of the target queue.
        Deque<IntegrationObject> targetQue = new LinkedList<>(targetIntegrationObjects);
        Deque<IntegrationObject> relationQue = new LinkedList<>(relationIntegrationObjects);

        IntegrationObject targetObj;

        while ((targetObj = targetQue.pollFirst()) != null) {
            // 如果是关联单据更新，并且关联单据分录已经无对应的，则补齐关联目标对象中
            if (isRelationUpdate && relationQue.peekFirst() == null) {
                // Once relations run out during a relation update, each remaining target is still
                // added to the result, after the paired rows, without a matching relation. The
                // relation loop below then finds the queue empty and adds nothing more.
                splitResultObject.addTargetObject(targetObj);
            }

            BigDecimal targetMasterQtyValue = (BigDecimal) targetObj.getPropValue(targetMasterQtyPropName, BigDecimal.ZERO);

            // 目标单据主数量为0，跳过
            if (targetMasterQtyValue.compareTo(BigDecimal.ZERO) == 0) {
                // A zero-quantity target is dropped without using up a relation entry, except when
                // the relation update branch above has already added it.
                continue;
            }

            IntegrationObject relationObj;
            // Each relation taken from the queue is used up in this pass: a relation larger than
            // the target pairs with it once, and whatever it has left over is not queued again.
            while ((relationObj = relationQue.pollFirst()) != null) {
                BigDecimal oriRelationMasterQtyValue = (BigDecimal) relationObj.getPropValue(relationMasterQtyPropName, BigDecimal.ZERO);

                // 关联单据主数量不能为0，为0抛出异常信息
                if (oriRelationMasterQtyValue.compareTo(BigDecimal.ZERO) == 0) {
                    // A zero relation quantity would divide by zero when the remaining quantity is
                    // scaled below.
                    throw new KDBizException(MonitorResultLogConst.getRelMasterQtyEqualZeroErrorMsg(relationObj.getBillNo()));
                }

                // The remain map is keyed by relation entry key. An entry at or below zero is
                // removed from the queue without pairing, and the same target moves on to the next
                // relation.
                BigDecimal relRemainQty = remainMap.get(relationObj.getEntryPkValue());
                if (null != relRemainQty && relRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // 分录已达最大上限，直接跳过
                    continue;
                }

                // 未记录剩余，则赋值为原值
                relRemainQty = ObjectUtils.defaultIfNull(relRemainQty, oriRelationMasterQtyValue);

                // 单位换算
                relationObj = UnitConvertUtils.convertUnit(relationObj, targetObj, masterQtyPropConfig);
                // The quantity is read again after unit conversion, so it is now in the target's
                // unit, while oriRelationMasterQtyValue stays in the relation's own unit.
                BigDecimal relationMasterQtyValue = (BigDecimal) relationObj.getPropValue(relationMasterQtyPropName, BigDecimal.ZERO);

                // 判断正负，全部转为同方向
                if (targetMasterQtyValue.signum() != relationMasterQtyValue.signum()) {
                    // For a target of −5 against a relation of 5, the relation becomes −5. Results
                    // therefore carry the target's sign, while all comparisons below use absolute
                    // values.
                    relationMasterQtyValue = relationMasterQtyValue.negate();
                }

                // Remaining quantities from the map are aligned to the target's sign in the same
                // way.
                if (targetMasterQtyValue.signum() != relRemainQty.signum()) {
                    relRemainQty = relRemainQty.negate();
                }

                // 剩余小于原始值（或单位换算改变了数量），按换算后的数量折算
                if (relRemainQty.abs().compareTo(oriRelationMasterQtyValue.abs()) < 0
                        || relationMasterQtyValue.abs().compareTo(oriRelationMasterQtyValue.abs()) != 0) {
                    // The remaining quantity is moved into the target's unit by the ratio of
                    // converted to original quantity. For original 10, remaining 4 and converted
                    // 20: 20 × 4 ÷ 10 = 8. When nothing is used up and no conversion happens, it
                    // stays the original quantity.
                    relRemainQty = relationMasterQtyValue.multiply(relRemainQty.abs())
                            .divide(oriRelationMasterQtyValue.abs(), 10, RoundingMode.HALF_UP);
                }

                // 比较目标数量与关联剩余数量
                int compareVal = targetMasterQtyValue.abs().compareTo(relRemainQty.abs());
                // With target 10 and relation remaining 4, the target is split into a matched part
                // of 4 and a rest of 6. The rest is put back at the head of the queue and then
                // meets the next relation.
                if (compareVal > 0) {
                    // 目标数量大于关联剩余数量，拆分目标对象
                    if (log.isDebugEnabled()) {
                        log.debug("目标对象.主数量[{}] > 关联对象.主数量[{}],拆分处理,关联单据编号:{}", targetMasterQtyValue, relRemainQty, relationObj.getBillNo());
                    }
                    List<IntegrationObject> splitTargetObjects = split(targetObj, billAssignConfigList, targetMasterQtyPropName, relRemainQty);

                    // 剩余部分放回队首
                    targetQue.addFirst(splitTargetObjects.get(0));

                    // A relation and a target are added together on every branch, so position i in
                    // both result lists forms one pair.
                    splitResultObject.addRelationObject(relationObj);
                    splitResultObject.addTargetObject(splitTargetObjects.get(1));
                    break;
                } else if (compareVal == 0) {
                    // 存在等值，则直接取走
                    if (log.isDebugEnabled()) {
                        log.debug("目标对象.主数量[{}] == 关联对象.主数量,关联单据编号:{}", targetMasterQtyValue, relationObj.getBillNo());
                    }
                    // 兜底换算一次
                    targetObj = PriceAlgorithmHelper.calcAlgorithm(targetObj, targetMasterQtyPropName);
                    // An exact match pairs the target unsplit, after the price algorithm is run
                    // once more on it.
                    splitResultObject.addRelationObject(relationObj);
                    splitResultObject.addTargetObject(targetObj);
                    break;
                } else {
                    // 存在超发，按关联剩余数量生成一次占比
                    if (log.isDebugEnabled()) {
                        log.debug("目标对象.主数量[{}] < 关联对象.主数量[{}],出现超发,关联单据编号:{}", targetMasterQtyValue, relRemainQty, relationObj.getBillNo());
                    }
                    splitResultObject.addRelationObject(relationObj);

                    // A target smaller than the relation's remaining quantity is copied and raised
                    // to that quantity. With target 3 and remaining 5, the copy gets 5 and its
                    // proportion fields are scaled up against the target as origin.
                    IntegrationObject overObj = targetObj.copy(isRelationUpdate);
                    overObj.setPropValue(targetMasterQtyPropName, relRemainQty);
                    // Accumulate and cumulate fields keep the target's values here, because the
                    // raised quantity is larger than the origin quantity.
                    SplitIntegrationObject proportionObject = calcProportion(new SplitIntegrationObject(targetObj, overObj), billAssignConfigList, targetMasterQtyPropName);
                    splitResultObject.addTargetObject(proportionObject);

                    break;
                }
            }
        }


        // IDs are assigned only after all pairing is done, so rests that were split several times
        // get exactly one ID, on their final row.
        if (CollectionUtils.isNotEmpty(splitResultObject.getTargetObjectList())) {
            generateIds(splitResultObject);
        }

        return splitResultObject;
    }
}
