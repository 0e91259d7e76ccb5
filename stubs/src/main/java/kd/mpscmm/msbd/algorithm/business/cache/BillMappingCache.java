// Stands in for the Kingdee Cosmic platform: the registered amount-algorithm mappings by bill and entry.
package kd.mpscmm.msbd.algorithm.business.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;

public class BillMappingCache {

    private static final BillMappingCache INSTANCE = new BillMappingCache();

    private final Map<String, CalBillModelConfig> configs = new ConcurrentHashMap<>();

    public static BillMappingCache getInstance() {
        return INSTANCE;
    }

    /** 登记（或替换）一个单据分录的映射 */
    public void register(CalBillModelConfig config) {
        configs.put(config.getEntityNumber() + "." + config.getEntryNumber(), config);
    }

    /** 取消一个单据分录的映射 */
    public void remove(String entityNumber, String entryNumber) {
        configs.remove(entityNumber + "." + entryNumber);
    }

    /** 单据分录的映射，未登记时为 null */
    public CalBillModelConfig getModelConfig(String entityNumber, String entryNumber) {
        return configs.get(entityNumber + "." + entryNumber);
    }
}
