// Stands in for the Kingdee Cosmic platform: a parsed formula, giving the variables (field keys) it uses.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public Set<String> getVars() {
        return new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expression)));
    }
}
