/*
 * Builds the dynamic property tree of the parameter's entity type, keeping its physical-field
 * setting, leaving out primary key fields and prefixing entry fields with their entry key, so tree
 * keys take the "entry.field" form.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 * 实体解析辅助
 */
public class EntityParseHelper {

    /**
     * 构建单据的字段树（过滤条件使用），分录字段以分录标识为前缀
     *
     * @param parameter 构建参数
     * @return 字段树
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(parameter.isOnlyPhysicsField());
        option.setIncludePKField(false);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        return FormTreeBuilder.buildDynamicPropertyTree(parameter.getEntityType(), option);
    }
}
