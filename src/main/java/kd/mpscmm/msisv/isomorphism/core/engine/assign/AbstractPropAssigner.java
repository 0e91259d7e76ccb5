/*
 * Defines the push assignment strategy. Each implementation computes a target property value, and
 * assignProp wraps that computation with unit conversion before it and precision rounding after
 * it. precision is shared by all implementations, and findAssigner maps a one-letter config type
 * to the enum singleton that implements it.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 下推赋值策略接口
 */
public interface AbstractPropAssigner {

    Log log = LogFactory.getLog(AbstractPropAssigner.class);

    Object calcTargetPropVal(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject);

    /**
     * For quantity target properties, the relation object is first converted to the target's unit,
     * so implementations see converted values. The computed value is then rounded and written to
     * the target property.
     */
    default void assignProp(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject) {
        String targetPropName = billAssignConfig.getTargetPropName();
        //判断获取到的是否是数量属性，是的话就要进行换算
        IDataEntityProperty targetProp = targetObject.findProperty(targetPropName);
        IntegrationObject convertedRelationObject = targetProp instanceof QtyProp
                ? UnitConvertUtils.convertUnit(relationObject, targetObject, masterQtyPropConfig)
                : relationObject;
        Object targetPropValue = calcTargetPropVal(masterQtyPropConfig, billAssignConfig, convertedRelationObject, targetObject);
        // 对赋值进行精度处理
        targetPropValue = precision(targetObject, targetPropName, targetPropValue);
        targetObject.setPropValue(targetPropName, targetPropValue);
    }

    /**
     * Only BigDecimal values are rounded. Other values, and values whose property or controlling
     * unit or currency is missing, are returned unchanged. Quantities take their scale from the
     * unit's precision and their rounding from precisionaccount: 2 rounds down, 3 rounds up,
     * anything else half-up. For example, 1.235 with unit precision 2 gives 1.23 for mode 2 and
     * 1.24 for mode 3. Amounts take the currency's amtprecision and always round half-up. Other
     * BigDecimal properties keep their own scale and pass through unchanged.
     */
    static Object precision(IntegrationObject integrationObject, String propName, Object value) {
        if (BooleanUtils.isFalse(value instanceof BigDecimal)) {
            return value;
        }
        IDataEntityProperty property = integrationObject.findProperty(propName);
        if (property == null) {
            log.warn("无法找到属性:{}", propName);
            return value;
        }
        BigDecimal decimalValue = (BigDecimal) value;
        int newScale = decimalValue.scale();
        // 精度舍入模式，默认使用四舍五入
        int roundingMode = 1;
        if (property instanceof QtyProp) {
            QtyProp qtyProp = (QtyProp) property;
            String relatedUnit = qtyProp.getControlPropName();
            DynamicObject unit = (DynamicObject) integrationObject.getPropValue(relatedUnit);
            if (Objects.isNull(unit)) {
                log.info("无法找到计量单位属性:{}", relatedUnit);
                return value;
            }
            newScale = unit.getInt("precision");
            roundingMode = unit.getInt("precisionaccount");
        } else if (property instanceof AmountProp) {
            AmountProp amountProp = (AmountProp) property;
            String currencyPropName = amountProp.getControlPropName();
            DynamicObject currency = (DynamicObject) integrationObject.getPropValue(currencyPropName);
            if (Objects.isNull(currency)) {
                log.info("无法找到币别属性:{}", currencyPropName);
                return value;
            }
            newScale = currency.getInt("amtprecision");
        }
        switch (roundingMode) {
            case 2:
                return decimalValue.setScale(newScale, RoundingMode.DOWN);
            case 3:
                return decimalValue.setScale(newScale, RoundingMode.UP);
            default:
                return decimalValue.setScale(newScale, RoundingMode.HALF_UP);
        }
    }

    /**
     * Codes A, B, C, D and F select an assigner, and any other code returns null, which callers
     * must handle. A null code throws NullPointerException from the string switch.
     */
    static AbstractPropAssigner findAssigner(String type) {
        switch (type) {
            case "A":
                return OverrideAssigner.INSTANCE;
            case "B":
                return AccumulateAssigner.INSTANCE;
            case "C":
                return CumulateAssigner.INSTANCE;
            case "D":
                return ProportionSplitAssigner.INSTANCE;
            case "F":
                return ConditionFormulaAssigner.INSTANCE;
            default:
                return null;
        }
    }

}
