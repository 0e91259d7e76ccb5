/*
 * Evaluates formulas and reads property values against one entry row by wrapping that row in a
 * RowDataModel built from the row's entity name and the main entity metadata. getExpressionValue
 * hands the formula, the platform function library and the active row to CalcExprParser.
 * getPropValue first checks that the property exists on the main entity, then reads it through the
 * row context. Both methods are static and share no state.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式相关辅助类
 * 
 */
public class FormulaHelper {
	
    /**
     * 获取表达式值
     * @param entryObj
     * @param formula
     * @return
     */
    public static Object getExpressionValue(MainEntityType mainEntityType, DynamicObject entryObj, String formula) {
        // A null or blank formula returns null without building any model.
        if (StringUtils.isBlank(formula)) {
            return null;
        }
        
        // entryObj is dereferenced without a null check, so callers must pass a row.
        String entryName = entryObj.getDataEntityType().getName();
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);

        ExpressionParameter expressionParameter = new ExpressionParameter(formula, rowDataModel);
        FunctionManage functionManage = FunctionManage.get();
        // Registers the function library so that functions named in the formula can be resolved
        // during evaluation.
        expressionParameter.setFcunLib(functionManage);
        // Field references in the formula are resolved against this row's values.
        expressionParameter.setActiveRow(entryObj);
        return CalcExprParser.getExpressionValue(expressionParameter);
    }

    /**
     * 获取属性值
     * @param entryEntity
     * @param propName
     * @return
     */
    public static Object getPropValue(MainEntityType mainEntityType, DynamicObject entryEntity, String propName) {
    	if (null == entryEntity) {
            return null;
        }

        // The lookup uses mainEntityType rather than the row's own type, so an unknown name
        // returns null instead of reaching getValue.
        if (null == RowDataModel.findProperty(mainEntityType, propName)) {
            return null;
        }

        IDataEntityType entryType = entryEntity.getDataEntityType();

        final MainEntityType meta = entryType instanceof MainEntityType
            ? (MainEntityType)entryType
            : mainEntityType; // 实体本身是主实体时使用其自身元数据
        RowDataModel rowDataModel = new RowDataModel(entryType.getName(), meta);
        // The row context must be set before getValue, which reads from it.
        rowDataModel.setRowContext(entryEntity);
        return rowDataModel.getValue(propName);
    }
}
