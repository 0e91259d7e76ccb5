// Stands in for the Kingdee Cosmic platform: the property of a bill (or entry row) holding an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
