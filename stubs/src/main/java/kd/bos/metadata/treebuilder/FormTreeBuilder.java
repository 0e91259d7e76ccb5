// Stands in for the Kingdee Cosmic platform: builds the field tree of an entity (header fields, entries, base-data properties).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 根节点 id 为实体标识；字段节点 id 为字段标识（分录字段按选项加分录前缀，如 billentry.qty）；
 * 分录节点 id 为分录标识，其下为分录字段与子分录；基础资料字段下为其基础资料的表头字段（如 material.number）。
 * 关联关系分录（_lk）不列出；主键（id）按选项列出。
 */
public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        String text = entityType instanceof BillEntityType && ((BillEntityType) entityType).getDisplayName() != null
            ? ((BillEntityType) entityType).getDisplayName().getLocaleValue() : entityType.getName();
        TreeNode root = new TreeNode("", entityType.getName(), text);
        addFields(root, entityType, "", option);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType entityType, String prefix, PropTreeBuildOption option) {
        for (DynamicProperty property : entityType.getProperties()) {
            String key = prefix + property.getName();
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType entryType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (entryType instanceof LinkEntryType) {
                    continue;
                }
                TreeNode entryNode = new TreeNode(parent.getId(), property.getName(), text(property));
                parent.addChild(entryNode);
                addFields(entryNode, entryType, option.isIncludeEntryEntityAsKeyPrefix() ? property.getName() + "." : "", option);
            } else if (property instanceof PKFieldProp) {
                if (option.isIncludePKField()) {
                    parent.addChild(new TreeNode(parent.getId(), key, text(property)));
                }
            } else if (!"seq".equals(property.getName())) {
                TreeNode node = new TreeNode(parent.getId(), key, text(property));
                parent.addChild(node);
                if (property instanceof BasedataProp) {
                    addBasedataFields(node, ((BasedataProp) property).getBaseEntityId(), key);
                }
            }
        }
    }

    private static void addBasedataFields(TreeNode node, String baseEntityId, String key) {
        if (baseEntityId == null || !EntityMetadataCache.exists(baseEntityId)) {
            return;
        }
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(baseEntityId).getProperties()) {
            if (!(property instanceof DynamicCollectionProperty) && !(property instanceof PKFieldProp)) {
                node.addChild(new TreeNode(node.getId(), key + "." + property.getName(), text(property)));
            }
        }
    }

    private static String text(DynamicProperty property) {
        String text = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        return text == null || text.isEmpty() ? property.getName() : text;
    }
}
