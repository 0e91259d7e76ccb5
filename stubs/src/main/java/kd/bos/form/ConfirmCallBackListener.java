// Stands in for the Kingdee Cosmic platform: whom a confirm box calls back (plug-in class, callback id) when answered.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
