// Stands in for the Kingdee Cosmic platform: the main entity of a bill (base data use it too), with its bill-no field.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String billStatus;
    private String modelType;
    private LocaleString displayName;
    private final List<String> formPlugins = new ArrayList<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private final Map<String, String> controls = new HashMap<>();

    public BillEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** BillFormModel（单据）、BaseFormModel（基础资料）或 DynamicFormModel（动态表单） */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<String> getFormPlugins() {
        return formPlugins;
    }

    /** 控件标识 -> 控件类型（treeview、filtergrid、button） */
    public Map<String, String> getControls() {
        return controls;
    }

    /** 操作：key、type、name（多语言）、validators（校验器类名） */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }
}
