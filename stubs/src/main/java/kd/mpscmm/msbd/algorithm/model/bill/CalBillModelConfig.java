// Stands in for the Kingdee Cosmic platform: the amount-algorithm mapping of one bill entry (model field -> bill field).
package kd.mpscmm.msbd.algorithm.model.bill;

import java.util.HashMap;
import java.util.Map;

public class CalBillModelConfig {

    private final String entityNumber;
    private final String entryNumber;
    private final Map<String, String> fields = new HashMap<>();

    /**
     * @param entryNumber 分录标识；单据头上的计算为单据标识
     */
    public CalBillModelConfig(String entityNumber, String entryNumber) {
        this.entityNumber = entityNumber;
        this.entryNumber = entryNumber;
    }

    /** 模型字段（qty、price、amount、material、unit、currency）对应的单据字段 */
    public CalBillModelConfig map(String modelField, String billField) {
        fields.put(modelField, billField);
        return this;
    }

    public String getModelFieldBySrcField(String modelField) {
        return fields.get(modelField);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntryNumber() {
        return entryNumber;
    }
}
