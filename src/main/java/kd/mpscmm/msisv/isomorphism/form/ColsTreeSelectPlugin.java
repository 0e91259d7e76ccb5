/*
 * Dialog plugin that shows a field tree passed by the parent page as JSON and sends back the
 * chosen leaf fields. afterBindData reads the tree and the multi-select flag from custom
 * parameters. clickOk, which BaseDialogPlugin calls on OK, parses the tree again, looks up each
 * selected ID in it, rejects any non-leaf selection, and returns a JSON array of id and text
 * objects before closing. The tree is parsed from the parameter each time it is needed, not kept
 * in a field.
 */
package kd.mpscmm.msisv.isomorphism.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.mpscmm.msisv.isomorphism.common.consts.SelectParams;
import kd.mpscmm.msisv.isomorphism.form.base.BaseDialogPlugin;

/**
 * 字段选择页面（msisv_colstree_select）插件：显示父页面传入的字段树，确定时把选中的字段（id、text）返回父页面
 */
public class ColsTreeSelectPlugin extends BaseDialogPlugin {

    private static final String TREE_VIEW = "treeviewap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        Boolean multi = this.getView().getFormShowParameter().getCustomParam(SelectParams.MULTI);
        // Only an explicit TRUE turns on multi-select; a missing parameter gives null and so
        // single-select.
        treeView.setMulti(Boolean.TRUE.equals(multi));
        treeView.addNode(loadTree());
    }

    @Override
    protected void clickOk() {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        List<String> selectedIds = treeView.getTreeState().getSelectedNodeId();
        // An empty selection leaves the dialog open with a tip and returns nothing.
        if (selectedIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段。",
                    "ColsTreeSelectPlugin_0", "mpscmm-msisv-isomorphism", new Object[0]));
            return;
        }
        // The search starts at the root's children, so the root itself is never matched; selecting
        // it fails the null check below.
        TreeNode root = loadTree();
        JSONArray fields = new JSONArray();
        for (String id : selectedIds) {
            // 只能选择字段，单据、分录节点（有下级节点）不能选择
            TreeNode node = findNode(root.getChildren(), id);
            // A node counts as a field only when its children list is null, so a node with an
            // empty but non-null list is refused too. One bad selection rejects the whole result,
            // even when earlier IDs were valid.
            if (node == null || node.getChildren() != null) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择字段，不能选择单据或分录。",
                        "ColsTreeSelectPlugin_1", "mpscmm-msisv-isomorphism", new Object[0]));
                return;
            }
            JSONObject field = new JSONObject();
            field.put("id", node.getId());
            field.put("text", node.getText());
            fields.add(field);
        }
        // The result looks like [{"id":"a","text":"A"}], in the order the tree state lists the
        // selected IDs.
        this.getView().returnDataToParent(fields.toJSONString());
        this.getView().close();
    }

    private TreeNode loadTree() {
        String jsonTree = this.getView().getFormShowParameter().getCustomParam(SelectParams.JSON_TREE);
        return SerializationUtils.fromJsonString(jsonTree, TreeNode.class);
    }

    private static TreeNode findNode(List<TreeNode> nodes, String id) {
        if (nodes == null) {
            return null;
        }
        for (TreeNode node : nodes) {
            // Depth-first search that returns the first node with the ID; if an ID repeats, the
            // one earliest in tree order wins.
            TreeNode found = id.equals(node.getId()) ? node : findNode(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
