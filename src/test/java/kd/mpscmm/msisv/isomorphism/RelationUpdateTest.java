package kd.mpscmm.msisv.isomorphism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 关联更新：关联单审核后按物料匹配已有目标单，累加数量，保存并按条件执行后续操作
 */
public class RelationUpdateTest {

    private static final String REL_BILL = "demo_relbill";

    private DynamicObject pcs;
    private DynamicObject bolt;
    private DynamicObject nut;
    private DynamicObject cny;

    @Before
    public void setUp() {
        MemoryStore.clear();
        pcs = DemoData.saveBaseData("bd_measureunits", "number", "pcs", "precision", 2);
        bolt = DemoData.saveBaseData("bd_material", "number", "M001");
        nut = DemoData.saveBaseData("bd_material", "number", "M002");
        cny = DemoData.saveBaseData("bd_currency", "number", "CNY", "amtprecision", 2);
    }

    /** 关联更新配置：按物料匹配，目标数量累加关联数量，目标单执行给出的操作（操作, 条件公式） */
    private DynamicObject saveRelateUpdate(String number, String targetFilter, String... operations) {
        DynamicObject config = DemoData.saveBaseData("msisv_relateupdate", "number", number, "name", number,
            "enable", true, "monitorobj", DemoData.entityObject(REL_BILL), "relateobj", DemoData.entityObject(REL_BILL),
            "tarbill", DemoData.entityObject(DemoData.TGT_BILL), "tarbillfilterformula_tag", targetFilter,
            "relateobjmainfieldkey", "billentry.qty", "tarbillmainfieldkey", "billentry.qty");
        DynamicObject match = config.getDynamicObjectCollection("matchentry").addNew();
        match.set("relateobjmatchfieldkey", "billentry.material");
        match.set("tarbillmatchfieldkey", "billentry.material");
        DynamicObject assign = config.getDynamicObjectCollection("assignentry").addNew();
        assign.set("tarbillassignfieldkey", "billentry.qty");
        assign.set("relateobjassignfieldkey", "billentry.qty");
        assign.set("assignmethod", "B");
        for (int i = 0; i < operations.length; i += 2) {
            DynamicObject operate = config.getDynamicObjectCollection("operateentry").addNew();
            operate.set("operation", operations[i]);
            operate.set("conditionformula_tag", operations[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        DemoData.saveListener("LS-" + number, REL_BILL, "audit", true, config);
        return config;
    }

    private Long savedTarget(DynamicObject material, String qty) {
        DynamicObject bill = DemoData.newBill(DemoData.TGT_BILL, cny,
            new Object[]{material, pcs, new BigDecimal(qty), new BigDecimal("2")});
        return DemoData.operate("save", DemoData.TGT_BILL, bill).get(0);
    }

    private List<Long> auditedRelBill(DynamicObject material, String qty) {
        DynamicObject bill = DemoData.newBill(REL_BILL, cny, new Object[]{material, pcs, new BigDecimal(qty), new BigDecimal("2")});
        DemoData.operate("save", REL_BILL, bill);
        return DemoData.operate("audit", REL_BILL, bill);
    }

    private DynamicObjectCollection targetRows(Long billId) {
        return QueryServiceHelper.query(DemoData.TGT_BILL, "billstatus, billentry.seq as seq, "
            + "billentry.id as entryid, billentry.qty as qty", new QFilter("id", "=", billId).toArray(), "seq");
    }

    private DynamicObject onlyLog() {
        DynamicObjectCollection logs = QueryServiceHelper.query("msisv_monitorlog", "isfinish, issuccess, log_tag", null);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    public void accumulatesTheRelatedQuantityOntoTheStoredTarget() {
        saveRelateUpdate("RU-001", null, "save", null, "submit", null);
        Long targetId = savedTarget(bolt, "10");
        Long entryId = targetRows(targetId).get(0).getLong("entryid");
        List<Long> relIds = auditedRelBill(bolt, "3");

        String result = IsvIntegrationEngine.process("BIZ-RU-ACC", REL_BILL, relIds, "audit");

        assertTrue(JSON.parseObject(result).getJSONArray("fail").isEmpty());
        DynamicObjectCollection rows = targetRows(targetId);
        // 目标行按关联数量拆分：匹配部分 3 累加为 6，剩余 7 另起一行
        assertEquals(2, rows.size());
        assertEquals(entryId, Long.valueOf(rows.get(0).getLong("entryid")));
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals("B", rows.get(0).getString("billstatus"));
        assertTrue(onlyLog().getBoolean("issuccess"));
    }

    @Test
    public void anOperationWhoseConditionFailsStopsTheOperations() {
        saveRelateUpdate("RU-002", null, "save", null, "submit", "billentry.qty > 100", "audit", null);
        Long targetId = savedTarget(bolt, "3");
        List<Long> relIds = auditedRelBill(bolt, "3");

        IsvIntegrationEngine.process("BIZ-RU-COND", REL_BILL, relIds, "audit");

        DynamicObjectCollection rows = targetRows(targetId);
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals("A", rows.get(0).getString("billstatus"));
    }

    @Test
    public void noMatchingTargetFailsTheRunAndTheLog() {
        saveRelateUpdate("RU-003", null, "save", null);
        Long targetId = savedTarget(nut, "10");
        List<Long> relIds = auditedRelBill(bolt, "3");

        JSONArray fail = JSON.parseObject(IsvIntegrationEngine.process("BIZ-RU-NOMATCH", REL_BILL, relIds, "audit"))
            .getJSONArray("fail");

        String message = MonitorResultLogConst.getRelMatchTargetEmptyMsg().getMessage();
        assertEquals(1, fail.size());
        assertTrue(fail.getString(0).contains("RU-003") && fail.getString(0).contains(message));
        DynamicObject log = onlyLog();
        assertFalse(log.getBoolean("issuccess"));
        assertEquals(message, log.getString("log_tag"));
        assertEquals(0, new BigDecimal("10").compareTo(targetRows(targetId).get(0).getBigDecimal("qty")));
    }
}
