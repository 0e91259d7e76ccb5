/*
 * Serializable pair of a target-bill operation key and an optional condition formula, with setters
 * that return this so both can be set in one chained expression.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 目标单据操作配置
 */
public class OperationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 操作编码
     */
    private String operationKey;

    /**
     * 执行条件（公式），为空时直接执行
     */
    private String conditionExpression;

    public String getOperationKey() {
        return operationKey;
    }

    public OperationConfig setOperationKey(String operationKey) {
        this.operationKey = operationKey;
        return this;
    }

    public String getConditionExpression() {
        return conditionExpression;
    }

    /**
     * The formula is stored as given; deciding that a null or empty value means run directly is
     * left to whoever reads it.
     */
    public OperationConfig setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
        return this;
    }
}
