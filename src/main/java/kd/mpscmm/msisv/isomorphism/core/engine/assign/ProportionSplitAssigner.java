/*
 * Proportional split assignment. The target value is returned as it is unless a relation object
 * exists and negation is configured. In that case a numeric target is negated in its own type
 * (Integer 6 becomes -6), and a non-numeric target is still returned unchanged.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;

import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 按比例分摊：目标属性值在拆分时已按主数量比例分摊（见SplitQueue），
 * 赋值时保留分摊后的目标值，需要时取反；不需要关联字段
 */
public enum ProportionSplitAssigner implements AbstractPropAssigner {

    /**
     * 实例
     */
    INSTANCE;

    @Override
    public Object calcTargetPropVal(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject) {
        Object targetVal = targetObject.getPropValue(billAssignConfig.getTargetPropName());
        // 无关联对象时保留目标值
        if (relationObject == null || !billAssignConfig.isNegative()) {
            return targetVal;
        }
        BigDecimal targetNum = NumberValues.toBigDecimal(targetVal);
        if (null == targetNum) {
            return targetVal;
        }
        return NumberValues.toType(targetNum.negate(), targetVal);
    }
}
