// Stands in for the Kingdee Cosmic platform: the view of an open form, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** 控件：基础资料字段为 BasedataEdit，下拉字段为 ComboEdit，其他为 Control */
    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBackListener, Map<Integer, String> btnNameMaps, String customVaule);

    void showTipNotification(String msg);

    void setEnable(Boolean value, String... keys);

    void setEnable(Boolean value, int rowIndex, String... keys);

    void setVisible(Boolean value, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    /** 关闭时带回父表单的数据 */
    void returnDataToParent(Object returnData);

    void close();
}
