// Stands in for the Kingdee Cosmic platform: loads whole data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // The selectProperties argument is ignored, so whole stored entities are returned with
        // every field. The platform's load returns objects that hold only the listed properties.
        return MemoryStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, IDataEntityType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject dataEntity = MemoryStore.get(type.getName(), pk);
            if (dataEntity != null) {
                result.add(dataEntity);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return toMap(load(pkArray, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] dataEntities) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            map.put(dataEntity.getPkValue(), dataEntity);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 把数据包中基础资料字段换为库中的完整数据 */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object dataEntity : dataEntities) {
            MemoryStore.fillReferences((DynamicObject) dataEntity, 2);
        }
    }
}
