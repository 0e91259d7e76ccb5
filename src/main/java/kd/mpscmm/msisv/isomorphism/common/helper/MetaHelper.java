/*
 * Builds the field tree of one bill as JSON, for dialogs that pick fields. The root node is the
 * bill header, with one node for each entry that is not a link entry. Optional primary-key nodes
 * come next, then field nodes that pass the excluded keys, the optional selection strategy and the
 * requested data types. Entry nodes are attached under their parent only after all fields have
 * been added, and entries that end up with no children are then pruned. getProDataType maps a
 * property to a PropertyDataType name and is the basis of the type filter. The strategy and the
 * entity number are fixed at construction and shared by every build.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.IColsSelectStrategy;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据字段树构建
 * 节点id为字段标识（分录字段带分录前缀，如 billentry.qty），text为字段名称
 */
public class MetaHelper {

    /**
     * Resource group passed to ResManager when loading the localized caption of the primary key.
     */
    private static final String SYSTEM_TYPE = "mpscmm-msisv-isomorphism";

    /**
     * Key of the primary key: the header uses plain "id", and an entry uses its entry name plus
     * ".id", for example "billentry.id".
     */
    private static final String PK = "id";

    /**
     * 字段选择策略，为空时不限制
     */
    private final IColsSelectStrategy selectStrategy;

    /**
     * 单据标识
     */
    private final String entityNumber;

    /**
     * A null strategy means no field is filtered out by strategy, and primary keys are allowed.
     */
    public MetaHelper(IColsSelectStrategy selectStrategy, String entityNumber) {
        this.selectStrategy = selectStrategy;
        this.entityNumber = entityNumber;
    }

    /**
     * 构建字段树json
     *
     * @param excludedKeys   不显示的字段（已选择的字段）
     * @param includePkField 是否包含主键（单据头、分录内码）
     * @param dataTypes      可选的字段类型，为空时不限制
     * @return 字段树json
     */
    public String buildTree2JSON(List<String> excludedKeys, boolean includePkField, PropertyDataType... dataTypes) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        String lang = RequestContext.get().getLang().name();
        // A null excludedKeys list is treated as empty, so nothing is excluded.
        Set<String> excludedKeySet = new HashSet<>(null == excludedKeys ? Collections.emptyList() : excludedKeys);
        excludedKeySet.remove(null);
        // An empty typeNames set means no type restriction. Calling with no varargs gives an empty
        // array, and only an explicit null skips the loop.
        Set<String> typeNames = new HashSet<>(4);
        if (null != dataTypes) {
            Arrays.stream(dataTypes).forEach(item -> typeNames.add(item.name()));
        }

        // 根节点为单据头
        JSONObject root = buildNode(entityNumber, "", loadEntityName(), true);
        // LinkedHashMap keeps metadata order, so the primary-key nodes and the later entry
        // attachment follow it. The root is registered under the main type name so the PK loop
        // also covers the header.
        Map<String, JSONObject> entityNodeMap = new LinkedHashMap<>(8);
        entityNodeMap.put(mainEntityType.getName(), root);

