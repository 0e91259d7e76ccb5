/*
 * Sets up a demo from scratch and runs the listener engine the way the platform would after an
 * audit. It first saves units, materials, a currency and a conversion rule, then a simple push
 * configuration and an audit listener that points at it. Next it creates two source bills with two
 * lines each and saves, submits and audits them. It passes the audited ids to
 * IsvIntegrationEngine.process and prints the returned result, the target bills and the monitor
 * logs. The configuration has to be saved before process runs, because the engine looks up the
 * listener for this bill type and operation.
 */
package kd.mpscmm.msisv.isomorphism.example;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;

/**
 * 示例：扮演平台一侧，源单审核后调用监听引擎，把源单联合下推（简单下推）为目标单并执行保存、提交
 */
public class ExampleMain {

    public static void main(String[] args) {
        // 基础资料与转换规则
        DynamicObject pcs = DemoData.saveBaseData("bd_measureunits", "number", "pcs", "name", "个", "precision", 2);
        DynamicObject bolt = DemoData.saveBaseData("bd_material", "number", "M001", "name", "螺栓");
        DynamicObject nut = DemoData.saveBaseData("bd_material", "number", "M002", "name", "螺母");
        DynamicObject cny = DemoData.saveBaseData("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        // The rule number demo_src_tgt is the same key that saveSimplePush references below, so
        // the two must stay in step.
        DemoData.saveBotpRule("demo_src_tgt", DemoData.SRC_BILL, DemoData.TGT_BILL);

        // 联合下推与监听配置：源单审核后同步下推目标单，目标单保存、提交
        DynamicObject push = DemoData.saveSimplePush("UP-001", DemoData.SRC_BILL, DemoData.SRC_BILL, DemoData.TGT_BILL,
            "demo_src_tgt", "save", "submit");
        DemoData.saveListener("LS-001", DemoData.SRC_BILL, "audit", true, push);

        // 两张源单，各两行，保存、提交并审核
        DynamicObject bill1 = DemoData.newBill(DemoData.SRC_BILL, cny,
            new Object[]{bolt, pcs, new BigDecimal("10"), new BigDecimal("2.5")},
            new Object[]{nut, pcs, new BigDecimal("20"), new BigDecimal("0.8")});
        DynamicObject bill2 = DemoData.newBill(DemoData.SRC_BILL, cny,
            new Object[]{bolt, pcs, new BigDecimal("5"), new BigDecimal("2.5")},
            new Object[]{nut, pcs, new BigDecimal("8"), new BigDecimal("0.8")});
        DemoData.operate("save", DemoData.SRC_BILL, bill1, bill2);
        DemoData.operate("submit", DemoData.SRC_BILL, bill1, bill2);
        // Only the ids returned by the audit step are handed to the engine; the save and submit
        // results are not used.
        List<Long> ids = DemoData.operate("audit", DemoData.SRC_BILL, bill1, bill2);

        // 平台在审核后调用监听引擎
        String result = IsvIntegrationEngine.process("BIZ-" + System.currentTimeMillis(), DemoData.SRC_BILL, ids, "audit");
        System.out.println("返回结果: " + result);

        // The selected billentry_lk columns are the link-entry source bill id and source line id,
        // which show which source bill and line each target line came from. The null filter
        // returns every target bill, ordered by billno.
        print("目标单", QueryServiceHelper.query(DemoData.TGT_BILL, "billno, billstatus, billentry.material.number as material, "
            + "billentry.qty as qty, billentry.amount as amount, billentry_lk.billentry_lk_sbillid as srcbillid, "
            + "billentry_lk.billentry_lk_sid as srcentryid", null, "billno"));
        // One monitor log row is expected per listened bill, with its finish flag, success flag
        // and message in log_tag.
        print("监听日志", QueryServiceHelper.query("msisv_monitorlog", "billno, entity, operation, action, isfinish, issuccess, log_tag",
            null, "billno"));
    }

    /**
     * Prints each row through its own toString, one indented line per row.
     */
    private static void print(String title, DynamicObjectCollection rows) {
        System.out.println(title + ":");
        for (DynamicObject row : rows) {
            System.out.println("  " + row);
        }
    }
}
