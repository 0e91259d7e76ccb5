// Stands in for the Kingdee Cosmic platform: evaluates a formula (handed on to commons-jexl3) over named variables.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

/**
 * 公式写法：字段标识作变量（可带点，如 billentry.qty），比较用 = <> != > >= < <=，逻辑用 and / or / not（大小写均可），
 * 字符串用单引号或双引号
 */
public class FormulaEngine {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).safe(true).create();

    public static Object execExcelFormula(String formula, Map<String, Object> params) {
        JexlScript script = JEXL.createScript(normalize(formula));
        MapContext context = new MapContext();
        if (params != null) {
            params.forEach(context::set);
        }
        return script.execute(context);
    }

    /** 公式中的变量（字段路径） */
    public static String[] extractVariables(String formula) {
        JexlScript script = JEXL.createScript(normalize(formula));
        List<String> vars = new ArrayList<>();
        for (List<String> path : script.getVariables()) {
            vars.add(String.join(".", path));
        }
        return vars.toArray(new String[0]);
    }

    /** 把平台公式的写法换成 JEXL 的写法，引号内不动 */
    static String normalize(String formula) {
        StringBuilder out = new StringBuilder();
        StringBuilder word = new StringBuilder();
        char quote = 0;
        char[] chars = formula.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (quote != 0) {
                out.append(c);
                if (c == quote) {
                    quote = 0;
                }
                continue;
            }
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                word.append(c);
                continue;
            }
            flushWord(out, word);
            char next = i + 1 < chars.length ? chars[i + 1] : 0;
            char prev = out.length() > 0 ? out.charAt(out.length() - 1) : 0;
            if (c == '\'' || c == '"') {
                quote = c;
                out.append(c);
            } else if (c == '<' && next == '>') {
                out.append("!=");
                i++;
            } else if (c == '=' && next != '=' && prev != '=' && prev != '!' && prev != '<' && prev != '>') {
                out.append("==");
            } else {
                out.append(c);
            }
        }
        flushWord(out, word);
        return out.toString();
    }

    private static void flushWord(StringBuilder out, StringBuilder word) {
        String text = word.toString();
        String lower = text.toLowerCase();
        if ("and".equals(lower) || "or".equals(lower) || "not".equals(lower) || "null".equals(lower)
            || "true".equals(lower) || "false".equals(lower)) {
            out.append(lower);
        } else {
            out.append(text);
        }
        word.setLength(0);
    }
}
