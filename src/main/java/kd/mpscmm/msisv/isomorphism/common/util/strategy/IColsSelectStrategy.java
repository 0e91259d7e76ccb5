/*
 * Decides which field tree nodes may be selected; primary key nodes are selectable unless an
 * implementation overrides isPkSelectable.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段选择策略：决定字段树中可以选择的字段
 */
public interface IColsSelectStrategy {

    /**
     * 字段是否可选
     *
     * @param property 字段
     */
    boolean isSelectable(IDataEntityProperty property);

    /**
     * 主键（单据头、分录的内码）是否可选
     */
    default boolean isPkSelectable() {
        return true;
    }
}
