/*
 * Drives the edit form for a relate-update action and keeps the monitored object, related object,
 * target bill and their dependent fields, filters and entries consistent as the user edits them.
 * Clicks on the target match field and on the execution condition open picker forms through
 * FormShowHelper. Their results come back through closedCallBack under the action ids
 * tarbillmatchfieldCB and conditionCB. Changing a monitored object that is already set raises a
 * confirmation whose custom value carries the old key, so confirmCallBack can either reset the
 * dependent data or restore the old value. After a load or copy, stored field keys and filter JSON
 * are translated for display.
 */
package kd.mpscmm.msisv.isomorphism.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.helper.FieldLangFormTranslator;
import kd.mpscmm.msisv.isomorphism.common.helper.FormShowHelper;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.EntrySelectStrategy;
import kd.mpscmm.msisv.isomorphism.form.base.BaseEditPlugin;

/**
 * @description : 关联更新动作编辑插件
 */
public class RelateUpdateEditPlugin extends BaseEditPlugin {

    /**
     * Shared logger; only translation failures are written to it.
     */
    private static final Log log = LogFactory.getLog(RelateUpdateEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these two controls are routed to click below; any other key falls through its
        // switch without action.
        this.addClickListeners("tarbillmatchfield", "condition");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IDataModel model = this.getModel();
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();

        //未选择监听的业务对象，跳过所有事件
        DynamicObject monitorObj = model.getDataEntity().getDynamicObject("monitorobj");
        // The check runs before the control key is inspected, so a blank monitored object disables
        // both pickers even when a target bill is already set.
        if (monitorObj == null) {
            return;
        }

        switch (fieldKey) {
            case "tarbillmatchfield":
                //目标单据匹配字段-点击
                this.clickTarBillMatchField(model, control);
                break;
            case "condition":
                //执行条件-点击
                this.clickTarBillCondition(model, control);
                break;
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        //翻译多语言
        this.translate();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        //翻译多语言
        this.translate();
    }

    /**
     * 翻译多语言
     */
    private void translate() {
        // Runs after both load and copy. Any failure is logged and swallowed, so the form still
        // opens, possibly with untranslated text.
        try {
            IDataModel model = this.getModel();
            Object relObj = model.getValue("relateobj");
            Object targetObj = model.getValue("tarbill");
            // A missing related object or target bill gives an empty number, and that empty number
            // is still passed to every translator call that uses it.
            String relBillNumber = relObj instanceof DynamicObject ? ((DynamicObject) relObj).getString("number") : "";
            String targetObjNumber = targetObj instanceof DynamicObject ? ((DynamicObject) targetObj).getString("number") : "";
            // The translator calls below work through the model, so the data-changed flag is reset
            // afterwards. This keeps a load or copy alone from leaving the form marked as
            // modified.
            FieldLangFormTranslator fieldLangFormTranslator = FieldLangFormTranslator.create(this.getModel());
            //翻译关联对象主表关联字段
            fieldLangFormTranslator.headFieldTranslate(relBillNumber, "relateobjmainfieldkey", "relateobjmainfield");
            //翻译目标单据主表关联字段
            fieldLangFormTranslator.headFieldTranslate(targetObjNumber, "tarbillmainfieldkey", "tarbillmainfield");
            //翻译关联对象匹配字段的关联对象字段
            fieldLangFormTranslator.entryFieldTranslate("matchentry", relBillNumber, "relateobjmatchfieldkey", "relateobjmatchfield");
            //翻译目标单据匹配字段的目标单据字段
            fieldLangFormTranslator.entryFieldTranslate("matchentry", targetObjNumber, "tarbillmatchfieldkey", "tarbillmatchfield");
            //翻译关联对象过滤
            fieldLangFormTranslator.filterTranslate(relBillNumber, "relateobjfilterjson_tag", "relateobjfilter");
            //翻译关联对象赋值字段的关联对象字段
            fieldLangFormTranslator.entryFieldTranslate("assignentry", relBillNumber, "relateobjassignfieldkey", "relateobjassignfield");
            //翻译目标单据赋值字段的目标单据字段
            fieldLangFormTranslator.entryFieldTranslate("assignentry", targetObjNumber, "tarbillassignfieldkey", "tarbillassignfield");
            //翻译执行条件
            fieldLangFormTranslator.entryFilterTranslate("operateentry", targetObjNumber, "conditionjson_tag", "condition");

            //将数据改变属性改为false
            model.setDataChanged(false);
        } catch (Exception e) {
            log.error("多语言翻译失败", e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read. Its row index matters for the entry
        // fields: for example, clearing condition on row 2 clears only row 2's formula and JSON
        // tags.
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        switch (propertyName) {
            case "monitorobj":
                //监听对象变化
                this.monitorObjChange(newValue, oldValue);
                break;
            case "relateobj":
                //关联对象变化
                this.relateObjChange();
                break;
            case "tarbillmatchfield":
                //目标单据匹配字段-变化
                this.entryFieldChange(newValue, "tarbillmatchfieldkey", rowIndex);
                break;
            case "condition":
                //执行条件-变化
                this.entryConditionChange(newValue, "conditionformula_tag", "conditionjson_tag", rowIndex);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        String returnData = (String) evt.getReturnData();

        IDataModel dataModel = this.getModel();
        IPageCache pageCache = this.getPageCache();
        // Both values are needed to route and apply a picker result. If either is null, the form
        // is left unchanged.
        if (actionId == null || returnData == null) {
            return;
        }
        switch (actionId) {
            case "tarbillmatchfieldCB":
                //目标单据匹配字段-点击回调
                FormShowHelper.closeCallSetEntryField(dataModel, pageCache, returnData, "tarbillmatchfield", "tarbillmatchfieldkey");
                break;
            case "conditionCB":
                //执行条件-点击回调
                FormShowHelper.closeCallSetEntryCondition(dataModel, pageCache, returnData, "condition", "conditionjson_tag", "conditionformula_tag");
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);

        String callBackId = closedEvent.getCallBackId();
        MessageBoxResult result = closedEvent.getResult();
        String customValue = closedEvent.getCustomVaule();
        // Only the two callback ids raised by this form's confirmations are handled; any other id
        // is ignored.
        switch (callBackId) {
            case "monitorobjCB":
                //监听对象确认回调
                this.monitorConfirmCB(result, customValue);
                break;
            case "tarbillCB":
                //目标单据确认回调
                this.tarBillConfirmCB(result, customValue);
                break;
        }
    }

    /**
     * 监听对象变化
     *
     * @param newValue
     * @param oldValue
     */
    private void monitorObjChange(Object newValue, Object oldValue) {
        // A null old value means this is the first selection, which needs no confirmation.
        // Otherwise the old key travels in the dialog's custom value so that the cancel path can
        // restore it.
        if (oldValue != null) {
            DynamicObject oldMonitor = (DynamicObject) oldValue;
            // The map is serialized to JSON. For example, a previous object with key 1001 gives
            // {"monitorobj": 1001}, which monitorConfirmCB reads back.
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put("monitorobj", oldMonitor.getPkValue());
            String msg = ResManager.loadKDString("切换监听对象将清除页面的目标单据和关联对象信息，确认是否继续操作？",
                    "RelateUpdateEditPlugin_1", "mpscmm-msisv-isomorphism", new Object[0]);
            // The id monitorobjCB routes the user's answer through confirmCallBack to
            // monitorConfirmCB.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("monitorobjCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        } else {
            //初次录入监听对象，关联对象默认与监听对象相同
            this.getModel().setValue("relateobj", newValue);
        }
    }

    /**
     * 关联对象变化
     */
    private void relateObjChange() {
        //清空关联对象过滤
        this.getModel().setValue("relateobjfilter", null);
    }

    /**
     * 监听对象确认回调
     *
     * @param result
     * @param customValue
     */
    private void monitorConfirmCB(MessageBoxResult result, String customValue) {
        // Without the custom value there is no old key to restore, so neither branch runs.
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        // Any answer other than Yes, including cancel, takes the revert branch.
        if (MessageBoxResult.Yes.equals(result)) {
            //清空目标单据
            this.getModel().beginInit();
            this.getModel().setValue("tarbill", null);
            this.getModel().endInit();
            this.getView().updateView("tarbill");
            //关联对象默认与监听对象相同
            Object newMonitorObj = this.getModel().getValue("monitorobj");
            // Unlike the tarbill write above, this write is not wrapped in init, so it goes
            // through normal change handling as the relateobj case.
            this.getModel().setValue("relateobj", newMonitorObj);
            //清空字段及分录
            this.deleteFieldAndEntry();
        } else {
            //撤销原来的切换监听对象
            Object monitorObj = confirmInfo.get("monitorobj");
            // The old key is written back inside init, so the restore is applied without prompting
            // the user again.
            this.getModel().beginInit();
            this.getModel().setValue("monitorobj", monitorObj);
            this.getView().updateView("monitorobj");
            this.getModel().endInit();
        }
    }

    /**
     * 目标单据确认回调
     *
     * @param result
     * @param customValue
     */
    private void tarBillConfirmCB(MessageBoxResult result, String customValue) {
        // Mirrors monitorConfirmCB for the target bill. The custom value must carry the previous
        // target bill under the key tarbill.
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        // On Yes, only the fields and entries are reset; tarbill keeps the newly chosen value.
        if (MessageBoxResult.Yes.equals(result)) {
            //清空字段及分录
            this.deleteFieldAndEntry();
        } else {
            //撤销原来的切换目标单据
            Object tarBill = confirmInfo.get("tarbill");
            this.getModel().beginInit();
            this.getModel().setValue("tarbill", tarBill);
            this.getView().updateView("tarbill");
            this.getModel().endInit();
        }
    }

    /**
     * 过滤字段-变化
     *
     * @param newValue
     * @param filterFormula
     * @param filterJson
     */
    private void filterChange(Object newValue, String filterFormula, String filterJson) {
        // The two hidden filter columns are cleared only when the visible filter becomes blank. A
        // non-blank value leaves them as they are.
        if (StringUtils.isBlank(newValue)) {
            //清空隐藏字段值
            this.getModel().setValue(filterFormula, null);
            this.getModel().setValue(filterJson, null);
        }
    }

    /**
     * 分录中-执行条件-变化
     *
     * @param newValue
     * @param conditionFormula
     * @param conditionJson
     * @param rowIndex
     */
    private void entryConditionChange(Object newValue, String conditionFormula, String conditionJson, int rowIndex) {
        // The same rule applies per entry row: the formula and JSON tags on rowIndex are cleared,
        // and other rows are untouched.
        if (StringUtils.isBlank(newValue)) {
            //清空隐藏字段值
            this.getModel().setValue(conditionFormula, null, rowIndex);
            this.getModel().setValue(conditionJson, null, rowIndex);
        }
    }

    /**
     * 分录中-字段-变化
     *
     * @param newValue
     * @param fieldKey
     * @param rowIndex
     */
    private void entryFieldChange(Object newValue, String fieldKey, int rowIndex) {
        //清空隐藏字段值
        if (StringUtils.isBlank(newValue)) {
            // Only the hidden key column on that row is cleared. A non-blank display value leaves
            // the key as the picker callback set it.
            this.getModel().setValue(fieldKey, null, rowIndex);
        }
    }

    /**
     * 目标单据-执行条件-点击
     *
     * @param model
     * @param control
     */
    private void clickTarBillCondition(IDataModel model, Control control) {
        // The focused operateentry row decides which row the condition picker edits.
        int currentRowIndex = control.getModel().getEntryCurrentRowIndex("operateentry");
        DynamicObject targetBill = model.getDataEntity().getDynamicObject("tarbill");
        // Without a target bill no condition can be built on its fields, so only a tip is shown
        // and no picker opens.
        if (targetBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标单据。", "RelateUpdateEditPlugin_0", "mpscmm-msisv-isomorphism", new Object[0]));
            return;
        }
        String tarBillNum = targetBill.getString("number");
        // The row index and conditionjson_tag are passed together with the callback id
        // conditionCB, whose handler fills the same columns.
        FormShowHelper.showEntryFilterForm(this, model, tarBillNum, currentRowIndex, "conditionjson_tag", "conditionCB");
    }

    /**
     * 目标单据-匹配字段-点击
     *
     * @param model
     * @param control
     */
    private void clickTarBillMatchField(IDataModel model, Control control) {
        int currentRowIndex = control.getModel().getEntryCurrentRowIndex("matchentry");
        DynamicObject tarBill = model.getDataEntity().getDynamicObject("tarbill");
        if (tarBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标单据。", "RelateUpdateEditPlugin_0", "mpscmm-msisv-isomorphism", new Object[0]));
            return;
        }
        String tarBillNum = tarBill.getString("number");
        // Collects tarbillmatchfieldkey from every matchentry row, including the current row and
        // any blank rows. For example, three rows with keys a, b and empty give [a, b, empty], and
        // this list is passed to the picker as filterFields.
        List<String> filterFields = new ArrayList<>(16);
        DynamicObjectCollection matchEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("matchentry");
        for (DynamicObject matchEntry : matchEntrys) {
            String tarMatchField = matchEntry.getString("tarbillmatchfieldkey");
            filterFields.add(tarMatchField);
        }
        // Match fields are picked from the target bill's entry columns, and the result returns
        // under tarbillmatchfieldCB.
        FormShowHelper.showEntryColsTreeForm(this, tarBillNum, currentRowIndex, new EntrySelectStrategy(), filterFields, Boolean.TRUE, "tarbillmatchfieldCB");
    }

    /**
     * 清空字段及分录信息
     */
    private void deleteFieldAndEntry() {
        //清空过滤及主表关联字段
        this.getModel().setValue("tarbillfilter", null);
        // Reached from both confirm callbacks after a Yes. Together with the tarbillfilter line
        // above, these header values are cleared before the entries are reset.
        this.getModel().setValue("tarbillmainfield", null);
        this.getModel().setValue("relateobjmainfield", null);

        //清空所有分录
        this.getModel().deleteEntryData("matchentry");
        // Each entry is emptied and then given one blank row. A matchentry with three rows, for
        // example, ends with exactly one empty row rather than none.
        this.getModel().createNewEntryRow("matchentry");
        this.getModel().deleteEntryData("assignentry");
        this.getModel().createNewEntryRow("assignentry");
        this.getModel().deleteEntryData("operateentry");
        // Once this last entry is reset, the call below refreshes the operation items from the
        // current tarbill value into the operation field.
        this.getModel().createNewEntryRow("operateentry");

        //设置操作项
        FormShowHelper.setOperationItems(this.getModel(), this.getView(), "tarbill", "operation");
    }
}
