// Stands in for the Kingdee Cosmic platform: the main entity of a bill or base data, with all its entities and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private String appId;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** 单据头及所有分录实体 */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** 所有字段（含分录字段） */
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return allFields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 数据库路由：所属应用 */
    public String getDBRouteKey() {
        return appId == null ? "sys" : appId;
    }

    void register(EntityType entityType) {
        allEntities.put(entityType.getName(), entityType);
        for (DynamicProperty property : entityType.getProperties()) {
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName())
                && !(property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                allFields.putIfAbsent(property.getName(), property);
            }
        }
    }

    /**
     * 查找字段：字段标识、分录.字段标识，或基础资料.字段标识（沿基础资料取其属性）
     */
    public IDataEntityProperty findProperty(String propName) {
        if (propName == null) {
            return null;
        }
        int dot = propName.indexOf('.');
        if (dot < 0) {
            IDataEntityProperty property = allFields.get(propName);
            return property != null ? property : getProperty(propName);
        }
        String head = propName.substring(0, dot);
        String rest = propName.substring(dot + 1);
        EntityType entityType = allEntities.get(head);
        if (entityType != null) {
            return rest.indexOf('.') < 0 && entityType.getProperty(rest) != null ? entityType.getProperty(rest) : findProperty(rest);
        }
        IDataEntityProperty ref = allFields.get(head);
        if (ref instanceof BasedataProp) {
            return EntityMetadataCache.getDataEntityType(((BasedataProp) ref).getBaseEntityId()).findProperty(rest);
        }
        return null;
    }
}
