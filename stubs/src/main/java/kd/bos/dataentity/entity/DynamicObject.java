// Stands in for the Kingdee Cosmic platform: a data entity (bill, entry row, base data, query row) of a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (DynamicProperty property : dataEntityType.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                values.put(property.getName(), new DynamicObjectCollection(itemType, this));
            } else {
                values.put(property.getName(), property.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty primaryKey = dataEntityType.getPrimaryKey();
        return primaryKey == null ? null : values.get(primaryKey.getName());
    }

    public boolean containsProperty(String propName) {
        return dataEntityType.getProperty(propName) != null;
    }

    /**
     * 取值：属性名，或以点连接的路径（如 material.number），沿引用对象逐级取值
     */
    public Object get(String propName) {
        if (dataEntityType.getProperty(propName) != null) {
            return values.get(propName);
        }
        int dot = propName.indexOf('.');
        if (dot > 0 && dataEntityType.getProperty(propName.substring(0, dot)) != null) {
            Object ref = values.get(propName.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(propName.substring(dot + 1));
            }
            return null;
        }
        throw new IllegalArgumentException("实体类型" + dataEntityType.getName() + "中不存在名为" + propName + "的属性");
    }

    public void set(String propName, Object value) {
        DynamicProperty property = dataEntityType.getProperty(propName);
        if (property == null) {
            throw new IllegalArgumentException("实体类型" + dataEntityType.getName() + "中不存在名为" + propName + "的属性");
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
            if (value != null) {
                rows.addAll((java.util.Collection<DynamicObject>) value);
            }
            value = rows;
        } else {
            value = property.convert(value);
        }
        values.put(propName, value);
        dataEntityState.setBizChanged(true);
    }

    public String getString(String propName) {
        Object value = get(propName);
        if (value == null) {
            return null;
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
    }

    public long getLong(String propName) {
        Object value = get(propName);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public BigDecimal getBigDecimal(String propName) {
        Object value = get(propName);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String propName) {
        Object value = get(propName);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) get(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) get(propName);
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
