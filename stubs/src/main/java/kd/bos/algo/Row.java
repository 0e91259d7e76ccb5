// Stands in for the Kingdee Cosmic platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }

    public Long getLong(String field) {
        return row.get(field) == null ? null : row.getLong(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return row.get(field) == null ? null : row.getBigDecimal(field);
    }

    public Boolean getBoolean(String field) {
        return row.getBoolean(field);
    }
}
