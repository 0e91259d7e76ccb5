/*
 * Accumulating assignment. For example, target 10 and relation 3 give 13, or 7 when negation is
 * configured. The type handling and the fallbacks for a missing relation or a non-numeric value
 * come from NumberValues.combine.
 */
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
    public Object calcTargetPropVal(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject) {
        return NumberValues.combine(billAssignConfig, relationObject, targetObject, BigDecimal::add);
    }
}
