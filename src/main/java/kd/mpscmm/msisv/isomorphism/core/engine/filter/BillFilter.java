/*
 * Narrows bills and entry rows by configured conditions. filter evaluates a formula expression
 * against each object's entry row through checkHighCondition. checkHighCondition resolves every
 * variable in the expression from that row and runs the formula engine. filterBySql narrows bill
 * ids with a serialized QFilter through a database query. In all three methods a blank condition
 * means no filtering.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BillFilter {

    public static List<IntegrationObject> filter(List<IntegrationObject> integrationObjectList, String filterExpression){
        if (CollectionUtils.isEmpty(integrationObjectList)){
            // Null or empty input returns an immutable empty list rather than the input itself.
            return Collections.emptyList();
        }
        if (StringUtils.isBlank(filterExpression)){
            // A blank expression returns the same list instance, not a copy.
            return integrationObjectList;
        }

        // The entity type is read from the first object's bill only, so all objects are expected
        // to belong to that same bill type.
        MainEntityType mainEntityType = (MainEntityType)integrationObjectList.get(0).getBillObject().getDataEntityType();
        return integrationObjectList.stream().filter(item -> {
            return checkHighCondition(mainEntityType, item.getEntryObject(), filterExpression);

        }).collect(Collectors.toList());
    }

    /**
     * 高级条件判断
     */
    public static boolean checkHighCondition(MainEntityType mainEntityType, DynamicObject dynamicObject, String filterExpression){
        if(StringUtils.isBlank(filterExpression)){
            return true;
        }
        // The row model is built on the entry's own entity name and bound to this row, so
        // variables in the expression resolve against this entry's fields.
        String entryName = dynamicObject.getDataEntityType().getName();
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);

        rowDataModel.setRowContext(dynamicObject);
        ExpressionParameter expressionParameter = new ExpressionParameter(filterExpression, rowDataModel);
        Set<String> vars = expressionParameter.getBOSExpression().getVars();
        Map<String, Object> params = new HashMap<>();
        for (String var : vars) {
            Object value = rowDataModel.getValue(var);
            // Multilingual values are replaced by their locale value, so the formula works on a
            // plain string instead of the whole locale map.
            if (value instanceof OrmLocaleValue){
                params.put(var, ((OrmLocaleValue)value).getLocaleValue());
                continue;
            }
            params.put(var, value);
        }
        // The expression must evaluate to a boolean. A null result fails on unboxing, and any
        // other result type fails the cast.
        return (boolean)FormulaEngine.execExcelFormula(filterExpression, params);
    }

    /**
     * 通过条件筛选单据
     * @param filter 序列化的过滤条件
     */
    public static List<Long> filterBySql(String entityNumber, List<Long> billIds, String filter){
        if (StringUtils.isBlank(filter)){
            return billIds;
        }

        // Keeps only the given ids that also match the stored condition. The result follows the
        // query's row order, not the order of billIds.
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and(QFilter.fromSerializedString(filter));
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id", qFilter.toArray(), null);
        return collection.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }
}
