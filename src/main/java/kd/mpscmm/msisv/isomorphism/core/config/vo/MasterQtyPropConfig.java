/*
 * Holds the three master-quantity field names of the relation, target and source bills; they are
 * set only through the constructor and there are no setters, so an instance does not change after
 * it is built.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 主数量字段配置
 */
public class MasterQtyPropConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 关联单据主数量字段
     */
    private String relationBillMasterQtyPropName;

    /**
     * 目标单据主数量字段
     */
    private String targetBillMasterQtyPropName;

    /**
     * 来源单据主数量字段（关联更新时为空）
     */
    private String sourceBillMasterQtyPropName;

    /**
     * Arguments are stored as given with no null or blank check; callers for relation update pass
     * no usable source field name, so getSourceBillMasterQtyPropName must be expected to be empty
     * there.
     */
    public MasterQtyPropConfig(String relationBillMasterQtyPropName, String targetBillMasterQtyPropName,
                               String sourceBillMasterQtyPropName) {
        this.relationBillMasterQtyPropName = relationBillMasterQtyPropName;
        this.targetBillMasterQtyPropName = targetBillMasterQtyPropName;
        this.sourceBillMasterQtyPropName = sourceBillMasterQtyPropName;
    }

    public String getRelationBillMasterQtyPropName() {
        return relationBillMasterQtyPropName;
    }

    public String getTargetBillMasterQtyPropName() {
        return targetBillMasterQtyPropName;
    }

    public String getSourceBillMasterQtyPropName() {
        return sourceBillMasterQtyPropName;
    }
}
