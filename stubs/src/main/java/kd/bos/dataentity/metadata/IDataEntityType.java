// Stands in for the Kingdee Cosmic platform: the type of a data entity (a bill, an entry, a query row).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import java.util.Collection;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    Collection<DynamicProperty> getProperties();

    IDataEntityProperty getPrimaryKey();

    Object createInstance();
}
