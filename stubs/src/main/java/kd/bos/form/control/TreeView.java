// Stands in for the Kingdee Cosmic platform: a tree control, holding the nodes a plug-in adds and the nodes the user picks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** 多选时用户可勾选多个节点，否则只选中一个 */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** 替身：用户选中标识为 id 的节点（多选时加选）；树上没有该节点时抛出异常 */
    public void selectNode(String id) {
        if (!contains(nodes, id)) {
            throw new IllegalArgumentException("树" + getKey() + "中没有节点" + id);
        }
        if (!multi) {
            treeState.selectedNodeIds.clear();
        }
        if (!treeState.selectedNodeIds.contains(id)) {
            treeState.selectedNodeIds.add(id);
        }
    }

    private static boolean contains(List<TreeNode> nodes, String id) {
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            if (node.getId().equals(id) || contains(node.getChildren(), id)) {
                return true;
            }
        }
        return false;
    }

    /** 树的状态：选中的节点 */
    public static class TreeState {

        private final List<String> selectedNodeIds = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selectedNodeIds);
        }
    }
}
