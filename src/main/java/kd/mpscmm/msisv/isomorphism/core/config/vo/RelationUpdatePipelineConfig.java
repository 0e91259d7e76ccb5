/*
 * Adds to PipelineConfig what a relation-update pipeline needs: the relation object config, the
 * target bill object and its filter formula, and the operations to run on the target bills. Unlike
 * BotpConfig, these setters return void, so they cannot be chained.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.util.List;

/**
 * 关联更新Pipeline
 */
public class RelationUpdatePipelineConfig extends PipelineConfig {

    /**
     * No field here is initialised, so each getter, including getOperationConfigList, returns null
     * until its setter runs.
     */
    private RelationObjectConfig relationObjectConfig;

    /**
     * 目标单据对象
     */
    private BizObjectConfig targetBizObjectConfig;

    /**
     * 目标单据过滤条件（公式）
     */
    private String targetBillFilterExpression;

    private List<OperationConfig> operationConfigList;

    public RelationObjectConfig getRelationObjectConfig() {
        return relationObjectConfig;
    }

    public void setRelationObjectConfig(RelationObjectConfig relationObjectConfig) {
        this.relationObjectConfig = relationObjectConfig;
    }

    public BizObjectConfig getTargetBizObjectConfig() {
        return targetBizObjectConfig;
    }

    public void setTargetBizObjectConfig(BizObjectConfig targetBizObjectConfig) {
        this.targetBizObjectConfig = targetBizObjectConfig;
    }

    public String getTargetBillFilterExpression() {
        return targetBillFilterExpression;
    }

    public void setTargetBillFilterExpression(String targetBillFilterExpression) {
        this.targetBillFilterExpression = targetBillFilterExpression;
    }

    public List<OperationConfig> getOperationConfigList() {
        return operationConfigList;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list show
     * through getOperationConfigList.
     */
    public void setOperationConfigList(List<OperationConfig> operationConfigList) {
        this.operationConfigList = operationConfigList;
    }
}
