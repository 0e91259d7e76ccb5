// Stands in for the Kingdee Cosmic platform: the amount algorithm of a mapped entry row (amount = qty x price).
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;

public class AlgorithmHelper {

    /**
     * 按映射重算行的金额：金额 = 数量 x 单价，映射了币别时按币别金额精度（amtprecision）四舍五入。
     * 不改动行，返回变化的字段 -> 新值；行未登记映射或缺数量、单价、金额字段时为空
     *
     * @param changedProp 引起计算的字段（数量或单价）
     */
    public static Map<String, Object> entryCalculate(String entityNumber, DynamicObject row, String changedProp) {
        Map<String, Object> changed = new HashMap<>();
        CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entityNumber, row.getDataEntityType().getName());
        if (config == null) {
            return changed;
        }
        String qty = config.getModelFieldBySrcField("qty");
        String price = config.getModelFieldBySrcField("price");
        String amount = config.getModelFieldBySrcField("amount");
        if (qty == null || price == null || amount == null) {
            return changed;
        }
        BigDecimal value = row.getBigDecimal(qty).multiply(row.getBigDecimal(price));
        DynamicObject currency = findCurrency(row, config.getModelFieldBySrcField("currency"));
        if (currency != null) {
            value = value.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        }
        if (value.compareTo(row.getBigDecimal(amount)) != 0) {
            changed.put(amount, value);
        }
        return changed;
    }

    /** 币别字段在行上或其上级（单据头）上 */
    private static DynamicObject findCurrency(DynamicObject row, String currencyProp) {
        Object current = row;
        while (currencyProp != null && current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            if (obj.containsProperty(currencyProp)) {
                return obj.getDynamicObject(currencyProp);
            }
            current = obj.getParent();
        }
        return null;
    }
}
