/*
 * Push pipeline settings: a botp config, a relation object config and a list of operation configs.
 * Its init prepares the condition-based assignments of the relation object, so init must be called
 * after those configs are filled.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.util.List;

/**
 * 下推Pipeline
 */
public class PushPipelineConfig extends PipelineConfig {

    private BotpConfig botpConfig;
    private RelationObjectConfig relationObjectConfig;
    private List<OperationConfig> operationConfigList;

    public BotpConfig getBotpConfig() {
        return botpConfig;
    }

    public void setBotpConfig(BotpConfig botpConfig) {
        this.botpConfig = botpConfig;
    }

    public List<OperationConfig> getOperationConfigList() {
        return operationConfigList;
    }

    public void setOperationConfigList(List<OperationConfig> operationConfigList) {
        this.operationConfigList = operationConfigList;
    }

    public RelationObjectConfig getRelationObjectConfig() {
        return relationObjectConfig;
    }

    public void setRelationObjectConfig(RelationObjectConfig relationObjectConfig) {
        this.relationObjectConfig = relationObjectConfig;
    }

    @Override
    public void init() {
        super.init();

        if (null == getRelationObjectConfig()) {
            return;
        }

        for (BillAssignConfig billAssignConfig : getRelationObjectConfig().getBillAssignConfigList()) {
            billAssignConfig.initValByCondition();
        }
    }
}
