// Stands in for the Kingdee Cosmic platform: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** 保存操作：运行实体保存操作（类型 save）的校验器后保存，单据编号为空时编码 */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        // The option argument is ignored, and only the save operation's validators run before
        // storing, without the platform's operation plugins.
        BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> saveOperation = null;
        for (Map<String, Object> operation : entityType.getOperations()) {
            if ("save".equals(operation.get("type"))) {
                saveOperation = operation;
                break;
            }
        }
        return OperationServiceHelper.run(entityType, saveOperation, dataEntities);
    }
}
