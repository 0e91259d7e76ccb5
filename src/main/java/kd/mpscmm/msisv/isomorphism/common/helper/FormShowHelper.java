/*
 * Opens modal popups for a form plugin: a filter-condition editor, a field-tree selector, a
 * service registration form, and formula and conditional-value editors. When a popup closes, the
 * matching callback writes its result back into the data model. Show and close-callback methods
 * share state only through the plugin's page cache, under the keys "entitynumbercachekey",
 * "fieldnodes", "rowIndex" and "functiontypes". An entry-row callback therefore has to run after
 * an entry-row show on the same page, because it parses the cached "rowIndex". The filter
 * callbacks resolve the entity from the number that the last filter show recorded.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.consts.SelectParams;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.IColsSelectStrategy;
import kd.mpscmm.msisv.isomorphism.form.base.BaseEditPlugin;

/**
 * Every method is static and keeps no fields, so anything carried from a show call to its close
 * callback must go through the page cache passed in or reached via the plugin.
 */
public class FormShowHelper {

    /**
     * 显示过滤条件
     *
     * @param formPlugin
     * @param dataModel
     * @param entityNumber
     * @param filterJsonKey
     * @param closeCallBackActionId
     */
    public static void showFilterForm(AbstractFormPlugin formPlugin,
                                      IDataModel dataModel,
                                      String entityNumber,
                                      String filterJsonKey,
                                      String closeCallBackActionId) {

        // The condition saved earlier in the header field is passed as "formula", so the popup
        // reopens with the current condition instead of an empty one.
        String filterJson = dataModel.getDataEntity().getString(filterJsonKey);

        String fieldNodes = formPlugin.getPageCache().get("fieldnodes");
        String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");
        //---------------------- 因为是动态实体即一个form显示对象 所以要切换实体
        if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
            // The cached field tree belongs to the entity recorded under "entitynumbercachekey".
            // If no entity is recorded, or a different one is, the new entity is recorded and
            // fieldNodes is blanked so the tree is rebuilt. For example, a tree cached for entity
            // A is not reused when the popup is opened for entity B.
            formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
            fieldNodes = "";
        }
        if (StringUtils.isBlank(fieldNodes)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
            // Passing false means the tree is not limited to physical fields.
            parameter.setOnlyPhysicsField(false);
            TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            fieldNodes = SerializationUtils.toJsonString(treeNode);

            // The serialized tree is cached so a later call for the same entity skips the metadata
            // parse; the entity number recorded above is also what the filter close callbacks use
            // to rebuild the filter.
            formPlugin.getPageCache().put("fieldnodes", fieldNodes);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msisv_filtercondition");
        showParameter.getCustomParams().put("formula", filterJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        // The result comes back only through the CloseCallBack registered above, which routes it
        // to formPlugin with closeCallBackActionId so the plugin can tell which popup closed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 显示过滤条件
     *
     * @param formPlugin
     * @param dataModel
     * @param entityNumber
     * @param filterJsonKey
     * @param closeCallBackActionId
     */
    public static void showEntryFilterForm(AbstractFormPlugin formPlugin,
                                           IDataModel dataModel,
                                           String entityNumber,
                                           int currentRowIndex,
                                           String filterJsonKey,
                                           String closeCallBackActionId) {

        // The condition is read from the entry row at currentRowIndex and cast to String, so the
        // field under filterJsonKey must hold text.
        String filterJson = (String) dataModel.getValue(filterJsonKey, currentRowIndex);

        String fieldNodes = formPlugin.getPageCache().get("fieldnodes");
        String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");
        //---------------------- 因为是动态实体即一个form显示对象 所以要切换实体
        if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
            // Same entity switch and tree caching as in showFilterForm; both methods share the
            // same cache keys, so they also share one cached tree.
            formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
            fieldNodes = "";
        }
        if (StringUtils.isBlank(fieldNodes)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
            parameter.setOnlyPhysicsField(false);
            TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            fieldNodes = SerializationUtils.toJsonString(treeNode);

            formPlugin.getPageCache().put("fieldnodes", fieldNodes);
        }
        //---------------------- 设置当前弹窗的编辑行field
        formPlugin.getPageCache().put("rowIndex", String.valueOf(currentRowIndex));

        // The row index cached just above is the only link to the edited row;
        // closeCallSetEntryCondition parses it back to write the result into that row.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msisv_filtercondition");
        showParameter.getCustomParams().put("formula", filterJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 显示字段选择
     *
     * @param formPlugin
     * @param entityNumber
     * @param selectStrategy
     * @param filterFields
     * @param closeCallBackActionId
     */
    public static void showColsTreeForm(AbstractFormPlugin formPlugin,
                                        String entityNumber,
                                        IColsSelectStrategy selectStrategy,
                                        List<String> filterFields,
                                        boolean includePkField,
                                        String closeCallBackActionId,
                                        PropertyDataType... dataTypes) {

        SelectParams params = new SelectParams();
        // MetaHelper applies the selection strategy to the entity's fields and turns them into a
        // JSON tree, narrowed by filterFields, includePkField and dataTypes. Unlike the filter
        // popups, this tree is not cached and is rebuilt on each call.
        MetaHelper meta = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = meta.buildTree2JSON(filterFields, includePkField, dataTypes);
        params.setJsonTree(jsonTree);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msisv_colstree_select");
        // Everything the selector needs travels as the SelectParams map copied into the custom
        // params.
        showParameter.getCustomParams().putAll(params.toMap());
        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 显示字段选择
     *
     * @param formPlugin
     * @param entityNumber
     * @param selectStrategy
     * @param filterFields
     * @param closeCallBackActionId
     */
    public static void showEntryColsTreeForm(AbstractFormPlugin formPlugin,
                                             String entityNumber,
                                             int currentRowIndex,
                                             IColsSelectStrategy selectStrategy,
                                             List<String> filterFields,
                                             boolean includePkField,
                                             String closeCallBackActionId,
                                             PropertyDataType... dataTypes) {

        SelectParams params = new SelectParams();
        MetaHelper meta = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = meta.buildTree2JSON(filterFields, includePkField, dataTypes);
        params.setJsonTree(jsonTree);
        // Multi-select is turned on only for the action id "tarbillassignfieldCB". This pairs with
        // the branch in closeCallSetEntryField for the key "tarbillassignfieldkey", which spreads
        // several selections over several rows.
        if ("tarbillassignfieldCB".equals(closeCallBackActionId)) {
            params.setMulti(true);
        }

        //---------------------- 设置当前弹窗的编辑行field
        formPlugin.getPageCache().put("rowIndex", String.valueOf(currentRowIndex));

        // The row index cached above lets closeCallSetEntryField know which entry row to fill.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msisv_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 显示服务注册
     *
     * @param formPlugin
     * @param closeCallBackActionId
     */
    public static void showEntryRegisterForm(AbstractFormPlugin formPlugin,
                                             int currentRowIndex,
                                             String serviceActionJson,
                                             String closeCallBackActionId) {
        //---------------------- 设置当前弹窗的编辑行field
        formPlugin.getPageCache().put("rowIndex", String.valueOf(currentRowIndex));

        // The service action JSON is handed over unchanged as "serviceparam"; the cached row index
        // is left for the callback that handles the result.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msisv_invokeservice");
        showParameter.getCustomParams().put("serviceparam",serviceActionJson);
        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 关闭回调设置过滤条件
     *
     * @param dataModel
     * @param pageCache
     * @param returnData
     * @param filterDesc
     * @param filterJson
     * @param filterFormula
     */
    public static void closeCallSetFilter(IDataModel dataModel,
                                          IPageCache pageCache,
                                          String returnData,
                                          String filterDesc,
                                          String filterJson,
                                          String filterFormula) {
        // returnData is the serialized CRCondition sent back by the filter popup. It is also
        // stored unchanged below, so the next showFilterForm can reopen it.
        CRCondition crCondition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
        String entityNumCache = pageCache.get("entitynumbercachekey");
        // The entity comes from the page cache rather than from a parameter, so it is whichever
        // entity the last filter popup on this page was opened for.
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumCache), crCondition.getFilterCondition());
        filterBuilder.buildFilter(false);
        // buildFilter must run before buildFilterScript; only the first script returned is stored
        // as the formula.
        String[] scripts = filterBuilder.buildFilterScript();

        String exprTran = crCondition.getExprTran() == null ? "" : crCondition.getExprTran();
        // Long descriptions are capped at 300 characters. A 450-character text becomes its first
        // 297 characters plus "..." (300 in total), a text of exactly 300 is kept whole, and a
        // null exprTran becomes "".
        String destValueShow = exprTran.length() > 300 ? exprTran.substring(0, 297) + "..." : exprTran;

        // Three header fields are written: the display text, the raw condition JSON for reopening,
        // and the filter script.
        dataModel.setValue(filterDesc, destValueShow);
        dataModel.setValue(filterJson, returnData);
        dataModel.setValue(filterFormula, scripts[0]);
    }

    /**
     * 关闭回调设置分录行过滤条件
     *
     * @param dataModel
     * @param pageCache
     * @param returnData
     * @param filterDesc
     * @param filterJson
     * @param filterFormula
     */
    public static void closeCallSetEntryCondition(IDataModel dataModel,
                                                  IPageCache pageCache,
                                                  String returnData,
                                                  String filterDesc,
                                                  String filterJson,
                                                  String filterFormula) {
        // Same parsing, filter building and truncation as closeCallSetFilter, but the values go
        // into one entry row.
        CRCondition crCondition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
        String entityNumCache = pageCache.get("entitynumbercachekey");
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumCache), crCondition.getFilterCondition());
        filterBuilder.buildFilter(false);
        String[] scripts = filterBuilder.buildFilterScript();

        String exprTran = crCondition.getExprTran() == null ? "" : crCondition.getExprTran();
        String destValueShow = exprTran.length() > 300 ? exprTran.substring(0, 297) + "..." : exprTran;

        // The row index must have been cached by showEntryFilterForm; Integer.parseInt rejects a
        // missing or non-numeric value with a NumberFormatException.
        String rowIndex = pageCache.get("rowIndex");
        dataModel.setValue(filterDesc, destValueShow, Integer.parseInt(rowIndex));
        dataModel.setValue(filterJson, returnData, Integer.parseInt(rowIndex));
        dataModel.setValue(filterFormula, scripts[0], Integer.parseInt(rowIndex));
    }

    /**
     * 关闭回调值设置
     *
     * @param returnData
     * @param field
     * @param fieldKey
     */
    public static void closeCallSetField(IDataModel dataModel, String returnData, String field, String fieldKey) {
        // The selector returns a JSON array of nodes, each carrying "text" and "id". A null array,
        // an empty array or an empty first object leaves the model untouched.
        JSONArray jsonArr = SerializationUtils.fromJsonString(returnData, JSONArray.class);

        if (jsonArr != null && !jsonArr.isEmpty()) {
            // Only the first selection is used here, even if the array holds several.
            JSONObject jsonObject = jsonArr.getJSONObject(0);
            if (jsonObject != null && !jsonObject.isEmpty()) {
                // The caption goes to the display field and the id goes to the key field.
                dataModel.setValue(field, jsonObject.get("text"));
                dataModel.setValue(fieldKey, jsonObject.get("id"));
            }
        }
    }

    /**
     * 关闭回调值设置
     *
     * @param returnData
     * @param field
     * @param fieldKey
     */
    public static void closeCallSetEntryField(IDataModel dataModel, IPageCache pageCache, String returnData, String field, String fieldKey) {

        String currentRowIndex = pageCache.get("rowIndex");

        // The row index cached by the entry show call is required here; a missing value fails in
        // parseInt before the result is even parsed.
        int rowIndex = Integer.parseInt(currentRowIndex);

        JSONArray jsonArr = SerializationUtils.fromJsonString(returnData, JSONArray.class);

        if (jsonArr != null && !jsonArr.isEmpty()) {
            //如果是有多选功能的情况 即动态新增多行来展示根据多选数量获取的数据
            if ("tarbillassignfieldkey".equals(fieldKey)) {
                // This multi-select branch fills one entry row per selected node, starting at the
                // cached row.
                int size = jsonArr.size();
                if(size != 1) {
                    // size - 1 rows are appended to "assignentry" at rowIndex, so that with the
                    // cached row, each selection has a row. For example, three selections at row 2
                    // add two rows, and the loop fills rows 2, 3 and 4. A single selection adds no
                    // rows.
                    dataModel.appendEntryRow("assignentry", rowIndex, jsonArr.size() - 1);
                }

                // rowIndex advances after each item, so selections land in consecutive rows in
                // array order.
                for (int i = 0; i < jsonArr.size(); i++) {
                    JSONObject jsonObject = jsonArr.getJSONObject(i);
                    dataModel.setValue(field, jsonObject.get("text"),rowIndex);
                    dataModel.setValue(fieldKey, jsonObject.get("id"),rowIndex);
                    rowIndex++;
                }
            } else {
                // In the single-select case only the first node is written, into the cached row.
                JSONObject jsonObject = jsonArr.getJSONObject(0);
                dataModel.setValue(field, jsonObject.get("text"), Integer.parseInt(currentRowIndex));
                dataModel.setValue(fieldKey, jsonObject.get("id"), Integer.parseInt(currentRowIndex));
            }
        }
    }

    /**
     * 设置操作项
     *
     * @param dataModel
     * @param view
     * @param entityKey
     * @param operationKey
     */
    public static void setOperationItems(IDataModel dataModel, IFormView view, String entityKey, String operationKey) {

        // entityKey names a header field holding a referenced object; its "number" is used as the
        // entity number whose operations fill the combo.
        DynamicObject billObj = dataModel.getDataEntity().getDynamicObject(entityKey);
        ComboEdit opEdit = view.getControl(operationKey);
        // With no object selected the combo is emptied and the method returns, so stale operations
        // from a previous selection do not remain.
        if (billObj == null) {
            opEdit.setComboItems(null);
            return;
        }
        String billNumber = billObj.getString("number");
        // Each operation map is expected to carry a "key" string and a "name" map of locale to
        // text.
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(billNumber);
        List<ComboItem> comboItems = new ArrayList<>(16);

        // Each operation becomes one combo item: its key is the item value and its name map
        // becomes a LocaleString caption. Metadata order is kept, and duplicate keys are not
        // removed.
        for (Map<String, Object> operation : operations) {
            String opKey = (String) operation.get("key");
            Map<String, String> opName = (Map<String, String>) operation.get("name");

            comboItems.add(new ComboItem(LocaleString.fromMap(opName), opKey));
        }
        // The whole item list is replaced, not merged with existing items.
        opEdit.setComboItems(comboItems);
    }

    /**
     * 显示公式弹框
     */
    public static void showFormulaForm(BaseEditPlugin baseEditPlugin, String entityKey, String formulaJson, String treeNodeJson) {

        FormShowParameter showParameter = new FormShowParameter();
        // The callback action id is fixed as "relateobjmatchfieldCB", so the caller must handle
        // that id, unlike the other show methods where the caller chooses it.
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityKey);
        showParameter.getCustomParams().put("treenodes", treeNodeJson);
        // The function list comes from the page-cached XML built by getFunXml.
        String funcsXML = getFunXml(baseEditPlugin);
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(baseEditPlugin, "relateobjmatchfieldCB"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseEditPlugin.getView().showForm(showParameter);
    }

    /**
     * 显示按条件取值的公式弹框
     *
     * @param baseEditPlugin
     * @param entityKey
     * @param json
     * @param fieldNodes
     * @param closeCallBackActionId
     */
    public static void showConditionFormulaForm(BaseEditPlugin baseEditPlugin,
                                                String entityKey,
                                                String json,
                                                String fieldNodes,
                                                String closeCallBackActionId,
                                                IDataEntityProperty targetProperty) {

        FormShowParameter showParameter = new FormShowParameter();
        // "crvalbyconditions" receives the caller's JSON for the popup, together with the entity
        // number and the field tree the caller supplies.
        showParameter.setFormId("botp_valbycondition");
        showParameter.getCustomParams().put("crvalbyconditions", json);
        showParameter.getCustomParams().put("entitynumber", entityKey);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // A base entity id is passed only when the target property is a BasedataProp; for any
        // other property type, including null, the param is omitted.
        if (targetProperty instanceof BasedataProp) {
            showParameter.getCustomParams().put("baseentityid", ((BasedataProp) targetProperty).getBaseEntityId());
        }
        //---------------------- 设置函数
        String funXml = getFunXml(baseEditPlugin);
        showParameter.getCustomParams().put("functiontypes", funXml);

        // 返回结果参数设置
        showParameter.setCloseCallBack(new CloseCallBack(baseEditPlugin, closeCallBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseEditPlugin.getView().showForm(showParameter);
    }

    /**
     * 获取函数表达式
     *
     * @param plugin
     * @return
     */
    private static String getFunXml(AbstractFormPlugin plugin) {
        // The XML is built on the first call and then reused from the page cache under
        // "functiontypes".
        String funXml = plugin.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funXml)) {
            FunctionTypes bizFuncTypes = FunctionTypes.getCommonFuncs();
            // The common function set's type list is cleared before serialization, so the XML
            // carries no function types from that set.
            bizFuncTypes.getFunctionTypes().clear();
            funXml = FunctionTypes.serializeToXML(bizFuncTypes);
            plugin.getPageCache().put("functiontypes", funXml);
        }
        return funXml;
    }
}
