// Stands in for the Kingdee Cosmic platform: opens a form with its plug-ins, fires the form events in order, and acts as a user.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 打开表单：插件为表单实体元数据所列插件加上参数的 addCustPlugin 插件（没有元数据的表单只有后者，模型为空实体）；
 * 事件顺序：setView、initialize、registerListener、afterCreateNewData（新建）或 afterLoadData（按主键从库中载入）、
 * beforeBindData、afterBindData。
 * 之后以用户身份操作：赋值、点击、F7 选择、查看 F7 详情、关闭弹出的表单、答复确认框、保存。
 * 插件显示的表单有元数据时作为子表单打开（getDialog），子表单关闭时带回的数据回调本表单。
 * 回调（closedCallBack、confirmCallBack）交给本表单中类名为回调所记类名的插件。
 */
public class FormRunner {

    private final FormView view;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<FormShowParameter> closedForms = Collections.newSetFromMap(new IdentityHashMap<>());
    private final FormRunner parent;
    private FormRunner dialog;

    private FormRunner(FormShowParameter parameter, FormRunner parent) {
        this.parent = parent;
        String formId = parameter.getFormId();
        MainEntityType entityType = EntityMetadataCache.exists(formId)
            ? EntityMetadataCache.getDataEntityType(formId) : new BillEntityType(formId);
        model = new FormDataModel(entityType);
        view = new FormView(parameter, model, this);
        List<String> classNames = new ArrayList<>();
        if (entityType instanceof BillEntityType) {
            classNames.addAll(((BillEntityType) entityType).getFormPlugins());
        }
        classNames.addAll(parameter.getCustPlugins());
        for (String className : classNames) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(view);
            model.addDataModelChangeListener(plugin);
            model.addDataModelListener(plugin);
            plugins.add(plugin);
        }
    }

    /** 新建 */
    public static FormRunner openNew(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** 按主键打开已保存的单据 */
    public static FormRunner open(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, pk);
    }

    /** 按参数打开（自定义参数、addCustPlugin 插件、状态）；pk 为 null 时新建 */
    public static FormRunner open(FormShowParameter parameter, Object pk) {
        return open(parameter, pk, null);
    }

    private static FormRunner open(FormShowParameter parameter, Object pk, FormRunner parent) {
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        FormRunner runner = new FormRunner(parameter, parent);
        runner.fireOpen(pk);
        return runner;
    }

    private void fireOpen(Object pk) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(view));
        }
        if (pk == null) {
            model.createNewData();
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(model));
            }
        } else {
            String formId = view.getFormShowParameter().getFormId();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, formId);
            if (bill == null) {
                throw new IllegalArgumentException(formId + "中不存在主键为" + pk + "的数据");
            }
            model.loadData(bill);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterLoadData(new EventObject(model));
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(view));
        }
    }

    public FormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    /** 用户录入表头字段（分录字段录入焦点行） */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** 用户录入分录第 row 行（焦点移到该行） */
    public void setValue(String key, Object value, int row) {
        focus(key, row);
        model.setValue(key, value, row);
    }

    /** 用户点击控件（按钮、字段的按钮） */
    public void click(String key) {
        view.getControl(key).fireClick();
    }

    /** 用户点击分录第 row 行的字段按钮（焦点移到该行） */
    public void click(String key, int row) {
        focus(key, row);
        click(key);
    }

    /** 用户点击工具栏项；beforeItemClick 取消时返回 false */
    public boolean clickItem(String toolbarKey, String itemKey) {
        return view.getControl(toolbarKey).fireItemClick(itemKey);
    }

    /** 用户打开基础资料字段的 F7 列表：列表中的数据（按插件所设过滤），插件取消时为 null */
    public List<DynamicObject> listF7(String key) {
        return listF7(key, -1);
    }

    public List<DynamicObject> listF7(String key, int row) {
        focus(key, row);
        BasedataProp property = basedataProp(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(property.getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(view.getControl(key), property, parameter);
        this.<BasedataEdit>control(key).fireBeforeF7Select(e);
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        List<DynamicObject> rows = new ArrayList<>();
        Collections.addAll(rows, BusinessDataServiceHelper.load(property.getBaseEntityId(), "id", filters.toArray(new QFilter[0])));
        return rows;
    }

    /** 用户在 F7 列表中选中主键为 pk 的数据；插件取消时返回 false；列表中没有该数据时抛出异常 */
    public boolean selectF7(String key, Object pk) {
        return selectF7(key, -1, pk);
    }

    public boolean selectF7(String key, int row, Object pk) {
        List<DynamicObject> rows = listF7(key, row);
        if (rows == null) {
            return false;
        }
        for (DynamicObject candidate : rows) {
            if (String.valueOf(candidate.getPkValue()).equals(String.valueOf(pk))) {
                model.setValue(key, candidate, row);
                return true;
            }
        }
        throw new IllegalArgumentException("字段" + key + "的F7列表中没有主键为" + pk + "的数据");
    }

    /** 用户查看基础资料字段所选数据的详情；插件取消了平台的详情页（自行处理）时返回 true */
    public boolean viewF7Detail(String key) {
        return viewF7Detail(key, -1);
    }

    public boolean viewF7Detail(String key, int row) {
        focus(key, row);
        Object value = model.getValue(key, row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(view.getControl(key), pk);
        this.<BasedataEdit>control(key).fireBeforeF7ViewDetail(e);
        return e.isCancel();
    }

    /** 作为子表单打开的、尚未关闭的表单 */
    public FormRunner getDialog() {
        return dialog;
    }

    /** 插件显示表单：有元数据的表单作为子表单打开 */
    void show(FormShowParameter parameter) {
        if (EntityMetadataCache.exists(parameter.getFormId())) {
            dialog = open(parameter, null, this);
        }
    }

    /** 本表单关闭：作为子表单时带回 returnData 回调父表单 */
    void close(Object returnData) {
        if (parent != null && parent.dialog == this) {
            parent.dialog = null;
            parent.closed(view.getFormShowParameter(), returnData);
        }
    }

    /** 关闭最后显示、尚未关闭的表单，带回 returnData（回调 closedCallBack） */
    public void closeDialog(Object returnData) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!closedForms.contains(shown.get(i))) {
                closed(shown.get(i), returnData);
                return;
            }
        }
        throw new IllegalStateException("没有打开的表单可关闭");
    }

    private void closed(FormShowParameter parameter, Object returnData) {
        closedForms.add(parameter);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : pluginsOf(callBack.getClassName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    /** 答复最后显示、尚未答复的确认框（确定为 Yes，取消为 Cancel；回调 confirmCallBack） */
    public void answerConfirm(MessageBoxResult result) {
        List<FormView.Confirm> confirms = view.getConfirms();
        for (int i = confirms.size() - 1; i >= 0; i--) {
            FormView.Confirm confirm = confirms.get(i);
            if (confirm.getResult() == null) {
                confirm.setResult(result);
                ConfirmCallBackListener listener = confirm.getCallBackListener();
                if (listener != null) {
                    MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result,
                        confirm.getCustomValue());
                    for (AbstractFormPlugin plugin : pluginsOf(listener.getClassName())) {
                        plugin.confirmCallBack(e);
                    }
                }
                return;
            }
        }
        throw new IllegalStateException("没有待答复的确认框");
    }

    /** 保存：执行表单实体的 save 操作；成功后数据不再标为已改，状态为修改 */
    public OperationResult save() {
        String formId = view.getFormShowParameter().getFormId();
        OperationResult result = OperationServiceHelper.executeOperate("save", formId,
            new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
        if (result.isSuccess()) {
            model.setDataChanged(false);
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        return result;
    }

    /** 分录字段：焦点移到第 row 行（row 小于 0 时不动） */
    private void focus(String key, int row) {
        IDataEntityProperty property = model.getDataEntityType().getAllFields().get(key);
        if (row >= 0 && property != null && property.getParent() != model.getDataEntityType()) {
            model.setEntryCurrentRowIndex(property.getParent().getName(), row);
        }
    }

    private BasedataProp basedataProp(String key) {
        IDataEntityProperty property = model.getDataEntityType().getAllFields().get(key);
        if (!(property instanceof BasedataProp)) {
            throw new IllegalArgumentException("字段" + key + "不是基础资料字段");
        }
        return (BasedataProp) property;
    }

    private <T extends Control> T control(String key) {
        return view.getControl(key);
    }

    private List<AbstractFormPlugin> pluginsOf(String className) {
        List<AbstractFormPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                found.add(plugin);
            }
        }
        return found;
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建表单插件" + className, e);
        }
    }
}
