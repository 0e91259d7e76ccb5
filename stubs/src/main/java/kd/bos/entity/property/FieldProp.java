// Stands in for the Kingdee Cosmic platform: a field of a plain value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
