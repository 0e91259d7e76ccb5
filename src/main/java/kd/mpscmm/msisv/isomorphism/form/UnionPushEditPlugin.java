/*
 * Edit-form plugin for a push configuration that links a monitored object, a source bill, a target
 * bill and an optional related object, each with its own filter, field-mapping and assignment
 * settings. Lifecycle hooks register click and F7 listeners, fill display fields from stored keys
 * after load or copy, and switch the related-object panel and the serial-number carry flag on or
 * off. When the monitor object, source bill or related object changes, an OK/Cancel confirm is
 * raised, and its custom value holds the old primary key as JSON. confirmCallBack then either
 * clears the dependent settings and rebuilds entry rows, or restores the old value inside
 * beginInit/endInit. Clicks open helper pickers, whose results come back through closedCallBack,
 * keyed by action id.
 */
package kd.mpscmm.msisv.isomorphism.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.helper.FieldLangFormTranslator;
import kd.mpscmm.msisv.isomorphism.common.helper.FormShowHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.SnHelper;
import kd.mpscmm.msisv.isomorphism.common.util.FormUtils;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.EntrySelectStrategy;
import kd.mpscmm.msisv.isomorphism.form.base.BaseEditPlugin;

public class UnionPushEditPlugin extends BaseEditPlugin {
    /**
     * Logger used only by translate, to record a failed translation without breaking the load.
     */
    private static final Log log = LogFactory.getLog(UnionPushEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these controls reach click(), which dispatches on the control key and does
        // nothing while no monitor object is set.
        addClickListeners("srcbillfilter", "srcbillmatchfield", "isinvorelateobj", "srcbillmainfield", "assignformula");
        // The two fields registered here are the ones whose selection lists beforeF7Select
        // narrows.
        FormUtils.addF7Listener(this, "botprule", "srcbill");
        // Replaces the default detail view of the botprule field with the conversion-rule
        // designer.
        showConvertRuleEdit(getView(), "botprule");
    }

