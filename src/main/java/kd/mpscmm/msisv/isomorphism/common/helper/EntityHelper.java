/*
 * Answers two metadata questions: which entry a field sits in, and whether a base data entity is a
 * material business-info entity whose masterid field refers to bd_material. The second answer is
 * cached per entity number in a concurrent map shared by all threads, so each entity's metadata is
 * parsed once.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体元数据辅助
 */
public class EntityHelper {

    private static final Log log = LogFactory.getLog(EntityHelper.class);

    /**
     * 物料
     */
    private static final String MATERIAL = "bd_material";

    /**
     * 物料业务信息的主物料字段
     */
    private static final String MASTER_ID = "masterid";

    /**
     * 实体是否为物料业务信息的缓存
     */
    private static final Map<String, Boolean> MATERIAL_INFO_CACHE = new ConcurrentHashMap<>(16);

    /**
     * 查找字段所在的分录
     *
     * @param entityNumber 单据标识
     * @param fieldKey     字段标识（可带分录前缀）
     * @return 分录标识，字段在单据头上时返回null
     */
    public static String findEntryType(String entityNumber, String fieldKey) {
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey)) {
            return null;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, fieldKey);
        // A field whose parent is an EntryType belongs to that entry; header fields fall through
        // to the prefix check.
        if (null != property && property.getParent() instanceof EntryType) {
            return property.getParent().getName();
        }
        // 分录.基础资料.属性 之类的字段，按分录前缀判断
        String[] keys = fieldKey.split("\\.");
        // This fallback covers dotted paths whose property is not resolved to an entry field: if
        // the first segment of "billentry.material.name" names an entry, "billentry" is returned.
        if (keys.length > 1) {
            EntityType entityType = mainEntityType.getAllEntities().get(keys[0]);
            if (entityType instanceof EntryType) {
                return entityType.getName();
            }
        }
        return null;
    }

    /**
     * 是否为物料业务信息（主物料字段masterid为物料的基础资料，如物料库存信息）
     *
     * @param entityNumber 基础资料标识
     */
    public static boolean isMaterialInfoProp(String entityNumber) {
        // bd_material itself is rejected before the cache is touched, as are blank numbers.
        if (StringUtils.isBlank(entityNumber) || MATERIAL.equals(entityNumber)) {
            return false;
        }
        // computeIfAbsent runs checkMaterialInfo only on the first request for a number; later
        // calls read the cached answer.
        return MATERIAL_INFO_CACHE.computeIfAbsent(entityNumber, EntityHelper::checkMaterialInfo);
    }

    private static boolean checkMaterialInfo(String entityNumber) {
        try {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            if (null == mainEntityType) {
                return false;
            }
            IDataEntityProperty masterProp = mainEntityType.findProperty(MASTER_ID);
            return masterProp instanceof BasedataProp && MATERIAL.equals(((BasedataProp) masterProp).getBaseEntityId());
        } catch (Exception e) {
            log.info("无法解析实体元数据:{}", entityNumber);
            return false;
        }
    }
}
