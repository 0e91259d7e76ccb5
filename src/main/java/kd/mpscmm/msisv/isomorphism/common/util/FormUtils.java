/*
 * Registers a form plugin as its own before-F7-select listener on the named base data fields; the
 * type bound requires the plugin to implement the listener interface.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单工具类
 */
public class FormUtils {

    /**
     * 为基础资料字段注册F7选择前监听，监听者为插件本身
     *
     * @param plugin 表单插件（实现BeforeF7SelectListener）
     * @param keys   基础资料字段标识
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String... keys) {
        if (null == keys) {
            return;
        }
        for (String key : keys) {
            Control control = plugin.getView().getControl(key);
            // Keys whose control is missing or is not a BasedataEdit are skipped without error.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(plugin);
            }
        }
    }
}
