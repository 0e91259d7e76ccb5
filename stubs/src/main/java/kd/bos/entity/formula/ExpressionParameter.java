// Stands in for the Kingdee Cosmic platform: a formula with the row model it is evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {

    private final BOSExpression bosExpression;
    private final RowDataModel rowDataModel;
    private FunctionManage fcunLib;
    private DynamicObject activeRow;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.bosExpression = new BOSExpression(expression);
        this.rowDataModel = rowDataModel;
    }

    public BOSExpression getBOSExpression() {
        return bosExpression;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    /**
     * Stored but never read here, unlike the platform, where this library supplies the formula's
     * functions.
     */
    public void setFcunLib(FunctionManage fcunLib) {
        this.fcunLib = fcunLib;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }
}
