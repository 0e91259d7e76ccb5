package kd.mpscmm.msisv.isomorphism.common.consts;

/**
 * 字段数据类型
 */
public enum PropertyDataType {

    /**
     * 数量
     */
    QTY,
    /**
     * 金额
     */
    AMOUNT,
    /**
     * 小数
     */
    DECIMAL,
    /**
     * 整数
     */
    INTEGER,
    /**
     * 长整数
     */
    LONG,
    /**
     * 文本
     */
    TEXT,
    /**
     * 布尔
     */
    BOOLEAN,
    /**
     * 日期
     */
    DATE,
    /**
     * 基础资料
     */
    BASEDATA,
    /**
     * 主键
     */
    PK,
    /**
     * 其他
     */
    OTHER;

    /**
     * 数值类型名称
     */
    public static String[] getNumberType() {
        return new String[]{QTY.name(), AMOUNT.name(), DECIMAL.name(), INTEGER.name(), LONG.name()};
    }
}
