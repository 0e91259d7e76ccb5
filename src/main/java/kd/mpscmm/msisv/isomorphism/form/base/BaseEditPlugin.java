/*
 * Backs a configuration bill that ties a monitored object to a target bill and a related object,
 * with match rows in "matchentry" and assignment rows in "assignentry". Clicks on picker fields
 * open field-tree, filter or formula dialogs through FormShowHelper. closedCallBack writes each
 * picked result into a visible field and its hidden key, json or formula tag fields.
 * propertyChanged, gated by isChange, clears dependent values when a source field changes.
 * setNegateEnable and setAssignMethodEnable then recompute which assignment cells are editable.
 * The page cache key "rowIndex" carries the assignment row from clickAssignFormula to the
 * ASSIGN_CONDITION_FORMULA_CB callback.
 */
package kd.mpscmm.msisv.isomorphism.form.base;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.helper.FormShowHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.MetaHelper;
import kd.mpscmm.msisv.isomorphism.common.util.FormUtils;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.AssignEntrySelectStrategy;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.EntrySelectStrategy;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.TypeSelectStrategy;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 基础设置 编辑插件
 */
public class BaseEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers click listeners on the seven picker fields handled in click, and item clicks on
     * toolbar "tbmain". It also hands the four base-data fields, with this plugin as a
     * BeforeF7SelectListener, to FormUtils.addF7Listener so that beforeF7Select below can narrow
     * their lookups.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(
                "tarbillfilter",
                "relateobjfilter",
                "tarbillmainfield",
                "relateobjmainfield",
                "relateobjmatchfield",
                "tarbillassignfield",
                "relateobjassignfield");
        this.addItemClickListeners("tbmain");

        FormUtils.addF7Listener(this, "monitorobj", "tarbill", "relateobj", "assignmethodbd");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        // Every picker depends on the monitored object, so without it a tip is shown and no dialog
        // opens, whichever control was clicked.
        DynamicObject monitorObj = model.getDataEntity().getDynamicObject("monitorobj");
        if (monitorObj == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入监听对象。",
                                    "BaseEditPlugin_0",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }

        // Each case opens one dialog, and the dialog's action id selects the branch in
        // closedCallBack that stores the result. A key with no case does nothing.
        switch (fieldKey) {
            case "tarbillfilter":
                clickTarBillFilter(model);
                break;
            case "relateobjfilter":
                clickRelateObjFilter(model);
                break;
            case "tarbillmainfield":
                clickTarBillMainField(model);
                break;
            case "relateobjmainfield":
                clickRelateObjMainField(model);
                break;
            case "relateobjmatchfield":
                clickRelateObjMatchField(model, control);
                break;
            case "tarbillassignfield":
                clickTarBillAssignField(model, control);
                break;
            case "relateobjassignfield":
                clickRelateObjAssignField(model, control);
                break;
            case "assignformula": // 赋值公式
                clickAssignFormula(model, control);
                break;
        }
    }

    /**
     * Opens the condition formula editor for the current assignment row. It builds a property tree
     * of the related object (physical fields plus primary key, with entry fields prefixed by their
     * entry key) and passes it with the row's saved formula json. The result comes back to
     * closedCallBack under "ASSIGN_CONDITION_FORMULA_CB".
     */
    private void clickAssignFormula(IDataModel model, Control control) {
        int currentRowIndex = control.getModel().getEntryCurrentRowIndex("assignentry");

        String tarBillNum = model.getDataEntity().getString("tarbill.number");
        // A null number means no target bill is selected. The related object is checked the same
        // way below, and both are needed before the tree can be built.
        if (tarBillNum == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入目标单据。",
                                    "BaseEditPlugin_1",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }

        String relBillNum = model.getDataEntity().getString("relateobj.number");
        if (relBillNum == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入关联对象。",
                                    "BaseEditPlugin_2",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }

        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(true);
        option.setIncludePKField(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);

        String targetField = (String) model.getValue("tarbillassignfieldkey", currentRowIndex);
        // closedCallBack reads this value back, defaulting to 0 when it is absent or not a number,
        // to know which row the returned formula belongs to.
        this.getPageCache().put("rowIndex", String.valueOf(currentRowIndex));

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(relBillNum);
        String fieldformulajson = (String) model.getValue("assignformulajson_tag", currentRowIndex);

        // The tree is built from the related object's type, while the formula's target property
        // below comes from the target bill's type.
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        String treeNodeJson = SerializationUtils.toJsonString(treeNode);
        String method = (String) model.getValue("assignmethod", currentRowIndex);
        // Only method "F" opens the editor. For any other method the tree is built and the call
        // ends without showing anything.
        if ("F".equals(method)) {
            IDataEntityProperty targetProp = RowDataModel.findProperty(MetadataServiceHelper.getDataEntityType(tarBillNum), targetField);
            FormShowHelper.showConditionFormulaForm(
                    this,
                    tarBillNum,
                    fieldformulajson,
                    treeNodeJson,
                    "ASSIGN_CONDITION_FORMULA_CB",
                    targetProp);
        }
    }

    /**
     * Ignores events that isChange treats as no real change, then routes by property name. Entry
     * handlers use the row of the first change only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!isChange(e)) {
            return;
        }
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only changeSet[0] is read, so when one event carries several rows, only the first row's
        // values and index reach the handlers.
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        switch (propertyName) {
            case "tarbill": // **目标单据**
                tarBillChange(oldValue);
                break;
            case "tarbillfilter": // 目标单据过滤方案
                filterChange(newValue, "tarbillfilterformula_tag", "tarbillfilterjson_tag");
                break;
            case "relateobjfilter": // 关联对象过滤方案
                filterChange(newValue, "relateobjfilterformula_tag", "relateobjfilterjson_tag");
                break;
            case "tarbillmainfield": // 目标单据匹配字段
                fieldChange(newValue, "tarbillmainfieldkey");
                break;
            case "relateobjmainfield": // 关联对象匹配字段
                fieldChange(newValue, "relateobjmainfieldkey");
                break;
            case "relateobjmatchfield": // 关联对象匹配字段
                entryFieldChange(newValue, "relateobjmatchfieldkey", rowIndex);
                break;
            case "tarbillassignfield": // 目标单据赋值字段
                entryFieldChange(newValue, "tarbillassignfieldkey", rowIndex);
                break;
            case "tarbillassignfieldkey": // 目标单据赋值字段
                tarAssignFieldKeyChange(newValue, rowIndex);
                break;
            case "relateobjassignfield": // 关联对象赋值字段
                entryFieldChange(newValue, "relateobjassignfieldkey", rowIndex);
                break;
            case "relateobjassignfieldkey": // 关联对象赋值字段
                relateAssignFieldKeyChange(newValue, rowIndex);
                break;
            case "matchmethod": // 匹配方式
                matchMethodChange();
                break;
            case "assignmethod": // 赋值方式
                assignMethodChange(newValue, rowIndex);
                break;
            case "assignmethodbd": // 赋值方式
                assignMethodBdChange(newValue, rowIndex);
                break;
            case "assignformula": // 赋值公式
                assignFormulaChange(newValue, rowIndex);
                break;
        }
    }

    /**
     * Mirrors the chosen assignment-method base data into the text field "assignmethod" by its
     * number. Clearing the selection falls back to "A". The text field is the one the enable rules
     * and the F7 filter read.
     */
    private void assignMethodBdChange(Object newValue, int rowIndex) {
        DynamicObject dym = (DynamicObject) newValue;
        if (null == dym) {
            this.getModel().setValue("assignmethod", "A", rowIndex);
        } else {
            String number = dym.getString("number");
            this.getModel().setValue("assignmethod", number, rowIndex);
        }
    }

    /**
     * 匹配方式改变
     */
    private void matchMethodChange() {
        // Changing the match method discards every row of "matchentry", because match fields
        // picked under the old method are dropped.
        IDataModel model = this.getModel();
        model.deleteEntryData("matchentry");
    }

    /**
     * 赋值公式改变
     */
    private void assignFormulaChange(Object newValue, int rowIndex) {
        // A non-empty formula takes the place of a related-object source field, so both the
        // display field and its key are cleared for that row. An empty formula also drops its
        // json, so clickAssignFormula passes null json the next time the editor opens.
        if (ObjectUtils.isNotEmpty(newValue)) {
            this.getModel().setValue("relateobjassignfield", null, rowIndex);
            this.getModel().setValue("relateobjassignfieldkey", null, rowIndex);
        } else {
            this.getModel().setValue("assignformulajson_tag", null, rowIndex);
        }
    }

    /**
     * Routes dialog results by action id. Each branch passes the visible field plus the hidden tag
     * fields that FormShowHelper should fill. A null action id or null return data ends the method
     * without any change.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        String returnData = (String) evt.getReturnData();
        IDataModel dataModel = this.getModel();
        IPageCache pageCache = this.getPageCache();
        if (actionId == null || returnData == null) {
            return;
        }

        String currentRowIndex = pageCache.get("rowIndex");
        // Only the formula branch uses this row. A missing or non-numeric cached value resolves to
        // row 0.
        int rowIndex = NumberUtils.toInt(currentRowIndex, 0);

        switch (actionId) {
            case "tarbillfilterCB": // 目标单据过滤方案
                FormShowHelper.closeCallSetFilter(
                        dataModel,
                        pageCache,
                        returnData,
                        "tarbillfilter",
                        "tarbillfilterjson_tag",
                        "tarbillfilterformula_tag");
                break;
            case "relateobjfilterCB":
                FormShowHelper.closeCallSetFilter(
                        dataModel,
                        pageCache,
                        returnData,
                        "relateobjfilter",
                        "relateobjfilterjson_tag",
                        "relateobjfilterformula_tag");
                break;
            case "tarbillmainfieldCB":
                FormShowHelper.closeCallSetField(
                        dataModel,
                        returnData,
                        "tarbillmainfield",
                        "tarbillmainfieldkey");
                break;
            // This id carries the "key" infix, matching the id passed by clickRelateObjMainField.
            case "relateobjmainfieldkeyCB":
                FormShowHelper.closeCallSetField(
                        dataModel,
                        returnData,
                        "relateobjmainfield",
                        "relateobjmainfieldkey");
                break;
            // The three entry branches receive the page cache rather than a row number, so the
            // helper decides which row to write.
            case "relateobjmatchfieldCB":
                FormShowHelper.closeCallSetEntryField(
                        dataModel,
                        pageCache,
                        returnData,
                        "relateobjmatchfield",
                        "relateobjmatchfieldkey");
                break;

            case "tarbillassignfieldCB":
                FormShowHelper.closeCallSetEntryField(
                        dataModel,
                        pageCache,
                        returnData,
                        "tarbillassignfield",
                        "tarbillassignfieldkey");
                break;
            case "relateobjassignfieldCB":
                FormShowHelper.closeCallSetEntryField(
                        dataModel,
                        pageCache,
                        returnData,
                        "relateobjassignfield",
                        "relateobjassignfieldkey");
                break;
            case "ASSIGN_CONDITION_FORMULA_CB":
                // The visible formula text is taken from the "description" member of the returned
                // json.
                updateAssignFormulaJson(dataModel, rowIndex, returnData, "description");
                break;
            default:
                break;
        }
    }

    /**
     * 更新赋值公式json
     */
    private void updateAssignFormulaJson(
            IDataModel dataModel, int rowIndex, String json, String field) {
        // Writes the returned description into "assignformula" first. That write is outside init
        // mode, so assignFormulaChange runs and clears the row's related-object field. If the
        // description is missing, it also clears the json tag, which the next lines then rewrite.
        // For example, json with description "a+b" shows "a+b" and keeps the full json in the tag.
        if (StringUtils.isNotBlank(json)) {
            dataModel.setValue("assignformula", JSONObject.parseObject(json).get(field), rowIndex);
        }
        // The json tag is written in init mode so that no further change handling fires.
        // updateView is then needed to refresh the formula cell of that row on the client.
        dataModel.beginInit();
        dataModel.setValue("assignformulajson_tag", json, rowIndex);
        dataModel.endInit();
        this.getView().updateView("assignformula", rowIndex);
    }

    /**
     * A new bill starts with row 0 of the assignment entry locked in these three cells. They are
     * unlocked only once a target assignment field is chosen (see tarAssignFieldKeyChange).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setEnable(Boolean.FALSE, 0, "assignmethodbd");
        this.getView().setEnable(Boolean.FALSE, 0, "relateobjassignfield");
        this.getView().setEnable(Boolean.FALSE, 0, "isnegate");
    }

    /**
     * Applies the same initial lock to every row added to "assignentry". Rows added to other
     * entries return at once.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        if (!"assignentry".equals(entryName)) {
            return;
        }

        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            this.getView().setEnable(Boolean.FALSE, rowIndex, "assignmethodbd");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "relateobjassignfield");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "isnegate");
        }
    }

    /**
     * 数据绑定前，设置目标单据小菜单数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Loads the operation dropdown from the target bill. It presets and locks the monitored
        // object when the form was opened with quickAddNew, and syncs each row's base-data method
        // from its stored text code.
        super.beforeBindData(e);
        // 设置小菜单
        FormShowHelper.setOperationItems(
                this.getModel(), this.getView(), "tarbill", "operation");
        Boolean quickAddNew =
                this.getView().getFormShowParameter().getCustomParam("quickAddNew");
        Object monitorObj =
                this.getView().getFormShowParameter().getCustomParam("monitorobj");
        // The null test guards the unboxing of the Boolean custom parameter. When the flag is
        // absent or false, the monitored object stays editable and is not preset.
        if (quickAddNew != null && quickAddNew) {
            this.getModel().setValue("monitorobj", monitorObj);
            this.getView().setEnable(Boolean.FALSE, "monitorobj");
        }
        this.getView().setEnable(Boolean.FALSE, 0, "relateobjassignfield");

        DynamicObjectCollection rows = this.getModel().getEntryEntity("assignentry");
        if (CollectionUtils.isNotEmpty(rows)) {
            // The sync runs in init mode so that assignMethodBdChange and the clearing in
            // assignMethodChange do not fire for rows just loaded.
            this.getModel().beginInit();
            for (int rowIdx = 0; rowIdx < rows.size(); ++rowIdx) {
                DynamicObject row = rows.get(rowIdx);
                String assignMethod = row.getString("assignmethod");
                this.getModel().setItemValueByNumber("assignmethodbd", assignMethod, rowIdx);
                // Resets the row's business-changed flag so that this display sync is not counted
                // as a user edit.
                row.getDataEntityState().setBizChanged(false);
            }

            this.getModel().endInit();
        }
    }

    /**
     * Enable states are recomputed after binding because they depend on the loaded values of
     * tarbill, relateobj and each row's method and field key.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setViewEnable();
    }

    /**
     * Narrows the three object lookups to bill forms and delegates the method lookup. The target
     * bill and related object lookups are cancelled with a tip while no monitored object is set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject monitorObj = this.getModel().getDataEntity().getDynamicObject("monitorobj");
        switch (propertyName) {
            case "monitorobj":
                beforeF7Bill(showParameter);
                break;
            case "tarbill":
            case "relateobj":
                if (monitorObj == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString(
                                            "请先输入监听对象。",
                                            "BaseEditPlugin_0",
                                            "mpscmm-msisv-isomorphism",
                                            new Object[0]));
                    e.setCancel(true);
                    return;
                }
                beforeF7Bill(showParameter);
                break;
            case "assignmethodbd":
                beforeF7AssignMethod(e);
                break;

            default:
                break;
        }
    }

    /**
     * Shapes the assignment-method lookup. On the "msisv_relateupdate" form, method "F" is
     * excluded. When the current row's target field is not numeric, a second filter limits the
     * choice to "A" and "F". Both filters are added to the event, so on that form with a
     * non-numeric field only "A" can pass both.
     */
    protected void beforeF7AssignMethod(BeforeF7SelectEvent beforeF7SelectEvent) {
        MainEntityType entityType = this.getModel().getDataEntityType();
        if (StringUtils.equals("msisv_relateupdate", entityType.getName())) {
            // 关联更新，屏蔽赋值方式F
            QFilter qFilter = new QFilter("number", "!=", "F");
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }

        int rowIndex = this.getModel().getEntryCurrentRowIndex("assignentry");
        DynamicObject tarBill = (DynamicObject) this.getModel().getValue("tarbill");
        // With no target bill or no current row (index below 0), only the form-level filter, if
        // any, applies.
        if (null == tarBill || rowIndex < 0) {
            return;
        }

        String tarEntityKey = tarBill.getString("number");
        String tarFieldKey = (String) this.getModel().getValue("tarbillassignfieldkey", rowIndex);
        // isNum also returns false for a blank field key or an unresolvable type, so such rows are
        // limited in the same way as non-numeric ones.
        if (!isNum(tarEntityKey, tarFieldKey)) {
            QFilter qFilter = new QFilter("number", "in", new Object[] {"A", "F"});
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    /**
     * 前置F7对象拉选单据
     */
    private void beforeF7Bill(ListShowParameter showParameter) {
        // Sets the list filter to entries whose model type is "BillFormModel", so only bill forms
        // can be picked.
        QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");
        showParameter.getListFilterParameter().setFilter(billFilter);
    }

    /**
     * 目标单据过滤条件后面点击事件
     */
    private void clickTarBillFilter(IDataModel model) {
        // Opens the filter designer for the target bill. It passes the name of the hidden json tag
        // that holds the current filter; the result returns as "tarbillfilterCB".
        DynamicObject targetBill = model.getDataEntity().getDynamicObject("tarbill");
        if (targetBill == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入目标单据。",
                                    "RelateUpdateEditPlugin_0",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String tarBillNum = targetBill.getString("number");
        FormShowHelper.showFilterForm(
                this, model, tarBillNum, "tarbillfilterjson_tag", "tarbillfilterCB");
    }

    /**
     * 关联对象过滤条件后面点击事件
     */
    private void clickRelateObjFilter(IDataModel model) {
        // Same as clickTarBillFilter, but for the related object with its own json tag and
        // callback id.
        DynamicObject relateObj = model.getDataEntity().getDynamicObject("relateobj");
        if (relateObj == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入关联对象。",
                                    "BaseEditPlugin_2",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String relateObjNum = relateObj.getString("number");
        FormShowHelper.showFilterForm(
                this, model, relateObjNum, "relateobjfilterjson_tag", "relateobjfilterCB");
    }

    /**
     * 目标单据匹配字段后面点击事件
     */
    private void clickTarBillMainField(IDataModel model) {
        // Opens a single-selection field tree (Boolean.FALSE) over the target bill, restricted by
        // PropertyDataType.QTY. The list holds only the currently stored key, which is null when
        // none has been chosen yet.
        DynamicObject targetBill = model.getDataEntity().getDynamicObject("tarbill");
        if (targetBill == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入目标单据。",
                                    "BaseEditPlugin_1",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String tarBillNum = targetBill.getString("number");
        List<String> filterFields = new ArrayList<String>(16);
        String mainFieldKey = this.getModel().getDataEntity().getString("tarbillmainfieldkey");
        filterFields.add(mainFieldKey);
        FormShowHelper.showColsTreeForm(
                this,
                tarBillNum,
                null,
                filterFields,
                Boolean.FALSE,
                "tarbillmainfieldCB",
                PropertyDataType.QTY);
    }

    /**
     * 关联对象匹配字段后面点击事件
     */
    private void clickRelateObjMainField(IDataModel model) {
        // Mirror of clickTarBillMainField for the related object. Its callback id is
        // "relateobjmainfieldkeyCB".
        DynamicObject relateObj = model.getDataEntity().getDynamicObject("relateobj");
        if (relateObj == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入关联对象。",
                                    "BaseEditPlugin_2",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String relateObjNum = relateObj.getString("number");
        List<String> filterFields = new ArrayList<String>(16);
        String mainFieldKey = this.getModel().getDataEntity().getString("relateobjmainfieldkey");
        filterFields.add(mainFieldKey);
        FormShowHelper.showColsTreeForm(
                this,
                relateObjNum,
                null,
                filterFields,
                Boolean.FALSE,
                "relateobjmainfieldkeyCB",
                PropertyDataType.QTY);
    }

    /**
     * 关联对象匹配字段后面点击事件
     */
    private void clickRelateObjMatchField(IDataModel model, Control control) {

        // Collects the related-object key of every match row, including blank or null ones, and
        // opens an entry field tree for the current row with EntrySelectStrategy. Unlike the
        // assignment pickers, blank keys are not skipped here.
        int currentRowIndex =
                control.getModel().getEntryCurrentRowIndex("matchentry");
        DynamicObject relateObj = model.getDataEntity().getDynamicObject("relateobj");
        if (relateObj == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入关联对象。",
                                    "BaseEditPlugin_2",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String relateObjNum = relateObj.getString("number");
        List<String> filterFields = new ArrayList<String>(16);
        DynamicObjectCollection matchEntrys =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("matchentry");
        for (DynamicObject matchEntry : matchEntrys) {
            String relateMatchField = matchEntry.getString("relateobjmatchfieldkey");
            filterFields.add(relateMatchField);
        }

        FormShowHelper.showEntryColsTreeForm(
                this,
                relateObjNum,
                currentRowIndex,
                new EntrySelectStrategy(),
                filterFields,
                Boolean.TRUE,
                "relateobjmatchfieldCB");
    }

    /**
     * 目标单据赋值字段后面点击事件
     */
    private void clickTarBillAssignField(IDataModel model, Control control) {
        // Target bill is required. Only non-blank target keys already used in the assignment rows
        // are collected before the tree opens with AssignEntrySelectStrategy.
        int currentRowIndex =
                control.getModel().getEntryCurrentRowIndex("assignentry");
        DynamicObject tarBill = model.getDataEntity().getDynamicObject("tarbill");
        if (tarBill == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入目标单据。",
                                    "BaseEditPlugin_1",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String tarBillNum = tarBill.getString("number");
        List<String> filterFields = new ArrayList<String>(16);
        DynamicObjectCollection assignEntrys =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("assignentry");
        for (DynamicObject assignEntry : assignEntrys) {
            String tarAssignField = assignEntry.getString("tarbillassignfieldkey");
            if (StringUtils.isNotBlank(tarAssignField)) {
                filterFields.add(tarAssignField);
            }
        }

        FormShowHelper.showEntryColsTreeForm(
                this,
                tarBillNum,
                currentRowIndex,
                new AssignEntrySelectStrategy(),
                filterFields,
                Boolean.TRUE,
                "tarbillassignfieldCB");
    }

    /**
     * 关联对象赋值字段后面点击事件
     */
    private void clickRelateObjAssignField(IDataModel model, Control control) {
        // Picks the related-object source field for the current assignment row. The selection
        // strategy is built from the property of that row's target field on the target bill, so
        // the tree's choice depends on the target field already chosen.
        int currentRowIndex =
                control.getModel().getEntryCurrentRowIndex("assignentry");
        DynamicObject tarBill = model.getDataEntity().getDynamicObject("tarbill");
        DynamicObject relateObj = model.getDataEntity().getDynamicObject("relateobj");
        if (relateObj == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请先输入关联对象。",
                                    "BaseEditPlugin_2",
                                    "mpscmm-msisv-isomorphism",
                                    new Object[0]));
            return;
        }
        String relateObjNum = relateObj.getString("number");
        List<String> filterFields = new ArrayList<>(16);
        String tarAssignField =
                (String) this.getModel().getValue("tarbillassignfieldkey", currentRowIndex);
        MainEntityType dataEntityType =
                EntityMetadataCache.getDataEntityType(tarBill.getString("number"));
        // A dotted key is reduced to its last segment before the lookup. For example,
        // "billentry.qty" becomes "qty", while a key without dots is used as is.
        String[] fields = null == tarAssignField ? new String[0] : tarAssignField.split("\\.");
        if (fields.length > 1) {
            tarAssignField = fields[fields.length - 1];
        }
        IDataEntityProperty property = dataEntityType.findProperty(tarAssignField);
        TypeSelectStrategy selectStrategy = new TypeSelectStrategy(property, tarAssignField);
        DynamicObjectCollection assignEntrys =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("assignentry");
        for (DynamicObject assignEntry : assignEntrys) {
            String relateAssignField = assignEntry.getString("relateobjassignfieldkey");
            if (StringUtils.isNotBlank(relateAssignField)) {
                filterFields.add(relateAssignField);
            }
        }
        FormShowHelper.showEntryColsTreeForm(
                this,
                relateObjNum,
                currentRowIndex,
                selectStrategy,
                filterFields,
                Boolean.TRUE,
                "relateobjassignfieldCB");
    }

    /**
     * 目标单据改变
     */
    private void tarBillChange(Object oldValue) {

        // Replacing an existing target bill asks for confirmation under callback id "tarbillCB".
        // The old bill's primary key is passed as JSON in the confirm's custom value under
        // "tarbill". Only a first selection (no old value) reloads the operation dropdown here.
        if (oldValue != null) {
            DynamicObject oldTarBill = (DynamicObject) oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put("tarbill", oldTarBill.getPkValue());
            String msg =
                    ResManager.loadKDString(
                            "切换目标单据将清除页面的目标单据信息，确认是否继续操作？",
                            "BaseEditPlugin_4",
                            "mpscmm-msisv-isomorphism",
                            new Object[0]);
            ConfirmCallBackListener callBackListener =
                    new ConfirmCallBackListener("tarbillCB", this);
            this.getView()
                    .showConfirm(
                            msg,
                            null,
                            MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default,
                            callBackListener,
                            null,
                            SerializationUtils.toJsonString(confirmInfo));
        } else {
            FormShowHelper.setOperationItems(
                    this.getModel(), this.getView(), "tarbill", "operation");
        }
    }

    /**
     * 过滤条件改变，值改为空则清除对应的公式和json
     */
    private void filterChange(Object newValue, String filterFormula, String filterJson) {
        // Clearing a filter's display text also clears its formula and json tags on the header.
        // Non-blank changes are left alone, since closedCallBack writes the tags itself.
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue(filterFormula, null);
            this.getModel().setValue(filterJson, null);
        }
    }

    /**
     * 字段匹配改变，值改为空则删除对应存原字段key
     */
    private void fieldChange(Object newValue, String fieldKey) {
        // Header version: a blank display value clears the hidden key, so the key never outlives
        // what the field shows.
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue(fieldKey, null);
        }
    }

    /**
     * 字段匹配改变，值改为空则删除对应存原字段key
     */
    private void entryFieldChange(Object newValue, String fieldKey, int rowIndex) {
        // Entry version of fieldChange, applied only to the given row.
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue(fieldKey, null, rowIndex);
        }
    }

    /**
     * 目标单据赋值字段改变
     */
    protected void tarAssignFieldKeyChange(Object newValue, int rowIndex) {
        // A new target field invalidates the row's choices: it clears the related-object field and
        // resets the method to "A" in both the text and the base-data fields. It then unchecks
        // negation and re-evaluates its lock from the new key. The related field and the method
        // selector are unlocked only when the new key is non-blank.
        this.getModel().setValue("relateobjassignfield", null, rowIndex);
        this.getModel().setValue("assignmethod", "A", rowIndex);
        this.getModel().setItemValueByNumber("assignmethodbd", "A", rowIndex);
        this.getModel().setValue("isnegate", Boolean.FALSE, rowIndex);
        setNegateEnable(newValue, rowIndex);
        if (StringUtils.isNotBlank(newValue)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "relateobjassignfield");
            this.getView().setEnable(Boolean.TRUE, rowIndex, "assignmethodbd");
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "relateobjassignfield");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "assignmethodbd");
        }
    }

    /**
     * 关联对象赋值字段改变
     */
    private void relateAssignFieldKeyChange(Object newValue, int rowIndex) {
        // Clearing the related key unchecks negation. The enable check then runs for both set and
        // cleared keys.
        if (null == newValue) {
            this.getModel().setValue("isnegate", Boolean.FALSE, rowIndex);
        }
        setNegateEnable(newValue, rowIndex);
    }

    /**
     * 赋值方式改变
     */
    protected void assignMethodChange(Object newValue, int rowIndex) {
        // Clears the row's related field, its key and negation in init mode, so no cascading
        // change handlers fire. updateView then pushes those cells to the client.
        IDataModel model = this.getModel();

        model.beginInit();
        model.setValue("relateobjassignfield", null, rowIndex);
        model.setValue("relateobjassignfieldkey", null, rowIndex);
        model.setValue("isnegate", Boolean.FALSE, rowIndex);
        model.endInit();
        this.getView().updateView("relateobjassignfield", rowIndex);
        this.getView().updateView("relateobjassignfieldkey", rowIndex);
        this.getView().updateView("isnegate", rowIndex);
        // The key was cleared just above, so this read yields null and setNegateEnable decides by
        // method alone. For method "D" negation is unlocked and the related field locked; for "A"
        // both settings are reversed.
        String relateAssignField = (String) this.getModel().getValue("relateobjassignfieldkey", rowIndex);
        setNegateEnable(relateAssignField, rowIndex);
        setAssignMethodEnable(newValue, rowIndex);
    }

    /**
     * 设置赋值分录字段启禁
     */
    private void setViewEnable() {
        // Recomputes each assignment row's locks from its stored related key and method. It does
        // nothing unless both the target bill and the related object are set, leaving the initial
        // locks in place.
        DynamicObject tarBill = this.getModel().getDataEntity().getDynamicObject("tarbill");
        if (tarBill == null) {
            return;
        }
        DynamicObject relateObj = this.getModel().getDataEntity().getDynamicObject("relateobj");
        if (relateObj == null) {
            return;
        }

        DynamicObjectCollection assignEntrys =
                this.getModel().getDataEntity().getDynamicObjectCollection("assignentry");
        for (int i = 0; i < assignEntrys.size(); ++i) {
            DynamicObject assignEntry = assignEntrys.get(i);
            String relateAssignField = assignEntry.getString("relateobjassignfieldkey");
            setNegateEnable(relateAssignField, i);
            String assignMethod = assignEntry.getString("assignmethod");
            setAssignMethodEnable(assignMethod, i);
        }
    }

    /**
     * 赋值字段取反控制
     */
    private void setNegateEnable(Object newValue, int rowIndex) {
        // The field's type is resolved against the related object's metadata, and only when both
        // that object and a key are present.
        String fieldDataType = null;

        // 关联对象
        DynamicObject relObj = (DynamicObject) this.getModel().getValue("relateobj");

        if (null != relObj && null != newValue) {
            String billNum = relObj.getString("number");
            fieldDataType = getFieldDataType(newValue, billNum);
        }

        String assignMethod = (String) this.getModel().getValue("assignmethod", rowIndex);

        // A known type decides alone: numeric unlocks negation, anything else unchecks and locks
        // it. Without a known type, method "D" unlocks it and every other method locks it without
        // changing the checked value.
        if (null != fieldDataType) {// 字段为数字类型，可以设置取反
            // The numeric test is a substring match on the bracketed, comma-joined text of
            // PropertyDataType.getNumberType(), compared against the upper-cased type name.
            String numberType = Arrays.toString(PropertyDataType.getNumberType());
            if (numberType.contains(fieldDataType.toUpperCase())) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "isnegate");
            } else {
                this.getModel().setValue("isnegate", Boolean.FALSE, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, "isnegate");
            }
        } else if ("D".equals(assignMethod)) {
            // 字段为空且赋值方式为D，可以设置取反
            this.getView().setEnable(Boolean.TRUE, rowIndex, "isnegate");
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "isnegate");
        }
    }

    /**
     * True only when both keys are non-blank, the field's type resolves, and that type passes the
     * same substring test used in setNegateEnable.
     */
    private boolean isNum(String entityKey, String fieldKey) {
        if (StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey)) {
            return false;
        }
        String fieldDataType = getFieldDataType(fieldKey, entityKey);
        if (null == fieldDataType) {
            return false;
        }
        String numberType = Arrays.toString(PropertyDataType.getNumberType());
        return numberType.contains(fieldDataType.toUpperCase());
    }

    /**
     * 赋值方式控制
     */
    private void setAssignMethodEnable(Object newValue, int rowIndex) {
        // Only method "D" locks the related-object field. Every other value, null included,
        // unlocks it.
        if ("D".equals(newValue)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "relateobjassignfield");
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "relateobjassignfield");
        }
    }

    /**
     * 获取字段类型
     */
    private String getFieldDataType(Object fieldKey, String billNum) {
        // Splits the key on dots and keeps the last segment that getAllFields knows. With
        // "billentry.qty", "qty" wins if it is known; if no segment is known, the method returns
        // null. The type name comes from MetaHelper.getProDataType.
        String proDataType = null;

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billNum);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        IDataEntityProperty fieldPro = null;
        if (fieldKey != null) {
            String[] keys = StringUtils.split(fieldKey.toString(), ".");
            for (String key : keys) {
                if (allFields.containsKey(key)) {
                    fieldPro = allFields.get(key);
                }
            }
        }
        if (fieldPro != null) {
            proDataType = MetaHelper.getProDataType(fieldPro);
        }
        return proDataType;
    }

    /**
     * 判断前后数据是否不同
     */
    private boolean isChange(PropertyChangedArgs e) {
        // Reports no change only in two cases: both values are DynamicObjects with equal primary
        // keys, or both are BigDecimals equal by compareTo (so 1.0 and 1.00 match). Every other
        // pair, including nulls and equal strings, counts as a change.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        if (newValue instanceof DynamicObject
                && oldValue instanceof DynamicObject
                && ((DynamicObject) newValue)
                .getPkValue()
                .equals(((DynamicObject) oldValue).getPkValue())) {
            return false;
        } else if (newValue instanceof BigDecimal
                && oldValue instanceof BigDecimal
                && ((BigDecimal) newValue).compareTo((BigDecimal) oldValue) == 0) {
            return false;
        } else {
            return true;
        }
    }
}
