// Stands in for the Kingdee Cosmic platform: whom a shown form calls back (plug-in class, action id) when it closes.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
