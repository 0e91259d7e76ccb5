// Stands in for the Kingdee Cosmic platform: one item of a value-by-condition (condition, then a constant or a formula).
package kd.bos.entity.botp;

public class CRValByCondition {

    private CRValByConditionType selectType;
    private CRCondition condition;
    /** 1：formula.expression 为常量值；0：为取值公式 */
    private int ifconstant;
    private CRFormula formula;

    public CRValByConditionType getSelectType() {
        return selectType;
    }

    public void setSelectType(CRValByConditionType selectType) {
        this.selectType = selectType;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public int getIfconstant() {
        return ifconstant;
    }

    public void setIfconstant(int ifconstant) {
        this.ifconstant = ifconstant;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
