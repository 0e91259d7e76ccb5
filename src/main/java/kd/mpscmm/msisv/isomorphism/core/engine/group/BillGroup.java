/*
 * Splits a list of integration objects into groups whose members share the same values for the
 * configured source match properties. groupBy first fetches BOTP relation field values keyed by
 * source entry id. It then builds one key map per object through buildGroupKey and uses that map
 * as a LinkedHashMap key, so groups come back in the order their first member appeared. getPKValue
 * normalizes each raw value, so that keys compare ids or Chinese locale text instead of whole
 * objects.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.helper.BotpRelationHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.EntityHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 单据分组
 */
public class BillGroup {
    private static final Log log = LogFactory.getLog(BillGroup.class);

    /**
     * 根据匹配条件对给定集合进行分组
     *
     * @param matchConditionConfig 匹配条件
     */
    public static List<IntegrationGroup> groupBy(MatcherConfig matchConditionConfig,
                                                 List<IntegrationObject> integrationObjectList) {
        /* 根据分组字段及对应的值进行分组，相同的为一组，其中LinkedHashMap确保元素的插入顺序 */
        //botp匹配属性字段 <源单分录id，(字段，值)>
        Map<Long, Map<String, Object>> botpFieldValMap = BotpRelationHelper.findBotpRelation(matchConditionConfig, integrationObjectList);
        // Keys are whole maps, so two objects share a group only when every property name maps to
        // an equal value; map equality does not depend on HashMap iteration order.
        Map<Map<String, Object>, IntegrationGroup> map = new LinkedHashMap<>();
        for (IntegrationObject integrationObject : integrationObjectList) {
            Map<String, Object> groupKey = buildGroupKey(matchConditionConfig, integrationObject, botpFieldValMap);
            // An empty key arises in BOTP mode when the entry has no relation values, or when no
            // match properties are configured; such objects are left out of every group instead of
            // being collected together.
            if (groupKey.isEmpty()) {
                continue;
            }
            IntegrationGroup integrationGroup = map.get(groupKey);
            if (integrationGroup != null) {
                integrationGroup.add(integrationObject);
                continue;
            }
            List<IntegrationObject> list = new ArrayList<>();
            list.add(integrationObject);
            // The first object seen with a given key creates the group, and that object's key map
            // becomes the group's key.
            map.put(groupKey, new IntegrationGroup(groupKey, list));
        }
        return new ArrayList<>(map.values());
    }

    private static Map<String, Object> buildGroupKey(MatcherConfig matchConditionConfig,
                                                     IntegrationObject integrationObject, Map<Long, Map<String, Object>> botpFieldValMap) {
        List<MatcherPropConfig> matcherList = matchConditionConfig.getMatcherPropConfigList();
        Map<String, Object> groupKey = new HashMap<>(CollectionUtils.size(matcherList));
        for (MatcherPropConfig matcherPropConfig : matcherList) {
            String propName = matcherPropConfig.getSourcePropName();
            if (matchConditionConfig.isBotpMatch()) {
                // In BOTP mode, values come from the relation map looked up by this object's entry
                // id rather than from the object itself.
                Map<String, Object> entryFieldValMap = botpFieldValMap.get(integrationObject.getEntryPkValue());
                if (ObjectUtils.isNotEmpty(entryFieldValMap)) {
                    String sourcePropName = matcherPropConfig.getSourcePropName();
                    Object propValue = entryFieldValMap.get(sourcePropName);
                    // Null values are stored as they are, so objects that all lack a property
                    // still share that key component.
                    groupKey.put(propName, getPKValue(propValue));
                } else {
                    // A missing or empty relation map abandons the whole key, so a partially
                    // filled key is never returned.
                    return Collections.emptyMap();
                }
            } else {
                Object propValue = integrationObject.getPropValue(propName);
                groupKey.put(propName, getPKValue(propValue));
            }
        }
        return groupKey;
    }

    /**
     * For a DynamicObject this returns its primary key, except for material-info entity types,
     * where it returns the pk of the "masterid" reference. Records sharing one master therefore
     * group together. An OrmLocaleValue is reduced to its zh_CN text, and any other value is
     * returned unchanged.
     */
    private static Object getPKValue(Object propValue) {
        if (propValue == null) {
            return null;
        }
        if (propValue instanceof DynamicObject) {
            DynamicObject dym = (DynamicObject) propValue;
            String entityType = dym.getDataEntityType().getName();
            if (EntityHelper.isMaterialInfoProp(entityType)) {
                return dym.getDynamicObject("masterid").getPkValue();
            }
            return dym.getPkValue();
        } else if (propValue instanceof OrmLocaleValue) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) propValue;
            return ormLocaleValue.getLocaleValue_zh_CN();
        }
        return propValue;
    }
}
