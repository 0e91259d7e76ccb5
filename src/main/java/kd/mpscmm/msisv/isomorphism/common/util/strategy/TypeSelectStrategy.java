/*
 * Limits selection to fields compatible with a target field, on top of EntrySelectStrategy. The
 * target's data type is computed once via MetaHelper and compared with each candidate's: any
 * number type matches any other number type, other types must match exactly, and when both are
 * BasedataProp their base entity ids must also match. If the target property is null, only fields
 * with the same name as the target can be chosen.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.helper.MetaHelper;

/**
 * 按类型选择字段：只能选择与目标字段类型一致的字段
 * 数值字段之间可以互选；基础资料需为同一基础资料
 */
public class TypeSelectStrategy extends EntrySelectStrategy {

    /**
     * 目标字段
     */
    private final IDataEntityProperty targetProperty;

    /**
     * 目标字段标识
     */
    private final String targetPropName;

    /**
     * 目标字段数据类型
     */
    private final String targetDataType;

    public TypeSelectStrategy(IDataEntityProperty targetProperty, String targetPropName) {
        this.targetProperty = targetProperty;
        this.targetPropName = targetPropName;
        // A null target leaves the type null, which also makes isPkSelectable return false.
        this.targetDataType = null == targetProperty ? null : MetaHelper.getProDataType(targetProperty);
    }

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        if (!super.isSelectable(property)) {
            return false;
        }
        // 无法解析目标字段时，只能选择同标识的字段
        if (null == targetProperty) {
            return StringUtils.equals(property.getName(), targetPropName);
        }
        String dataType = MetaHelper.getProDataType(property);
        if (isNumber(targetDataType)) {
            // e.g. a QTY target accepts AMOUNT, DECIMAL, INTEGER and LONG fields as well as QTY.
            return isNumber(dataType);
        }
        if (!StringUtils.equals(targetDataType, dataType)) {
            return false;
        }
        // Equal types alone are not enough for base data: a material field matches another
        // material field but not a field pointing at a different base entity.
        if (targetProperty instanceof BasedataProp && property instanceof BasedataProp) {
            return StringUtils.equals(((BasedataProp) targetProperty).getBaseEntityId(),
                    ((BasedataProp) property).getBaseEntityId());
        }
        return true;
    }

    @Override
    public boolean isPkSelectable() {
        // Primary key nodes can be chosen only for a PK or LONG target.
        return PropertyDataType.PK.name().equals(targetDataType) || PropertyDataType.LONG.name().equals(targetDataType);
    }

    private static boolean isNumber(String dataType) {
        // A null type is never a number type.
        return null != dataType && Arrays.asList(PropertyDataType.getNumberType()).contains(dataType);
    }
}