        // 分录节点（不含关联关系分录）
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        for (EntityType entityType : allEntities.values()) {
            // Link entries (such as billentry_lk) get no node, so their fields find no parent
            // below and are skipped.
            if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType)) {
                String entryName = entityType.getName();
                entityNodeMap.put(entryName, buildNode(entryName, "", getDisplayName(mainEntityType, entryName, lang), false));
            }
        }

        // 主键
        boolean pkSelectable = null == selectStrategy || selectStrategy.isPkSelectable();
        // Primary-key nodes need all three conditions: includePkField, the strategy's consent, and
        // either no type filter or PK among the types. Because they are added before any field,
        // they come first in each node's children.
        if (includePkField && pkSelectable && (typeNames.isEmpty() || typeNames.contains(PropertyDataType.PK.name()))) {
            String pkName = ResManager.loadKDString("内码", "UnionPushEditPlugin_7", SYSTEM_TYPE, new Object[0]);
            for (Map.Entry<String, JSONObject> entry : entityNodeMap.entrySet()) {
                // The root is recognized by identity, not by key, so the header key stays "id"
                // while an entry gets, for example, "billentry.id".
                String key = entry.getValue() == root ? PK : entry.getKey() + "." + PK;
                if (!excludedKeySet.contains(key)) {
                    addChild(entry.getValue(), buildNode(key, entry.getValue().getString("id"), pkName, false));
                }
            }
        }

        // 字段
        for (IDataEntityProperty property : mainEntityType.getAllFields().values()) {
            IDataEntityType parentType = property.getParent();
            if (null == parentType) {
                continue;
            }
            // Fields of an entry go to that entry's node, and every other field goes to the root.
            // A parent entry with no node (a link entry) gives null.
            JSONObject parentNode = parentType instanceof EntryType ? entityNodeMap.get(parentType.getName()) : root;
            if (null == parentNode) {
                continue;
            }
            // The prefix is only the direct parent entry, so a header field gives "billno" and an
            // entry field gives "billentry.qty". Exclusion and selection compare against this key.
            String key = parentNode == root ? property.getName() : parentType.getName() + "." + property.getName();
            if (excludedKeySet.contains(key)) {
                continue;
            }
            if (null != selectStrategy && !selectStrategy.isSelectable(property)) {
                continue;
            }
            // The type check uses getProDataType. For example, with dataTypes QTY and AMOUNT, only
            // QtyProp and AmountProp fields remain. A QtyProp never matches DECIMAL, because the
            // prop class is tested before the value type.
            if (!typeNames.isEmpty() && !typeNames.contains(getProDataType(property))) {
                continue;
            }
            addChild(parentNode, buildNode(key, parentNode.getString("id"), getDisplayName(property, lang), false));
        }

        // 分录节点挂在单据头（子分录挂在所属分录）的字段之后
        for (Map.Entry<String, JSONObject> entry : entityNodeMap.entrySet()) {
            if (entry.getValue() == root) {
                continue;
            }
            // The key always comes from allEntities, so the lookup finds the type. A parent that
            // is null, or that has no node (the header), attaches the entry to the root, while a
            // sub-entry attaches to its own entry.
            IDataEntityType parentType = allEntities.get(entry.getKey()).getParent();
            JSONObject parentNode = null == parentType ? root : entityNodeMap.getOrDefault(parentType.getName(), root);
            addChild(parentNode, entry.getValue());
        }

        // 去掉没有可选字段的分录
        Set<String> entryIds = new HashSet<>(entityNodeMap.keySet());
        entryIds.remove(mainEntityType.getName());
        removeEmptyEntry(root, entryIds);
        return root.toJSONString();
    }

    /**
     * 字段数据类型
     *
     * @param property 字段
     * @return 类型名称，见PropertyDataType
     */
    public static String getProDataType(IDataEntityProperty property) {
        // The order of checks matters: the platform prop classes are tested before the Java value
        // type. A quantity field therefore gives QTY even though its value is a BigDecimal.
        if (property instanceof PKFieldProp) {
            return PropertyDataType.PK.name();
        }
        if (property instanceof QtyProp) {
            return PropertyDataType.QTY.name();
        }
        if (property instanceof AmountProp) {
            return PropertyDataType.AMOUNT.name();
        }
        if (property instanceof BasedataProp) {
            return PropertyDataType.BASEDATA.name();
        }
        // The fallback goes by value type. For example, a double gives DECIMAL and a short gives
        // INTEGER, while byte matches no branch and falls through to OTHER.
        Class<?> propertyType = property.getPropertyType();
        if (null == propertyType) {
            return PropertyDataType.OTHER.name();
        }
        if (BigDecimal.class.isAssignableFrom(propertyType) || double.class == propertyType
                || Double.class == propertyType || float.class == propertyType || Float.class == propertyType) {
            return PropertyDataType.DECIMAL.name();
        }
        if (Integer.class == propertyType || int.class == propertyType
                || Short.class == propertyType || short.class == propertyType) {
            return PropertyDataType.INTEGER.name();
        }
        if (Long.class == propertyType || long.class == propertyType) {
            return PropertyDataType.LONG.name();
        }
        if (Boolean.class == propertyType || boolean.class == propertyType) {
            return PropertyDataType.BOOLEAN.name();
        }
        if (Date.class.isAssignableFrom(propertyType)) {
            return PropertyDataType.DATE.name();
        }
        if (String.class == propertyType || OrmLocaleValue.class.isAssignableFrom(propertyType)
                || LocaleString.class.isAssignableFrom(propertyType)) {
            return PropertyDataType.TEXT.name();
        }
        // A DynamicObject-valued property that is not a BasedataProp is still classed as BASEDATA.
        if (DynamicObject.class.isAssignableFrom(propertyType)) {
            return PropertyDataType.BASEDATA.name();
        }
        return PropertyDataType.OTHER.name();
    }

    /**
     * 单据名称
     */
    private String loadEntityName() {
        // Reads the bill's caption from bos_entityobject by number, and falls back to the number
        // itself when no row or only a blank name is found.
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_entityobject", "name",
                new QFilter("number", "=", entityNumber).toArray());
        if (CollectionUtils.isNotEmpty(rows) && StringUtils.isNotBlank(rows.get(0).getString("name"))) {
            return rows.get(0).getString("name");
        }
        return entityNumber;
    }

    /**
     * 分录名称
     */
    private static String getDisplayName(MainEntityType mainEntityType, String entryName, String lang) {
        // An entry with no matching property is shown by its bare entry name.
        IDataEntityProperty entryProperty = mainEntityType.findProperty(entryName);
        return null == entryProperty ? entryName : getDisplayName(entryProperty, lang);
    }

    /**
     * 字段名称，没有当前语言的名称时显示字段标识
     */
    private static String getDisplayName(IDataEntityProperty property, String lang) {
        // Uses the caption in the current request language, and falls back to the property key
        // when there is no caption or it is blank.
        LocaleString displayName = property.getDisplayName();
        String name = null == displayName ? null : displayName.get(lang);
        return StringUtils.isBlank(name) ? property.getName() : name;
    }

    private static JSONObject buildNode(String id, String parentId, String text, boolean isOpened) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("parentid", parentId);
        node.put("text", text);
        node.put("isOpened", isOpened);
        return node;
    }

    /**
     * Creates the children array on first use and overwrites parentid with the parent's id. Entry
     * nodes built with an empty parentid therefore get the correct one once they are attached.
     */
    private static void addChild(JSONObject parentNode, JSONObject childNode) {
        JSONArray children = parentNode.getJSONArray("children");
        if (null == children) {
            children = new JSONArray();
            parentNode.put("children", children);
        }
        childNode.put("parentid", parentNode.getString("id"));
        children.add(childNode);
    }

    /**
     * 去掉没有可选字段的分录节点
     *
     * @return 节点是否为空分录
     */
    private static boolean removeEmptyEntry(JSONObject node, Set<String> entryIds) {
        // Works post-order: children are pruned before the node is judged. An entry whose only
        // child was an empty sub-entry therefore becomes empty and is removed in turn. Only ids in
        // entryIds can return true, so field and primary-key nodes always stay.
        JSONArray children = node.getJSONArray("children");
        if (null != children) {
            children.removeIf(child -> removeEmptyEntry((JSONObject) child, entryIds));
        }
        boolean isEntry = entryIds.contains(node.getString("id"));
        return isEntry && (null == children || children.isEmpty());
    }
}
