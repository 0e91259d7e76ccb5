// Stands in for the Kingdee Cosmic platform: the view of an open form; records what its plug-ins ask for and hands back controls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 记录：显示的表单（参数）、确认框、提示、启用/可见状态；下拉项在各 ComboEdit 上。
 * 没有界面，模型即是界面所示，updateView 不做事。显示与关闭表单交给打开本表单的 FormRunner。
 */
public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Map<String, Boolean> visibles = new HashMap<>();
    private final FormRunner runner;
    private Object returnData;

    public FormView(FormShowParameter formShowParameter, IDataModel model, FormRunner runner) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        this.runner = runner;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            IDataEntityProperty property = model.getDataEntityType().getAllFields().get(key);
            String controlType = model.getDataEntityType() instanceof BillEntityType
                ? ((BillEntityType) model.getDataEntityType()).getControls().get(key) : null;
            if ("treeview".equals(controlType)) {
                control = new TreeView(key, this);
            } else if ("filtergrid".equals(controlType)) {
                control = new FilterGrid(key, this);
            } else if (property instanceof BasedataProp) {
                control = new BasedataEdit(key, this);
            } else if (property instanceof ComboProp) {
                control = new ComboEdit(key, this);
            } else {
                control = new Control(key, this);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        runner.show(parameter);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBackListener, Map<Integer, String> btnNameMaps, String customVaule) {
        // Only records the box in this stub; the detail text, confirm type and button captions are
        // dropped. The platform instead shows a dialog on the client and later reports the answer
        // through confirmCallBack.
        confirms.add(new Confirm(msg, options, callBackListener, customVaule));
    }

    @Override
    public void showTipNotification(String msg) {
        // Only records the text in this stub; the platform shows the message to the user on the
        // client.
        tips.add(msg);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enables.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + rowIndex, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visibles.put(key, value);
        }
    }

    /**
     * Does nothing in this stub, unlike the platform, where updateView pushes the field's model
     * value to the client control; readers here take values straight from the model, so there is
     * nothing to refresh.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Also does nothing in this stub, unlike the platform, which refreshes that field's cell in
     * the given entry row on the client.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        runner.close(returnData);
    }

    /** 替身：显示过的表单，按显示顺序 */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** 替身：显示过的确认框，按显示顺序 */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** 替身：显示过的提示，按显示顺序 */
    public List<String> getTips() {
        return tips;
    }

    /** 替身：控件是否可用（未设置过为可用） */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enables.get(key));
    }

    /** 替身：分录单元格是否可用：按行设置的状态，否则整列的状态，都未设置为可用 */
    public boolean isEnable(String key, int rowIndex) {
        Boolean value = enables.get(key + "#" + rowIndex);
        return value != null ? value : isEnable(key);
    }

    /** 替身：控件是否可见（未设置过为可见） */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visibles.get(key));
    }

    /** 替身：下拉字段的下拉项 */
    public List<ComboItem> getComboItems(String key) {
        return this.<ComboEdit>getControl(key).getComboItems();
    }

    /** 替身：一次确认框 */
    public static class Confirm {

        private final String message;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener callBackListener;
        private final String customValue;
        private MessageBoxResult result;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener, String customValue) {
            this.message = message;
            this.options = options;
            this.callBackListener = callBackListener;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public ConfirmCallBackListener getCallBackListener() {
            return callBackListener;
        }

        public String getCustomValue() {
            return customValue;
        }

        /** 答复，未答复为 null */
        public MessageBoxResult getResult() {
            return result;
        }

        public void setResult(MessageBoxResult result) {
            this.result = result;
        }
    }

    private static class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
