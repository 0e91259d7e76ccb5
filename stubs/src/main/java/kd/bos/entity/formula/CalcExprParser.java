// Stands in for the Kingdee Cosmic platform: evaluates a formula on the active row (through FormulaEngine).
package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.formula.FormulaEngine;

public class CalcExprParser {

    public static Object getExpressionValue(ExpressionParameter parameter) {
        RowDataModel model = parameter.getRowDataModel();
        if (parameter.getActiveRow() != null) {
            model.setRowContext(parameter.getActiveRow());
        }
        Map<String, Object> vars = new HashMap<>();
        for (String var : parameter.getBOSExpression().getVars()) {
            Object value = model.getValue(var);
            vars.put(var, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
        }
        return FormulaEngine.execExcelFormula(parameter.getBOSExpression().getExpression(), vars);
    }
}
