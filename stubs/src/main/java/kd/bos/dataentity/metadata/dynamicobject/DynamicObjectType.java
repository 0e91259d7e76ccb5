// Stands in for the Kingdee Cosmic platform: the type of a DynamicObject, with its properties in order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private IDataEntityType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String primaryKeyName;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public void setPrimaryKey(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKeyName == null ? null : properties.get(primaryKeyName);
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
