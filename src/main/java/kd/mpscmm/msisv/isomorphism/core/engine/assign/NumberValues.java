/*
 * Shared arithmetic for the numeric assigners. Both values are turned into BigDecimal, the
 * relation value is negated when the config asks for it, and the given operator is applied. The
 * result is then converted back to the type of the target value, or to the type of the relation
 * value when the target is null. When there is no relation object, or a value is not numeric, the
 * target value is returned unchanged, with a warning logged for the non-numeric case. The class is
 * package-private and has no instances, so only the assigners in this package use it.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;
import java.util.function.BinaryOperator;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 数值赋值辅助：统一按BigDecimal计算，再还原为字段原有的数值类型
 */
final class NumberValues {

    private static final Log log = LogFactory.getLog(NumberValues.class);

    private NumberValues() {
    }

    /**
     * 转为BigDecimal，非数值返回null
     */
    static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Integral wrappers go through longValue, which is exact.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Other Number types go through toString, so a Double 0.1 becomes 0.1 rather than the long
        // binary expansion that new BigDecimal(double) would give.
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return null;
    }

    /**
     * 按样本值的类型还原计算结果
     */
    static Object toType(BigDecimal value, Object sample) {
        // Long and Integer samples truncate any fraction: 7.8 becomes 7. Every other sample,
        // including Double and null, gets the BigDecimal back.
        if (sample instanceof Long) {
            return value.longValue();
        }
        if (sample instanceof Integer) {
            return value.intValue();
        }
        return value;
    }

    /**
     * 目标属性值与关联属性值（需要时取反）按运算合并；无关联对象或非数值字段时保留目标值
     */
    static Object combine(BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject,
                          BinaryOperator<BigDecimal> operator) {
        Object targetVal = targetObject.getPropValue(billAssignConfig.getTargetPropName());
        if (relationObject == null) {
            return targetVal;
        }
        Object relationVal = relationObject.getPropValue(billAssignConfig.getRelationPropName());
        BigDecimal relationNum = toBigDecimal(relationVal);
        BigDecimal targetNum = toBigDecimal(targetVal);
        // A null or non-numeric relation value keeps the target value. A non-numeric target also
        // keeps it, but a null target goes on.
        if (null == relationNum || (null == targetNum && null != targetVal)) {
            log.warn("赋值字段不是数值,目标字段:{},关联字段:{}", billAssignConfig.getTargetPropName(), billAssignConfig.getRelationPropName());
            return targetVal;
        }
        if (billAssignConfig.isNegative()) {
            relationNum = relationNum.negate();
        }
        // 目标值为空时取关联值
        BigDecimal result = null == targetNum ? relationNum : operator.apply(targetNum, relationNum);
        return toType(result, null != targetVal ? targetVal : relationVal);
    }
}
