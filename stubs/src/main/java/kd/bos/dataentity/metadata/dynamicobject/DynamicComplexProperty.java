// Stands in for the Kingdee Cosmic platform: a property holding one referenced object (base data).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }
}