    /**
     * 为转换规则设置弹框详细编辑页面
     */
    public static void showConvertRuleEdit(IFormView view, String botpEdit) {
        // When the form has no control with this key, no listener is attached and the field keeps
        // its default detail behaviour.
        BasedataEdit botpIdEdit = view.getControl(botpEdit);
        if (botpIdEdit != null) {
            botpIdEdit.addBeforeF7ViewDetailListener(t -> {
                // Cancelling the default detail view means only the form built below is shown.
                t.setCancel(true);
                Object pkId = t.getPkId();

                // The rule is loaded from cache by the clicked primary key, and its source and
                // target entity numbers are read through the referenced entities' number
                // properties.
                DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                // The page id joins key, source and target. For example, rule 100 from A to B
                // gives "100_A_B", so the same rule always maps to the same page id.
                showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
                // The designer opens in VIEW status, with the extra plugin attached by class name.
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("sbs");
                showParameter.addCustPlugin("kd.mpscmm.msisv.isomorphism.ext.ConvertRuleLockEdit");

                view.showForm(showParameter);
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the carry-serial-number flag reflects the related object already
        // loaded into the model.
        enableCarrySn();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copied data carries only the stored keys, so the display names are rebuilt here as they
        // are after a load.
        translate();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        translate();
    }

    /**
     * Reads the numbers of the source bill, related object and target bill, then asks
     * FieldLangFormTranslator to fill head fields, entry fields, filters and the assignment
     * formula. Each call is given the matching stored key or JSON tag field and the field to be
     * displayed.
     */
    private void translate() {
        try {
            IDataModel model = getModel();
            Object sourceBill = model.getValue("srcbill");
            Object relObj = model.getValue("relateobj");
            Object targetObj = model.getValue("tarbill");

            // A missing reference yields an empty number rather than null, so the translator calls
            // below still run for unset objects.
            String sourceBillNumber = sourceBill instanceof DynamicObject ? ((DynamicObject) sourceBill).getString("number") : "";
            String relBillNumber = relObj instanceof DynamicObject ? ((DynamicObject) relObj).getString("number") : "";
            String targetObjNumber = targetObj instanceof DynamicObject ? ((DynamicObject) targetObj).getString("number") : "";

            FieldLangFormTranslator fieldLangFormTranslator = FieldLangFormTranslator.create(getModel());

            fieldLangFormTranslator.headFieldTranslate(sourceBillNumber, "srcbillmainfieldkey", "srcbillmainfield");
            fieldLangFormTranslator.headFieldTranslate(relBillNumber, "relateobjmainfieldkey", "relateobjmainfield");
            fieldLangFormTranslator.headFieldTranslate(targetObjNumber, "tarbillmainfieldkey", "tarbillmainfield");

            // Match entry rows hold both a source-bill key and a related-object key, so the entry
            // is translated twice, once per owning object.
            fieldLangFormTranslator.entryFieldTranslate("matchentry", sourceBillNumber, "srcbillmatchfieldkey", "srcbillmatchfield");
            fieldLangFormTranslator.entryFieldTranslate("matchentry", relBillNumber, "relateobjmatchfieldkey", "relateobjmatchfield");

            fieldLangFormTranslator.filterTranslate(sourceBillNumber, "srcbillfilterjson_tag", "srcbillfilter");
            fieldLangFormTranslator.filterTranslate(relBillNumber, "relateobjfilterjson_tag", "relateobjfilter");

            // Assignment rows map related-object fields to target-bill fields, so each side is
            // translated with its own object's number.
            fieldLangFormTranslator.entryFieldTranslate("assignentry", relBillNumber, "relateobjassignfieldkey", "relateobjassignfield");
            fieldLangFormTranslator.entryFieldTranslate("assignentry", targetObjNumber, "tarbillassignfieldkey", "tarbillassignfield");

            fieldLangFormTranslator.entryFormulaTranslate("assignentry", targetObjNumber, "assignformulajson_tag", "assignformula");

            // Clears the dirty flag after the translator calls, so opening or copying a bill is
            // not treated as an unsaved edit.
            model.setDataChanged(false);
        } catch (Exception e) {
            // Any exception is logged and swallowed, leaving untranslated display values while the
            // form still opens.
            log.error("多语言翻译失败", e);
        }
    }

    private void enableCarrySn() {
        // Starts as false, so the iscarrysn field is disabled whenever no related object is set.
        boolean iscarrysn = false;
        DynamicObject relObj = (DynamicObject) getModel().getValue("relateobj");
        if (null != relObj) {
            String entityKey = relObj.getString("number");
            // The related object's entity number decides, through SnHelper, whether serial-number
            // carrying may be edited.
            iscarrysn = SnHelper.enableSnCfg(entityKey);
        }
        getView().setEnable(iscarrysn, "iscarrysn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = getModel();
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        // 监听对象为空直接返回，点击其余事件进入对应的case
        DynamicObject monitorObj = model.getDataEntity().getDynamicObject("monitorobj");
        // Every click handled here depends on the monitor object, so all of them return silently
        // until one is chosen.
        if (monitorObj == null) {
            return;
        }
        switch (fieldKey) {
            case "srcbillfilter":
                clickSrcBillFilter(model);
                break;
            case "srcbillmainfield":
                clickSrcBillMainField(model);
                break;
            case "srcbillmatchfield":
                clickSrcBillMatchField(model, control);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String propertyName = e.getProperty().getName();
        // The cast assumes each F7 reaching this plugin opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (propertyName) {
            case "srcbill":
                beforeF7SrcBill(e, showParameter);
                break;
            case "botprule":
                beforeF7BotpRule(e, showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A false flag hides the related-object panel and deletes all match and assignment rows
        // before the view is bound.
        boolean involveRelate = getModel().getDataEntity().getBoolean("isinvorelateobj");
        getView().setVisible(involveRelate, "flexpanel");
        if (Boolean.FALSE.equals(involveRelate)) {
            getModel().deleteEntryData("matchentry");
            getModel().deleteEntryData("assignentry");
            // Resetting the dirty flag keeps this pruning on open from prompting the user to save.
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read, and its row index is used by the
        // entry-level cases below.
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        switch (propertyName) {
            case "monitorobj":
                monitorObjChange(newValue, oldValue);
                break;
            case "srcbill":
                srcBillChange(oldValue);
                break;
            case "relateobj":
                relateObjChange(oldValue);
                break;
            case "isinvorelateobj":
                involveRelateChange(newValue);
                break;
            case "srcbillfilter":
                filterChange(newValue, "srcbillfilterformula_tag", "srcbillfilterjson_tag");
                break;
            case "srcbillmainfield":
                fieldChange(newValue, "srcbillmainfieldkey");
                break;
            case "srcbillmatchfield":
                entryFieldChange(newValue, "srcbillmatchfieldkey", rowIndex);
                break;
            case "tarbillassignfieldkey":
                tarAssignFieldKeyChange(newValue, rowIndex);
                break;
            case "assignmethod":
                assignMethodChange(newValue, rowIndex);
            default:
                break;
        }

    }

    /**
     * 目标字段变化
     */
    @Override
    protected void tarAssignFieldKeyChange(Object newValue, int rowIndex) {
        // A new target field makes the row's formula obsolete. Because these setValue calls run
        // outside init mode, their own change events still fire.
        super.tarAssignFieldKeyChange(newValue,rowIndex);
        // 赋值公式清空
        getModel().setValue("assignformula", null, rowIndex);
        getModel().setValue("assignformulajson_tag", null, rowIndex);
    }

    /**
     * 赋值方式变化
     */
    @Override
    protected void assignMethodChange(Object newValue, int rowIndex) {
        // The formula and its JSON tag are cleared inside beginInit/endInit, which suppresses
        // change events. The row's view cells are then refreshed explicitly so the client matches
        // the model.
        super.assignMethodChange(newValue, rowIndex);
        // 清空赋值公式
        getModel().beginInit();
        getModel().setValue("assignformula", null, rowIndex);
        getModel().setValue("assignformulajson_tag", null, rowIndex);
        getModel().endInit();
        getView().updateView("assignformula", rowIndex);
        getView().updateView("assignformulajson_tag", rowIndex);
    }

    /**
     * 弹框回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The picker's return data is expected to be a String. A null action id or null data, for
        // example when the picker is closed without a choice, ends handling here.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        String returnData = (String) evt.getReturnData();
        IDataModel dataModel = getModel();
        IPageCache pageCache = getPageCache();
        if (actionId == null || returnData == null) {
            return;
        }
        switch (actionId) {
            case "srcbillfilter_CB":
                // Each action id matches the one passed to the FormShowHelper picker in the click
                // handlers, and the result is written to the display field plus its key, JSON or
                // formula tag fields.
                FormShowHelper.closeCallSetFilter(dataModel, pageCache, returnData, "srcbillfilter", "srcbillfilterjson_tag", "srcbillfilterformula_tag");
                break;
            case "srcbillmainfieldCB":
                FormShowHelper.closeCallSetField(dataModel, returnData, "srcbillmainfield", "srcbillmainfieldkey");
                break;
            case "srcbillmatchfieldCB":
                FormShowHelper.closeCallSetEntryField(dataModel, pageCache, returnData, "srcbillmatchfield", "srcbillmatchfieldkey");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);
        // The custom value is the JSON map that the *Change methods passed to showConfirm, holding
        // the previous primary key to restore on cancel.
        String callBackId = closedEvent.getCallBackId();
        MessageBoxResult result = closedEvent.getResult();
        String customValue = closedEvent.getCustomVaule();
        switch (callBackId) {
            case "monitorobjCB":
                monitorObjConfirmCB(result, customValue);
                break;
            case "srcbillCB":
                srcBillConfirmCB(result, customValue);
                break;
            case "tarbillCB":
                tarBillConfirmCB(result, customValue);
                break;
            case "relateobjCB":
                relateObjConfirmCB(result, customValue);
                break;
            default:
                break;
        }
    }

    private void monitorObjChange(Object newValue, Object oldValue) {
        if (oldValue != null) { //点击新增以及手动输入新值没有旧值
            DynamicObject oldMonitor = (DynamicObject) oldValue;
            DynamicObject newMonitor = (DynamicObject) newValue;
            // The map records the old monitor key for a cancel. The new key is added only when the
            // new value is not null, so clearing the monitor leaves newmonitorobj absent.
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put("monitorobj", oldMonitor.getPkValue());
            if (newMonitor != null) {
                confirmInfo.put("newmonitorobj", newMonitor.getPkValue());
            }
            String msg = ResManager.loadKDString("切换监听对象将清除页面的来源单据、目标单据和关联对象信息，确认是否继续操作？",
                    "UnionPushEditPlugin_4", "mpscmm-msisv-isomorphism",
                    new Object[0]);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("monitorobjCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        } else { //点击新增以及手动输入新值直接赋值即可
            // With no previous monitor there is nothing to lose, so the new monitor is copied
            // straight into srcbill, or into relateobj when the related-object option is on.
            boolean isInvolve = getModel().getDataEntity().getBoolean("isinvorelateobj");
            if (!isInvolve) {
                getModel().setValue("srcbill", newValue);
            } else {
                getModel().setValue("relateobj", newValue);
            }
        }
    }

    private void srcBillChange(Object oldValue) {
        // The new value stays in the model while the confirm is open. The callback decides whether
        // it is kept or replaced by the old key.
        if (oldValue != null) {//oldValue为空，就说明点击的新增以及手动输入新值
            // 弹框取消就返回这个旧值，实现修改后不保存的效果
            DynamicObject oldSrcBill = (DynamicObject) oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put("srcbill", oldSrcBill.getPkValue());
            String msg = ResManager.loadKDString("切换来源单据将清除页面的来源单据配置信息，确认是否继续操作？",
                    "UnionPushEditPlugin_5", "mpscmm-msisv-isomorphism",
                    new Object[0]);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("srcbillCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        }
    }

    private void relateObjChange(Object oldValue) {
        if (oldValue != null) {
            DynamicObject oldRelateObj = (DynamicObject) oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put("relateobj", oldRelateObj.getPkValue());
            String msg = ResManager.loadKDString("切换关联对象将清除页面的关联对象配置信息，确认是否继续操作？",
                    "UnionPushEditPlugin_6", "mpscmm-msisv-isomorphism",
                    new Object[0]);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("relateobjCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        }
        // Runs straight away, not after the confirm, so the carry flag follows the newly entered
        // related object even before the user answers.
        enableCarrySn();
    }

    private void monitorObjConfirmCB(MessageBoxResult result, String customValue) {
        // A blank custom value leaves the model as it is, because there is no old key to restore.
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        if (MessageBoxResult.Yes.equals(result)) {
            boolean involveRelate = getModel().getDataEntity().getBoolean("isinvorelateobj");
            Object newMonitorObj = confirmInfo.get("newmonitorobj");
            //切换监听对象下面的页面就清空了,也要把顶部的关联对象一起清空
            getModel().beginInit();
            getModel().setValue("srcbill", null);
            getModel().endInit();
            getView().updateView("srcbill");
            // Set outside init mode, so filterChange sees the blank value and also clears the
            // filter's formula and JSON tags.
            getModel().setValue("srcbillfilter", null);
            getModel().beginInit();
            getModel().setValue("tarbill", null);
            getModel().endInit();
            getView().updateView("tarbill");
            getModel().setValue("tarbillfilter", null);
            getModel().setValue("botprule", null);
            // Removes the related object, its filter, the main fields and all match and assignment
            // rows.
            clearRelateObjConfig();
            getModel().beginInit();
            if (involveRelate) {
                // 关联对象设为新的监听对象
                getModel().setValue("relateobj", newMonitorObj);
            }
            getModel().endInit();
            getView().updateView("relateobj");
            // 重新创建分录行
            getModel().createNewEntryRow("matchentry");
            getModel().createNewEntryRow("assignentry");
            getModel().deleteEntryData("operateentry");
            getModel().createNewEntryRow("operateentry");
            FormShowHelper.setOperationItems(getModel(), getView(), "tarbill", "operation");
        } else {
            // 点击弹框的取消则恢复原来的监听对象
            Object oldMonitorObj = confirmInfo.get("monitorobj");
            getModel().beginInit();
            // Restoring in init mode stops monitorObjChange from running again and raising another
            // confirm for the restored value.
            getModel().setValue("monitorobj", oldMonitorObj);
            // 刷新界面显示，与模型一致
            getView().updateView("monitorobj");
            getModel().endInit();
        }
    }

    private void srcBillConfirmCB(MessageBoxResult result, String customValue) {
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        if (MessageBoxResult.Yes.equals(result)) {
            // Set outside init mode, so filterChange also clears the source filter's formula and
            // JSON tags. The match entry is then reduced to a single blank row.
            getModel().setValue("srcbillfilter", null);
            getModel().setValue("botprule", null);
            getModel().setValue("srcbillmainfield", null);
            getModel().setValue("tarbillmainfield", null);
            getModel().setValue("relateobjmainfield", null);
            getModel().deleteEntryData("matchentry");
            getModel().createNewEntryRow("matchentry");
        } else {
            Object srcBill = confirmInfo.get("srcbill");
            getModel().beginInit();
            // The old source bill is put back in init mode, so srcBillChange does not prompt
            // again.
            getModel().setValue("srcbill", srcBill);
            getView().updateView("srcbill");
            getModel().endInit();
        }
    }

    /**
     * Handles the "tarbillCB" confirm. It expects a "tarbill" key in the custom value for the
     * cancel path.
     */
    private void tarBillConfirmCB(MessageBoxResult result, String customValue) {
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        if (MessageBoxResult.Yes.equals(result)) {
            getModel().setValue("tarbillfilter", null);
            getModel().setValue("botprule", null);
            getModel().setValue("srcbillmainfield", null);
            getModel().setValue("tarbillmainfield", null);
            getModel().setValue("relateobjmainfield", null);
            getModel().deleteEntryData("assignentry");
            getModel().createNewEntryRow("assignentry");
            getModel().deleteEntryData("operateentry");
            getModel().createNewEntryRow("operateentry");
            // After clearing, the operation entry is rebuilt and its selectable items are reloaded
            // from the target bill.
            FormShowHelper.setOperationItems(getModel(), getView(), "tarbill", "operation");
        } else {
            Object tarBill = confirmInfo.get("tarbill");
            getModel().beginInit();
            getModel().setValue("tarbill", tarBill);
            getView().updateView("tarbill");
            getModel().endInit();
        }
    }

    private void relateObjConfirmCB(MessageBoxResult result, String customValue) {
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        if (MessageBoxResult.Yes.equals(result)) {
            getModel().setValue("relateobjfilter", null);
            getModel().setValue("srcbillmainfield", null);
            getModel().setValue("tarbillmainfield", null);
            getModel().setValue("relateobjmainfield", null);
            // The carry flag is reset because serial-number support depended on the related object
            // just replaced.
            getModel().setValue("iscarrysn", false);
            getModel().deleteEntryData("matchentry");
            getModel().createNewEntryRow("matchentry");
            getModel().deleteEntryData("assignentry");
            getModel().createNewEntryRow("assignentry");
        } else {
            Object relateObj = confirmInfo.get("relateobj");
            getModel().beginInit();
            // Restoring in init mode keeps relateObjChange, and its confirm, from running for the
            // old value.
            getModel().setValue("relateobj", relateObj);
            getView().updateView("relateobj");
            getModel().endInit();
        }
    }

    private void involveRelateChange(Object newValue) {
        // The new flag value is cast to Boolean and directly decides whether the related-object
        // panel is visible.
        getView().setVisible((Boolean) newValue, "flexpanel");
        // 更新关联对象默认值为监听对象
        Object monitorObj = getModel().getValue("monitorobj");
        if (Boolean.FALSE.equals(newValue)) {
            // Turning the option off drops the related object and every match and assignment row,
            // with no confirm.
            clearRelateObjConfig();
        } else {
            getModel().beginInit();
            // The related object defaults to the monitor object. It is set in init mode so
            // relateObjChange raises no confirm, and one blank row is added to each entry.
            getModel().setValue("relateobj", monitorObj);
            getView().updateView("relateobj");
            getModel().endInit();
            getModel().createNewEntryRow("matchentry");
            getModel().createNewEntryRow("assignentry");
        }
    }


    /**
     * Cancels the F7 with a tip when no monitor is set. Otherwise the list shows only entities
     * whose modeltype is BillFormModel.
     */
    private void beforeF7SrcBill(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        IDataModel model = getModel();
        DynamicObject monitorObj = model.getDataEntity().getDynamicObject("monitorobj");
        if (monitorObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入监听对象。",
                    "UnionPushEditPlugin_0", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");
        showParameter.getListFilterParameter().setFilter(billFilter);
    }

    /**
     * The prerequisites are checked in the order monitor, source bill, target bill, and the first
     * missing one cancels the F7 with its own tip.
     */
    private void beforeF7BotpRule(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        IDataModel model = getModel();
        DynamicObject monitorObj = model.getDataEntity().getDynamicObject("monitorobj");
        if (monitorObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入监听对象。",
                    "UnionPushEditPlugin_0", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject srcBill = model.getDataEntity().getDynamicObject("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源单据。",
                    "UnionPushEditPlugin_1", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        String srcBillNum = srcBill.getString("number");
        DynamicObject tarBill = model.getDataEntity().getDynamicObject("tarbill");
        if (tarBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标单据。",
                    "UnionPushEditPlugin_3", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        String tarBillNum = tarBill.getString("number");
        // Only enabled rules are listed. For example, source A and target B show only enabled
        // rules converting A to B.
        QFilter botpRuleFilter = new QFilter("sourceentitynumber.number", "=", srcBillNum)
                .and("targetentitynumber.number", "=", tarBillNum);
        botpRuleFilter.and("enabled", "=", true);
        showParameter.getListFilterParameter().setFilter(botpRuleFilter);
    }


    private void filterChange(Object newValue, String filterFormula, String filterJson) {
        // Only a blank value clears the formula and JSON tags. Non-blank values are written
        // together with their tags by closedCallBack.
        if (StringUtils.isBlank(newValue)) {
            getModel().setValue(filterFormula, null);
            getModel().setValue(filterJson, null);
        }
    }

    private void fieldChange(Object newValue, String fieldKey) {
        // A cleared display field also clears its stored key, so translate will not rebuild a
        // stale name.
        if (StringUtils.isBlank(newValue)) {
            getModel().setValue(fieldKey, null);
        }
    }

    /**
     * 分录字段变化
     */
    protected void entryFieldChange(Object newValue, String fieldKey, int rowIndex) {
        // Same as fieldChange but for one entry row, so only that row's key is cleared.
        if (StringUtils.isBlank(newValue)) {
            getModel().setValue(fieldKey, null, rowIndex);
        }
    }

    private void clickSrcBillFilter(IDataModel model) {
        DynamicObject srcBill = model.getDataEntity().getDynamicObject("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源单据。",
                    "UnionPushEditPlugin_1", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            return;
        }
        String srcBillNum = srcBill.getString("number");
        // The JSON tag field and the "srcbillfilter_CB" callback id are passed, and closedCallBack
        // writes the picker's result back under that id.
        FormShowHelper.showFilterForm(this, model, srcBillNum, "srcbillfilterjson_tag", "srcbillfilter_CB");
    }

    private void clickSrcBillMainField(IDataModel model) {
        DynamicObject srcBill = model.getDataEntity().getDynamicObject("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源单据。",
                    "UnionPushEditPlugin_1", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            return;
        }
        String srcBillNum = srcBill.getString("number");
        List<String> filterFields = new ArrayList<>(16);
        // The current key goes into the filter list, and it is null when no main field has been
        // chosen yet.
        String mainFieldKey = (String) getModel().getValue("srcbillmainfieldkey");
        filterFields.add(mainFieldKey);
        FormShowHelper.showColsTreeForm(this, srcBillNum, null, filterFields, Boolean.FALSE, "srcbillmainfieldCB", PropertyDataType.QTY);
    }

    private void clickSrcBillMatchField(IDataModel model, Control control) {
        // The current match row is read first, so the chosen field is returned for that row
        // through "srcbillmatchfieldCB".
        int currentRowIndex = control.getModel().getEntryCurrentRowIndex("matchentry");
        DynamicObject srcBill = model.getDataEntity().getDynamicObject("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源单据。",
                    "UnionPushEditPlugin_1", "mpscmm-msisv-isomorphism",
                    new Object[0]));
            return;
        }
        String srcBillNum = srcBill.getString("number");
        List<String> filterFields = new ArrayList<>(16);
        // Collects the key of every match row, including null for rows with no field yet, and
        // passes the list with the TRUE flag to the entry picker.
        DynamicObjectCollection matchEntrys = getModel().getDataEntity(true).getDynamicObjectCollection("matchentry");
        for (DynamicObject matchEntry : matchEntrys) {
            String srcMatchField = matchEntry.getString("srcbillmatchfieldkey");
            filterFields.add(srcMatchField);
        }
        FormShowHelper.showEntryColsTreeForm(this, srcBillNum, currentRowIndex, new EntrySelectStrategy(), filterFields, Boolean.TRUE, "srcbillmatchfieldCB");
    }

    /**
     * 清空关联对象配置信息
     */
    private void clearRelateObjConfig() {
        // relateobj is cleared in init mode so relateObjChange raises no confirm. The following
        // setValue calls run normally, so fieldChange also clears the main-field keys.
        getModel().beginInit();
        getModel().setValue("relateobj", null);
        getView().updateView("relateobj");
        getModel().endInit();
        getModel().setValue("relateobjfilter", null);
        getModel().setValue("srcbillmainfield", null);
        getModel().setValue("tarbillmainfield", null);
        getModel().setValue("relateobjmainfield", null);
        // Both entries are left empty. Callers that need blank rows, such as monitorObjConfirmCB,
        // create them afterwards.
        getModel().deleteEntryData("matchentry");
        getModel().deleteEntryData("assignentry");
    }

}
