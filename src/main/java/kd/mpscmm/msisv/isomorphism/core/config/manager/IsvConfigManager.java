/*
 * Loads the enabled listener configs for an entity and operation in two steps: a light query for
 * ids filtered by monitored entity number, operation and enable flag, then a full load of those
 * ids with their entries, sorted by number so that listeners run in a stable order. Blank input or
 * no match gives an empty array.
 */
package kd.mpscmm.msisv.isomorphism.core.config.manager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 监听配置加载
 */
public class IsvConfigManager {

    private static final Log log = LogFactory.getLog(IsvConfigManager.class);

    /**
     * 生态接入监听配置实体
     */
    public static final String LISTENER_ENTITY = "msisv_ecologicmonitor";

    /**
     * 加载启用的监听配置：监听对象、监听操作与当前单据操作一致
     * 返回完整数据包（含动作分录actionentry：type、pushaction、updateaction、serviceactionjson_tag）
     *
     * @param entityNumber 监听对象（单据标识）
     * @param operationKey 监听操作
     */
    public static DynamicObject[] loadListenerConfigs(String entityNumber, String operationKey) {
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(operationKey)) {
            return new DynamicObject[0];
        }
        // The monitored object is matched by its number, i.e. the entity identifier.
        QFilter qFilter = new QFilter("monitorobj.number", "=", entityNumber);
        qFilter.and("monitoroperation", "=", operationKey);
        // 只支持启用状态
        qFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection rows = QueryServiceHelper.query(LISTENER_ENTITY, "id", qFilter.toArray());
        if (CollectionUtils.isEmpty(rows)) {
            return new DynamicObject[0];
        }
        // distinct removes ids that repeat across query rows; the order follows the query rows.
        List<Object> ids = rows.stream().map(row -> row.get("id")).distinct().collect(Collectors.toList());
        // Full data packages are loaded with the listener entity's metadata, so the action entries
        // come with them.
        DynamicObject[] configObjects = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType(LISTENER_ENTITY));
        // 按编码排序，保证执行顺序稳定
        Arrays.sort(configObjects, Comparator.comparing(item -> StringUtils.defaultString(item.getString("number"))));
        log.info("监听配置[{}][{}]数量:{}", entityNumber, operationKey, configObjects.length);
        return configObjects;
    }
}
