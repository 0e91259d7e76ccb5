/*
 * Serializable holder for one BOTP conversion setup: the rule ID, the source and target filter
 * formulas as plain strings, and the source and target business-object configs. No field is
 * checked or defaulted, so every getter returns null until its setter has run. Setters return
 * this, so a whole config can be built in one chained expression.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * botp转换配置
 */
public class BotpConfig implements Serializable {

    /**
     * Fixed version ID; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * botp转换规则
     */
    private String botpRuleId;

    /**
     * 来源单据过滤条件（公式）
     */
    private String sourceFilterCondition;

    /**
     * 目标单据过滤条件（公式）
     */
    private String targetBillFilterExpression;

    /**
     * 来源单据对象
     */
    private BizObjectConfig sourceBizObjectConfig;

    /**
     * 目标单据对象
     */
    private BizObjectConfig targetBizObjectConfig;

    public String getBotpRuleId() {
        return botpRuleId;
    }

    /**
     * Returns this so calls chain, e.g. new
     * BotpConfig().setBotpRuleId(id).setSourceFilterCondition(formula).setTargetBizObjectConfig(target).
     */
    public BotpConfig setBotpRuleId(String botpRuleId) {
        this.botpRuleId = botpRuleId;
        return this;
    }

    public String getSourceFilterCondition() {
        return sourceFilterCondition;
    }

    public BotpConfig setSourceFilterCondition(String sourceFilterCondition) {
        this.sourceFilterCondition = sourceFilterCondition;
        return this;
    }

    public String getTargetBillFilterExpression() {
        return targetBillFilterExpression;
    }

    public BotpConfig setTargetBillFilterExpression(String targetBillFilterExpression) {
        this.targetBillFilterExpression = targetBillFilterExpression;
        return this;
    }

    public BizObjectConfig getSourceBizObjectConfig() {
        return sourceBizObjectConfig;
    }

    public BotpConfig setSourceBizObjectConfig(BizObjectConfig sourceBizObjectConfig) {
        this.sourceBizObjectConfig = sourceBizObjectConfig;
        return this;
    }

    public BizObjectConfig getTargetBizObjectConfig() {
        return targetBizObjectConfig;
    }

    public BotpConfig setTargetBizObjectConfig(BizObjectConfig targetBizObjectConfig) {
        this.targetBizObjectConfig = targetBizObjectConfig;
        return this;
    }
}
