/*
 * Narrows the match-field choice for assignment: anything EntrySelectStrategy rejects stays
 * rejected, and primary key fields and the header's bill number field are rejected too, while
 * isPkSelectable reports false.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.PKFieldProp;

/**
 * 赋值字段选择策略：在匹配字段的基础上，排除主键及单据编号（不允许赋值）
 */
public class AssignEntrySelectStrategy extends EntrySelectStrategy {

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        if (!super.isSelectable(property)) {
            return false;
        }
        if (property instanceof PKFieldProp) {
            return false;
        }
        // 单据编号不允许赋值
        if (property.getParent() instanceof BillEntityType) {
            // Only header fields reach this check; a field is excluded when its name equals the
            // bill number property the header names.
            String billNoPropName = ((BillEntityType) property.getParent()).getBillNo();
            return !property.getName().equals(billNoPropName);
        }
        return true;
    }

    @Override
    public boolean isPkSelectable() {
        return false;
    }
}
