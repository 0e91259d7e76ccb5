// Stands in for the Kingdee Cosmic platform: a query condition (property, compare, value), joined with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** QFilter.of 的表达式 */
    private String formula;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter() {
    }

    /** 表达式条件，? 依次替换为参数 */
    public static QFilter of(String formula, Object... params) {
        QFilter filter = new QFilter();
        StringBuilder text = new StringBuilder();
        int index = 0;
        for (char c : formula.toCharArray()) {
            if (c == '?' && params != null && index < params.length) {
                Object param = params[index++];
                text.append(param instanceof String ? "'" + param + "'" : String.valueOf(param));
            } else {
                text.append(c);
            }
        }
        filter.formula = text.toString();
        return filter;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 条件涉及的属性路径 */
    public Set<String> getProperties() {
        Set<String> properties = new LinkedHashSet<>();
        if (formula != null) {
            properties.addAll(Arrays.asList(FormulaEngine.extractVariables(formula)));
        } else if (!isConstant(property)) {
            properties.add(property);
        }
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    /**
     * 在一行数据上求值：按顺序合并 and / or
     *
     * @param resolver 属性路径 -> 该行的值
     */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (formula != null) {
            Map<String, Object> vars = new HashMap<>();
            for (String var : FormulaEngine.extractVariables(formula)) {
                vars.put(var, normalize(resolver.apply(var)));
            }
            return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(formula, vars));
        }
        Object left = normalize(isConstant(property) ? new BigDecimal(property) : resolver.apply(property));
        switch (cp) {
            case "=":
                return compare(left, value) == 0;
            case "!=":
            case "<>":
                return compare(left, value) != 0;
            case ">":
                return left != null && compare(left, value) > 0;
            case ">=":
                return left != null && compare(left, value) >= 0;
            case "<":
                return left != null && compare(left, value) < 0;
            case "<=":
                return left != null && compare(left, value) <= 0;
            case "in":
                return inValues(left);
            case "not in":
                return !inValues(left);
            case "like":
                return left != null && String.valueOf(left).matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private boolean inValues(Object left) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            values = list;
        } else {
            values = java.util.Collections.singletonList(value);
        }
        for (Object item : values) {
            if (compare(left, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConstant(String property) {
        return property != null && property.matches("-?\\d+(\\.\\d+)?");
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        BigDecimal l = toNumber(left);
        BigDecimal r = toNumber(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable<Object>) left).compareTo(right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && "true".equals(value)) {
            return BigDecimal.ONE;
        }
        if (value instanceof String && "false".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        json.put("formula", formula);
        JSONArray nestArray = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject item = new JSONObject();
            item.put("op", nest[0]);
            item.put("filter", ((QFilter) nest[1]).toJson());
            nestArray.add(item);
        }
        json.put("nests", nestArray);
        return json;
    }

    public static QFilter fromSerializedString(String serialized) {
        return fromJson(JSON.parseObject(serialized));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter();
        filter.property = json.getString("property");
        filter.cp = json.getString("cp");
        filter.value = json.get("value");
        filter.formula = json.getString("formula");
        JSONArray nestArray = json.getJSONArray("nests");
        for (int i = 0; nestArray != null && i < nestArray.size(); i++) {
            JSONObject item = nestArray.getJSONObject(i);
            filter.nests.add(new Object[]{item.getString("op"), fromJson(item.getJSONObject("filter"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
