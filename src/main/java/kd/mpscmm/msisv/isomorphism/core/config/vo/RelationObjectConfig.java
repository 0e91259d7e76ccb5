/*
 * Settings for the related bill that a push or write-back works on. They cover its business
 * object, a filter expression, a master quantity config, a carry-serial flag, a match method, the
 * matcher pairs and the field assignments. Unlike MatcherConfig, this class does no metadata
 * lookup. Its match method also defaults to "A".
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下推或回写关联单据配置
 */
public class RelationObjectConfig implements Serializable {
    private BizObjectConfig relationBizObjectConfig;

    private String relationBillFilterExpression;

    private MasterQtyPropConfig masterQtyPropConfig;

    /**
     * This is a boxed Boolean that defaults to false. After setCarrySn(null), isCarrySn() returns
     * null, and unboxing that null into a boolean throws NullPointerException.
     */
    private Boolean isCarrySn = false;

    private String matchMethod = "A";

    /**
     * Both lists start empty, so a fresh object can be iterated safely. The setters, however,
     * store whatever they are given, including null.
     */
    private List<MatcherPropConfig> matcherPropConfigList = new ArrayList<>();
    private List<BillAssignConfig> billAssignConfigList = new ArrayList<>();

    public BizObjectConfig getRelationBizObjectConfig() {
        return relationBizObjectConfig;
    }

    public void setRelationBizObjectConfig(BizObjectConfig relationBizObjectConfig) {
        this.relationBizObjectConfig = relationBizObjectConfig;
    }

    public String getRelationBillFilterExpression() {
        return relationBillFilterExpression;
    }

    public void setRelationBillFilterExpression(String relationBillFilterExpression) {
        this.relationBillFilterExpression = relationBillFilterExpression;
    }

    public MasterQtyPropConfig getMasterQtyPropConfig() {
        return masterQtyPropConfig;
    }

    public void setMasterQtyPropConfig(MasterQtyPropConfig masterQtyPropConfig) {
        this.masterQtyPropConfig = masterQtyPropConfig;
    }

    public List<MatcherPropConfig> getMatcherPropConfigList() {
        return matcherPropConfigList;
    }

    public void setMatcherPropConfigList(List<MatcherPropConfig> matcherPropConfigList) {
        this.matcherPropConfigList = matcherPropConfigList;
    }

    public List<BillAssignConfig> getBillAssignConfigList() {
        return billAssignConfigList;
    }

    public void setBillAssignConfigList(List<BillAssignConfig> billAssignConfigList) {
        this.billAssignConfigList = billAssignConfigList;
    }

    public Boolean isCarrySn() {
        return isCarrySn;
    }

    /**
     * Returns this for chaining, as setMatchMethod does too. The other setters return void.
     */
    public RelationObjectConfig setCarrySn(Boolean carrySn) {
        isCarrySn = carrySn;
        return this;
    }

    public String getMatchMethod() {
        return matchMethod;
    }

    public RelationObjectConfig setMatchMethod(String matchMethod) {
        this.matchMethod = matchMethod;
        return this;
    }

}
