/*
 * An integration object for one part of a split object; it keeps the object from before the split
 * so quantities can still be read from the unsplit values.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.math.BigDecimal;

/**
 * @description: 拆分后的集成对象，记录拆分前的原始对象
 */
public class SplitIntegrationObject extends IntegrationObject {

    /**
     * 拆分前的原始对象
     */
    private final IntegrationObject originObject;

    /**
     * @param originObject  拆分前的原始对象
     * @param currentObject 拆分后的当前对象
     */
    public SplitIntegrationObject(IntegrationObject originObject, IntegrationObject currentObject) {
        // Only the bill and entry objects of the current part go to the base class; the origin is
        // just stored.
        super(currentObject.getBillObject(), currentObject.getEntryObject());
        this.originObject = originObject;
    }

    public IntegrationObject getOriginObject() {
        return originObject;
    }

    /**
     * 原始对象的主数量
     *
     * @param masterQtyPropName 主数量字段
     */
    @Override
    public BigDecimal getOriginMasterQty(String masterQtyPropName) {
        // Reads the field from the origin, not from this part, and casts it to BigDecimal, so
        // another value type throws ClassCastException. An origin of 10 split into parts of 4 and
        // 6 still gives 10 for each part.
        return (BigDecimal) originObject.getPropValue(masterQtyPropName);
    }
}
