/*
 * Tests simple push from the source bill to the target bill through a conversion rule, triggered
 * by the engine for audited source bills. Each test saves the rule, a push config naming the save
 * and submit operations, and a listener on the source audit. It then checks the pushed target
 * entries, their links back to the source, and the monitor logs, or checks that a repeated
 * business number causes no second push.
 */
package kd.mpscmm.msisv.isomorphism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 简单下推：源单审核后同步下推目标单并执行保存、提交
 */
public class SimplePushTest extends DemoBillTestBase {

    /**
     * Each bill gets two rows: bolt with qty 10 + i at price 2, and bolt with qty 1 at price 3.
     * All bills are saved together and then audited, and the audit ids are returned.
     */
    private List<Long> auditedBills(int count) {
        DynamicObject[] bills = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            bills[i] = DemoData.newBill(DemoData.SRC_BILL, cny,
                new Object[]{bolt, pcs, new BigDecimal(10 + i), new BigDecimal("2")},
                new Object[]{bolt, pcs, new BigDecimal(1), new BigDecimal("3")});
        }
        DemoData.operate("save", DemoData.SRC_BILL, bills);
        return DemoData.operate("audit", DemoData.SRC_BILL, bills);
    }

    private void configure(String botpRule) {
        // The rule demo_src_tgt is always saved. botpRule only decides which rule number the push
        // config references.
        DemoData.saveBotpRule("demo_src_tgt", DemoData.SRC_BILL, DemoData.TGT_BILL);
        DynamicObject push = DemoData.saveSimplePush("UP-001", DemoData.SRC_BILL, DemoData.SRC_BILL, DemoData.TGT_BILL,
            botpRule, "save", "submit");
        DemoData.saveListener("LS-001", DemoData.SRC_BILL, "audit", true, push);
    }

    private DynamicObjectCollection targetRows() {
        // Returns one row per target entry. srcbillid comes from the entry link table and ties
        // each entry back to its source bill.
        return QueryServiceHelper.query(DemoData.TGT_BILL, "id, billstatus, billentry.qty as qty, "
            + "billentry_lk.billentry_lk_sbillid as srcbillid", null);
    }

    private DynamicObjectCollection logs() {
        return QueryServiceHelper.query("msisv_monitorlog", "billid, isfinish, issuccess, log_tag", null);
    }

    @Test
    public void pushesEachSourceBillAndRunsTheTargetOperations() {
        configure("demo_src_tgt");
        List<Long> ids = auditedBills(2);

        String result = IsvIntegrationEngine.process("BIZ-SIMPLE", DemoData.SRC_BILL, ids, "audit");

        assertTrue(JSON.parseObject(result).getJSONArray("fail").isEmpty());
        DynamicObjectCollection rows = targetRows();
        // Two bills with two rows each give four target entries. Each reaches status B after save
        // and submit, and each links to one of the audited ids.
        assertEquals(4, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("B", row.getString("billstatus"));
            assertTrue(ids.contains(row.getLong("srcbillid")));
        }
        // The first stored entry carries the first bill's first row qty, 10 + 0.
        assertEquals(new BigDecimal(10), rows.get(0).getBigDecimal("qty"));
        DynamicObjectCollection logs = logs();
        // One log per source bill, both finished and successful.
        assertEquals(2, logs.size());
        for (DynamicObject log : logs) {
            assertTrue(log.getBoolean("isfinish"));
            assertTrue(log.getBoolean("issuccess"));
        }
    }

    @Test
    public void missingBotpRuleFailsTheRunAndTheLog() {
        DemoData.saveBotpRule("other_rule", DemoData.SRC_BILL, DemoData.TGT_BILL);
        configure("other_rule");
        // Deleting the rule record after configuration leaves the config naming a rule that no
        // longer exists in the store.
        MemoryStore.delete("botp_crlist", "other_rule");
        List<Long> ids = auditedBills(1);

        JSONObject result = JSON.parseObject(IsvIntegrationEngine.process("BIZ-NORULE", DemoData.SRC_BILL, ids, "audit"));

        // The run reports one failure naming the config, creates no target, and logs a finished
        // failure with a non-empty message.
        assertEquals(1, result.getJSONArray("fail").size());
        assertTrue(result.getJSONArray("fail").getString(0).contains("UP-001"));
        assertTrue(targetRows().isEmpty());
        DynamicObject log = logs().get(0);
        assertTrue(log.getBoolean("isfinish"));
        assertFalse(log.getBoolean("issuccess"));
        assertFalse(log.getString("log_tag").isEmpty());
    }

    @Test
    public void sameBizNoDoesNotPushTwice() {
        configure("demo_src_tgt");
        List<Long> ids = auditedBills(1);

        IsvIntegrationEngine.process("BIZ-REPEAT", DemoData.SRC_BILL, ids, "audit");
        // A second call with the same business number must not push again, so only one target bill
        // exists afterwards.
        IsvIntegrationEngine.process("BIZ-REPEAT", DemoData.SRC_BILL, ids, "audit");

        assertEquals(1, QueryServiceHelper.query(DemoData.TGT_BILL, "id", null).size());
    }
}
