// Stands in for the Kingdee Cosmic platform: deep copy of a data entity with its entries.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored in this stub, so every property is copied, unlike the platform
     * class, which with true copies only database-mapped properties.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        IDataEntityProperty primaryKey = source.getDataEntityType().getPrimaryKey();
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && primaryKey == property)) {
                Object value = source.get(name);
                target.set(name, value instanceof LocaleString ? copyLocale((LocaleString) value) : value);
            }
        }
        target.setParent(source.getParent());
        return target;
    }

    private static LocaleString copyLocale(LocaleString value) {
        LocaleString copy = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
        copy.putAll(value);
        return copy;
    }
}
