package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;

/**
 * 数值赋值辅助：统一按BigDecimal计算，再还原为字段原有的数值类型
 */
final class NumberValues {

    private NumberValues() {
    }

    /**
     * 转为BigDecimal，非数值返回null
     */
    static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return null;
    }

    /**
     * 按样本值的类型还原计算结果
     */
    static Object toType(BigDecimal value, Object sample) {
        if (sample instanceof Long) {
            return value.longValue();
        }
        if (sample instanceof Integer) {
            return value.intValue();
        }
        return value;
    }
}
