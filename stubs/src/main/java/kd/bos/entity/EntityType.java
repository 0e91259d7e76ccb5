// Stands in for the Kingdee Cosmic platform: an entity of a bill (the header, an entry, a sub-entry, a link entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }
}
