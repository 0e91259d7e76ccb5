/*
 * Form plugin that keeps a conversion rule page read-only. After data binding it sets the show
 * parameter status to VIEW and disables the save and modify toolbar items. It also cancels any
 * click on those items and shows a tip, so the action is blocked even if an item is enabled again.
 */
package kd.mpscmm.msisv.isomorphism.ext;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 转换规则锁定插件：从联合下推配置打开的botp转换规则页面只允许查看，不允许修改、保存
 */
public class ConvertRuleLockEdit extends AbstractFormPlugin {

    /**
     * 转换规则页面工具栏
     */
    private static final String TOOLBAR = "toolbarap";

    /**
     * 会修改转换规则的工具栏按钮
     */
    private static final String[] LOCK_ITEMS = new String[]{"btnsave", "btnmodify"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what makes beforeItemClick below fire for its items.
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 页面保持查看状态，锁定修改、保存按钮
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        // Uses the same LOCK_ITEMS array as the click check, so a key added there is both disabled
        // and blocked.
        this.getView().setEnable(Boolean.FALSE, LOCK_ITEMS);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Matches on the item key; clicks on other toolbar items pass through untouched.
        if (ArrayUtils.contains(LOCK_ITEMS, evt.getItemKey())) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前转换规则只允许查看。",
                    "ConvertRuleLockEdit_0", "mpscmm-msisv-isomorphism", new Object[0]));
        }
    }
}
