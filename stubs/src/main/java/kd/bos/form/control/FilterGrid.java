// Stands in for the Kingdee Cosmic platform: a filter grid control, holding the fields a plug-in offers and the rows the user sets.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;

public class FilterGrid extends Control {

    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** 可选的过滤字段：每项 fieldName（字段标识）、fieldCaption（显示名） */
    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** 显示的条件；null 为没有条件 */
    public void setFilterCondition(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** 替身：用户加一行条件（与下一行以 and 相连）；字段不在可选字段中时抛出异常 */
    public void addFilterRow(String fieldName, String compareType, Object... values) {
        if (filterColumns.stream().noneMatch(column -> fieldName.equals(column.get("fieldName")))) {
            throw new IllegalArgumentException("过滤表格" + getKey() + "中没有字段" + fieldName);
        }
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setValue(new ArrayList<>(Arrays.asList(values)));
        row.setLogic("and");
        filterGridState.filterCondition.getFilterRow().add(row);
    }

    /** 过滤表格的状态：用户设置的条件 */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
