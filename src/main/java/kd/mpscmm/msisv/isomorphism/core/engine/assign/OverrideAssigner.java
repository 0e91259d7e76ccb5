/*
 * Copies one property value from the relation object to the target, negated when the config asks
 * for it.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;

import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 覆盖赋值：取关联属性值，需要时取反
 */
public enum OverrideAssigner implements AbstractPropAssigner {

    /**
     * 实例
     */
    INSTANCE;

    @Override
    public Object calcTargetPropVal(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject) {
        // Without a relation object, the target's own current value is reused, so negation then
        // flips the existing target value. Negation covers BigDecimal, Long and Integer, so 5
        // becomes -5; null and values of other types are returned unchanged.
        Object relationVal = relationObject != null ? relationObject.getPropValue(billAssignConfig.getRelationPropName()) : targetObject.getPropValue(billAssignConfig.getTargetPropName());
        if (billAssignConfig.isNegative() && null != relationVal) {
            if (relationVal instanceof BigDecimal) {
                return ((BigDecimal) relationVal).negate();
            } else if (relationVal instanceof Long) {
                return 0L - ((Long) relationVal);
            } else if (relationVal instanceof Integer) {
                return 0 - ((Integer) relationVal);
            }
        }
        return relationVal;
    }


}
