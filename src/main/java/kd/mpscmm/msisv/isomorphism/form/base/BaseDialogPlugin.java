/*
 * Base for dialog plugins that wires the OK and cancel buttons: cancel closes the view, and OK
 * calls the subclass's clickOk, which must return data and close the view itself.
 */
package kd.mpscmm.msisv.isomorphism.form.base;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 弹窗页面插件基类：取消按钮关闭页面，确定按钮由子类处理（返回数据给父页面并关闭）
 */
public abstract class BaseDialogPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The click source is cast to Control; keys other than these two buttons are ignored here.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            clickOk();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 确定
     */
    protected abstract void clickOk();
}
