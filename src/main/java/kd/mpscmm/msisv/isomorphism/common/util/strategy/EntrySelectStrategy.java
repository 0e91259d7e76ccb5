/*
 * Base selection rule: it rejects null, fields of link entries and collection-valued fields, and
 * allows every other header or entry field.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.LinkEntryType;

/**
 * 匹配字段选择策略：单据头及分录上的单值字段可选（用于匹配关系分录）
 */
public class EntrySelectStrategy implements IColsSelectStrategy {

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        if (null == property) {
            return false;
        }
        // 关联关系分录不可选
        if (property.getParent() instanceof LinkEntryType) {
            return false;
        }
        // 多选基础资料等集合字段无法作为匹配条件
        Class<?> propertyType = property.getPropertyType();
        // A property with no known type counts as selectable.
        return null == propertyType || !DynamicObjectCollection.class.isAssignableFrom(propertyType);
    }
}
