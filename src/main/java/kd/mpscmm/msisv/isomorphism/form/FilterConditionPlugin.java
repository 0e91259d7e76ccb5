/*
 * Dialog that edits a filter condition. It takes three custom parameters from its show parameter:
 * entitynumber, treenodes (a serialized TreeNode) and formula (a serialized CRCondition).
 * afterBindData points the filter grid at the entity, offers the field nodes of the tree as
 * columns, and restores any earlier condition. clickOk wraps the grid's condition, together with
 * its display text, in a CRCondition, returns it to the parent as JSON and closes the dialog. Both
 * methods read entitynumber on their own, so the parameter must be present for both steps.
 */
package kd.mpscmm.msisv.isomorphism.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.mpscmm.msisv.isomorphism.form.base.BaseDialogPlugin;

/**
 * 过滤条件页面（msisv_filtercondition）插件：按父页面传入的实体与字段树设置过滤条件，确定时把条件（CRCondition）返回父页面
 */
public class FilterConditionPlugin extends BaseDialogPlugin {

    private static final String FILTER_GRID = "filtergridap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
        filterGrid.setEntityNumber(entityNumber);
        String treeNodes = this.getView().getFormShowParameter().getCustomParam("treenodes");
        List<Map<String, Object>> columns = new ArrayList<>(16);
        // The names of all entities of the bill (header and entries) are used to tell container
        // nodes from field nodes.
        Set<String> entities = EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().keySet();
        // Only the root's children are walked, so the root node never becomes a column. treenodes
        // must hold valid TreeNode JSON.
        addColumns(SerializationUtils.fromJsonString(treeNodes, TreeNode.class).getChildren(), columns, entities);
        filterGrid.setFilterColumns(columns);
        // 已设置的条件
        String formula = this.getView().getFormShowParameter().getCustomParam("formula");
        // A blank formula leaves the grid with no preset condition.
        if (StringUtils.isNotBlank(formula)) {
            CRCondition crCondition = SerializationUtils.fromJsonString(formula, CRCondition.class);
            filterGrid.setFilterCondition(crCondition.getFilterCondition());
        }
    }

    @Override
    protected void clickOk() {
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
        // The builder uses the same entity's metadata, so the field names in the condition must be
        // keys of that entity.
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        CRCondition crCondition = new CRCondition();
        crCondition.setFilterCondition(filterCondition);
        // 条件的显示文本
        crCondition.setExprTran(filterBuilder.buildFilterScript()[1]);
        // The parent receives a JSON string, which is the same form this dialog accepts in its
        // formula parameter.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(crCondition));
        this.getView().close();
    }

    /**
     * 字段树的字段节点作为可选的过滤字段（单据、分录节点不是字段，只取其下级节点）
     */
    private static void addColumns(List<TreeNode> nodes, List<Map<String, Object>> columns, Set<String> entities) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            // A node whose id is an entity name, such as "billentry", is skipped, but its children
            // are still visited. This way "billentry.qty" becomes a column with its node text as
            // caption.
            if (!entities.contains(node.getId())) {
                Map<String, Object> column = new HashMap<>(2);
                column.put("fieldName", node.getId());
                column.put("fieldCaption", node.getText());
                columns.add(column);
            }
            addColumns(node.getChildren(), columns, entities);
        }
    }
}
