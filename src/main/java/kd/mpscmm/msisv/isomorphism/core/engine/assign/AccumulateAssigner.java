package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;

import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 累加赋值：目标属性值 + 关联属性值，需要时关联属性值取反
 */
public enum AccumulateAssigner implements AbstractPropAssigner {

    /**
     * 实例
     */
    INSTANCE;

    @Override
    public Object calcTargetPropVal(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject sourceObject, IntegrationObject targetObject) {
        Object targetVal = targetObject.getPropValue(billAssignConfig.getTargetPropName());
        // 无关联对象时保留目标值
        if (sourceObject == null) {
            return targetVal;
        }
        Object relationVal = sourceObject.getPropValue(billAssignConfig.getRelationPropName());
        BigDecimal relationNum = NumberValues.toBigDecimal(relationVal);
        BigDecimal targetNum = NumberValues.toBigDecimal(targetVal);
        if (null == relationNum || (null == targetNum && null != targetVal)) {
            // 非数值字段不参与累加
            log.warn("累加赋值字段不是数值,目标字段:{},关联字段:{}", billAssignConfig.getTargetPropName(), billAssignConfig.getRelationPropName());
            return targetVal;
        }
        if (billAssignConfig.isNegative()) {
            relationNum = relationNum.negate();
        }
        BigDecimal result = (null == targetNum ? BigDecimal.ZERO : targetNum).add(relationNum);
        return NumberValues.toType(result, null != targetVal ? targetVal : relationVal);
    }
}
