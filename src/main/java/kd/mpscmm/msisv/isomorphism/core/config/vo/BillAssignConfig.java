/*
 * Holds one field-assignment setting and can turn its condition JSON into a CRValByConditions
 * object. The plain setters fill the strings and the flag. initValByCondition must run after
 * assignMethod and conditionJson are set, because getCrValByConditions returns only what that call
 * stored and is null until then.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByConditions;

/**
 * 字段赋值设置信息
 */
public class BillAssignConfig implements Serializable {
    /**
     * 属性值
     */
    private String targetPropName;
    /**
     * 来源值
     */
    private String abstractPropAssigner;
    /**
     * 主数据物料字段
     */
    private String relationPropName;
    /**
     * 是否取负值
     */
    private boolean negative;

    /**
     * 赋值方式：复制、条件
     */
    private String assignMethod;

    /**
     * 条件字段
     */
    private String conditionJson;

    /**
     * 根据条件赋值对象
     */
    private CRValByConditions crValByConditions;

    public String getTargetPropName() {
        return targetPropName;
    }

    public void setTargetPropName(String targetPropName) {
        this.targetPropName = targetPropName;
    }

    /**
     * This getter and setter read and write the abstractPropAssigner field under the name
     * valueAssigner, so the accessor name does not match the field name.
     */
    public String getValueAssigner() {
        return abstractPropAssigner;
    }

    public void setValueAssigner(String abstractPropAssigner) {
        this.abstractPropAssigner = abstractPropAssigner;
    }

    public String getRelationPropName() {
        return relationPropName;
    }

    public void setRelationPropName(String relationPropName) {
        this.relationPropName = relationPropName;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public String getAssignMethod() {
        return assignMethod;
    }

    /**
     * Returns this so that setAssignMethod, setConditionJson and initValByCondition can be chained
     * in one expression.
     */
    public BillAssignConfig setAssignMethod(String assignMethod) {
        this.assignMethod = assignMethod;
        return this;
    }

    /**
     * Parses conditionJson only when assignMethod is exactly "F" and the JSON is not blank. In
     * every other case crValByConditions keeps its current value, which is null on a fresh object.
     * PushPipelineConfig.init calls this for each assignment of its relation object.
     */
    public BillAssignConfig initValByCondition() {
        if ("F".equals(this.assignMethod)) {
            if (StringUtils.isNotBlank(this.conditionJson)) {
                this.crValByConditions = SerializationUtils.fromJsonString(this.conditionJson, CRValByConditions.class);
            }
        }
        return this;
    }

    public CRValByConditions getCrValByConditions() {
        return crValByConditions;
    }

    public String getConditionJson() {
        return conditionJson;
    }

    public BillAssignConfig setConditionJson(String conditionJson) {
        this.conditionJson = conditionJson;
        return this;
    }
}
