/*
 * Assigns a target property from the first matching item in a list of conditional values. A
 * conditional item applies only when its filter matches the target entry. A matching item yields
 * either its constant text or a formula evaluated on the relation entry.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditionType;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.mpscmm.msisv.isomorphism.common.helper.FormulaHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;

/**
 * 基于条件公式取值
 */
public enum ConditionFormulaAssigner implements AbstractPropAssigner {

    /**
     * 实例
     */
    INSTANCE;

    /**
     * Items are checked in order. An item that is not of type ByCondition, or that has no
     * condition, matches unconditionally and ends the search. Only the first built filter script
     * is checked, and only against the target entry. With ifconstant 1 the expression text itself
     * is returned; otherwise it is evaluated on the relation entry, which is the unit-converted
     * object for quantity targets. If no item matches, the result is null.
     */
    @Override
    public Object calcTargetPropVal(MasterQtyPropConfig masterQtyPropConfig, BillAssignConfig billAssignConfig, IntegrationObject relationObject, IntegrationObject targetObject) {
        MainEntityType tgtEntityType = EntityMetadataCache.getDataEntityType(targetObject.getBillNumber());
        CRValByConditions crValByConditions = billAssignConfig.getCrValByConditions();
        for (CRValByCondition item : crValByConditions.getItems()) {
            if (CRValByConditionType.ByCondition == item.getSelectType() && null != item.getCondition()) {
                CRCondition crCondition = item.getCondition();
                FilterBuilder filterBuilder = new FilterBuilder(tgtEntityType, crCondition.getFilterCondition());
                String[] filterScripts = filterBuilder.buildFilterScript();
                if (!BillFilter.checkHighCondition(tgtEntityType, targetObject.getEntryObject(), filterScripts[0])) {
                    continue;
                }
            }
            if (item.getIfconstant() == 1) {
                return item.getFormula().getExpression();
            } else {
                // 按公式从关联对象取值
                MainEntityType relEntityType = EntityMetadataCache.getDataEntityType(relationObject.getBillNumber());
                return FormulaHelper.getExpressionValue(relEntityType, relationObject.getEntryObject(), item.getFormula().getExpression());
            }
        }
        return null;
    }
}
