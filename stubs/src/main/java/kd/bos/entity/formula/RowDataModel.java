// Stands in for the Kingdee Cosmic platform: reads field values of a bill row (and its parent rows) by field key.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final MainEntityType mainEntityType;
    private DynamicObject rowContext;

    /**
     * entryName is ignored in this stub, unlike the platform, which binds the model to that entry;
     * getValue instead walks up from the row context to the field's entity.
     */
    public RowDataModel(String entryName, MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /**
     * 取值：字段、分录.字段、基础资料.字段；字段所在实体为当前行或其上级行，否则为 null
     */
    public Object getValue(String key) {
        if (rowContext == null || key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        String head = dot < 0 ? key : key.substring(0, dot);
        String entity;
        String path = key;
        if (dot > 0 && mainEntityType.getAllEntities().containsKey(head)) {
            entity = head;
            path = key.substring(dot + 1);
        } else {
            IDataEntityProperty property = mainEntityType.getAllFields().get(head);
            entity = property == null || property.getParent() == null
                ? rowContext.getDataEntityType().getName() : property.getParent().getName();
        }
        Object current = rowContext;
        while (current instanceof DynamicObject
            && !((DynamicObject) current).getDataEntityType().getName().equals(entity)) {
            current = ((DynamicObject) current).getParent();
        }
        if (!(current instanceof DynamicObject)) {
            return null;
        }
        DynamicObject row = (DynamicObject) current;
        String first = path.indexOf('.') < 0 ? path : path.substring(0, path.indexOf('.'));
        return row.containsProperty(first) ? row.get(path) : null;
    }

    /** 查找字段：字段、分录.字段、基础资料.字段 */
    public static IDataEntityProperty findProperty(MainEntityType mainEntityType, String key) {
        return mainEntityType == null ? null : mainEntityType.findProperty(key);
    }
}
