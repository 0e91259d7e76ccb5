// Stands in for the Kingdee Cosmic platform: turns a filter condition into a QFilter, or into a formula and its description.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * 行的连接（logic）把该行与下一行相连，and 先于 or；括号按行上的 leftBracket / rightBracket。
 * 公式写法见 FormulaEngine：基础资料字段比较其主键（字段.id）。
 */
public class FilterBuilder {

    private static final Map<String, String> COMPARE_NAMES = new HashMap<>();

    static {
        COMPARE_NAMES.put("=", "等于");
        COMPARE_NAMES.put("!=", "不等于");
        COMPARE_NAMES.put(">", "大于");
        COMPARE_NAMES.put(">=", "大于或等于");
        COMPARE_NAMES.put("<", "小于");
        COMPARE_NAMES.put("<=", "小于或等于");
        COMPARE_NAMES.put("in", "等于其中之一");
        COMPARE_NAMES.put("not in", "不等于其中任何一个");
        COMPARE_NAMES.put("is null", "为空");
        COMPARE_NAMES.put("is not null", "不为空");
    }

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /** 构建 QFilter，由 getQFilter 取得（无条件时为 null） */
    public void buildFilter(boolean ignored) {
        Node root = parse();
        qFilter = root == null ? null : toQFilter(root);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** [0] 公式，[1] 描述；无条件时均为空串 */
    public String[] buildFilterScript() {
        Node root = parse();
        if (root == null) {
            return new String[]{"", ""};
        }
        return new String[]{toScript(root, false), toDescription(root)};
    }

    // ---------- 解析：行、括号、and / or ----------

    private static final class Node {
        private SimpleFilterRow row;
        private String logic;
        private final List<Node> children = new ArrayList<>();
    }

    private List<Object> tokens;
    private int pos;

    private Node parse() {
        tokens = new ArrayList<>();
        pos = 0;
        List<SimpleFilterRow> rows = new ArrayList<>();
        if (filterCondition != null && filterCondition.getFilterRow() != null) {
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                if (row != null && row.getFieldName() != null && !row.getFieldName().trim().isEmpty()) {
                    rows.add(row);
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            addBrackets(row.getLeftBracket(), "(");
            tokens.add(row);
            addBrackets(row.getRightBracket(), ")");
            if (i < rows.size() - 1) {
                tokens.add("or".equalsIgnoreCase(trim(row.getLogic())) ? "or" : "and");
            }
        }
        if (tokens.isEmpty()) {
            return null;
        }
        Node root = parseLogic("or");
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("过滤条件的括号不匹配");
        }
        return root;
    }

    private void addBrackets(String brackets, String bracket) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (String.valueOf(c).equals(bracket)) {
                    tokens.add(bracket);
                }
            }
        }
    }

    private Node parseLogic(String logic) {
        Node first = "or".equals(logic) ? parseLogic("and") : parseFactor();
        Node group = null;
        while (pos < tokens.size() && logic.equals(tokens.get(pos))) {
            pos++;
            if (group == null) {
                group = new Node();
                group.logic = logic;
                group.children.add(first);
            }
            group.children.add("or".equals(logic) ? parseLogic("and") : parseFactor());
        }
        return group == null ? first : group;
    }

    private Node parseFactor() {
        Object token = pos < tokens.size() ? tokens.get(pos++) : null;
        if ("(".equals(token)) {
            Node node = parseLogic("or");
            if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                throw new IllegalArgumentException("过滤条件的括号不匹配");
            }
            return node;
        }
        if (token instanceof SimpleFilterRow) {
            Node node = new Node();
            node.row = (SimpleFilterRow) token;
            return node;
        }
        throw new IllegalArgumentException("过滤条件的括号不匹配");
    }

    // ---------- 输出 ----------

    private QFilter toQFilter(Node node) {
        if (node.row != null) {
            String field = node.row.getFieldName().trim();
            String cp = compareType(node.row);
            List<Object> values = values(node.row);
            if ("in".equals(cp) || "not in".equals(cp)) {
                return new QFilter(field, cp, values);
            }
            return new QFilter(field, cp, values.isEmpty() ? null : values.get(0));
        }
        QFilter filter = toQFilter(node.children.get(0));
        for (int i = 1; i < node.children.size(); i++) {
            QFilter next = toQFilter(node.children.get(i));
            filter = "and".equals(node.logic) ? filter.and(next) : filter.or(next);
        }
        return filter;
    }

    private String toScript(Node node, boolean nested) {
        if (node.row == null) {
            StringJoiner joiner = new StringJoiner(" " + node.logic + " ", nested ? "(" : "", nested ? ")" : "");
            for (Node child : node.children) {
                joiner.add(toScript(child, true));
            }
            return joiner.toString();
        }
        IDataEntityProperty property = property(node.row);
        String var = property instanceof BasedataProp ? node.row.getFieldName().trim() + ".id" : node.row.getFieldName().trim();
        String cp = compareType(node.row);
        List<Object> values = values(node.row);
        boolean text = !isNumber(property) && !isBoolean(property) && !(property instanceof BasedataProp);
        switch (cp) {
            case "in":
            case "not in":
                StringJoiner joiner = new StringJoiner("in".equals(cp) ? " or " : " and ", "(", ")");
                for (Object value : values) {
                    joiner.add(var + ("in".equals(cp) ? " = " : " <> ") + literal(value));
                }
                return values.isEmpty() ? ("in".equals(cp) ? "false" : "true") : joiner.toString();
            case "is null":
                return text ? "(" + var + " = null or " + var + " = '')" : var + " = null";
            case "is not null":
                return text ? "(" + var + " <> null and " + var + " <> '')" : var + " <> null";
            default:
                return var + " " + ("!=".equals(cp) ? "<>" : cp) + " " + literal(values.isEmpty() ? null : values.get(0));
        }
    }

    private String toDescription(Node node) {
        if (node.row == null) {
            StringJoiner joiner = new StringJoiner("and".equals(node.logic) ? " 并且 " : " 或者 ");
            for (Node child : node.children) {
                joiner.add(child.row == null ? "(" + toDescription(child) + ")" : toDescription(child));
            }
            return joiner.toString();
        }
        String cp = compareType(node.row);
        StringBuilder text = new StringBuilder(displayName(node.row.getFieldName().trim())).append(' ').append(COMPARE_NAMES.get(cp));
        if (!cp.startsWith("is ")) {
            StringJoiner joiner = new StringJoiner(", ");
            for (Object value : values(node.row)) {
                joiner.add(String.valueOf(value));
            }
            text.append(' ').append(joiner);
        }
        return text.toString();
    }

    // ---------- 字段与值 ----------

    private IDataEntityProperty property(SimpleFilterRow row) {
        IDataEntityProperty property = entityType.findProperty(row.getFieldName().trim());
        if (property == null) {
            throw new IllegalArgumentException("实体" + entityType.getName() + "中不存在字段" + row.getFieldName());
        }
        return property;
    }

    private static String compareType(SimpleFilterRow row) {
        String cp = trim(row.getCompareType()).toLowerCase().replaceAll("\\s+", " ");
        if ("<>".equals(cp)) {
            cp = "!=";
        }
        if (!COMPARE_NAMES.containsKey(cp)) {
            throw new IllegalArgumentException("不支持的比较符：" + row.getCompareType());
        }
        return cp;
    }

    /** 按字段类型转换条件值：数值字段为 BigDecimal，布尔字段为 Boolean，基础资料为主键，其余为文本 */
    private List<Object> values(SimpleFilterRow row) {
        IDataEntityProperty property = property(row);
        List<Object> values = new ArrayList<>();
        for (Object value : row.getValue() == null ? new ArrayList<>() : row.getValue()) {
            if (value == null || value.toString().trim().isEmpty() && property.getPropertyType() != String.class) {
                values.add(null);
            } else if (property instanceof BasedataProp) {
                values.add(value.toString().matches("-?\\d+") ? (Object) Long.valueOf(value.toString()) : value.toString());
            } else if (isNumber(property)) {
                values.add(new BigDecimal(value.toString().trim()));
            } else if (isBoolean(property)) {
                values.add("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            } else {
                values.add(value.toString());
            }
        }
        return values;
    }

    private static boolean isNumber(IDataEntityProperty property) {
        return property.getPropertyType() != null && Number.class.isAssignableFrom(property.getPropertyType());
    }

    private static boolean isBoolean(IDataEntityProperty property) {
        return property.getPropertyType() == Boolean.class;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String text = value.toString();
        return text.contains("'") ? "\"" + text + "\"" : "'" + text + "'";
    }

    /** 字段的显示名：分录前缀略去，基础资料.属性 显示为 基础资料名.属性名 */
    private String displayName(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && entityType.getAllEntities().containsKey(key.substring(0, dot))) {
            key = key.substring(dot + 1);
            dot = key.indexOf('.');
        }
        IDataEntityProperty property = entityType.findProperty(key);
        String name = property == null ? key : property.getDisplayName().getLocaleValue();
        if (dot > 0) {
            IDataEntityProperty head = entityType.findProperty(key.substring(0, dot));
            name = (head == null ? key.substring(0, dot) : head.getDisplayName().getLocaleValue()) + "." + name;
        }
        return name;
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}
