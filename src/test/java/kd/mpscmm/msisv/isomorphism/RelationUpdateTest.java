/*
 * Drives relation update through the integration engine. Each test saves a config with a listener
 * on the related bill's audit, saves target bills, and saves and audits a related bill. It then
 * calls process with a business number and checks the target entries, the bill status, the fail
 * list of the JSON result and the monitor log. The helpers re-query targets by bill id, so
 * assertions read stored entries rather than in-memory bills. Quantities are compared as text with
 * trailing zeros stripped, so 6.00 and 6 count as equal.
 */
package kd.mpscmm.msisv.isomorphism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 关联更新：关联单审核后按物料匹配已有目标单，目标数量累加关联数量，保存并按条件执行后续操作
 */
public class RelationUpdateTest extends DemoBillTestBase {

    /**
     * The same entity is both the monitored object and the related object, so auditing it triggers
     * the listener and also supplies the related rows.
     */
    private static final String REL_BILL = "demo_relbill";

    /** 关联更新配置及其监听（关联单审核）：按物料匹配，目标数量累加关联数量；操作依次给出：操作、执行条件公式 */
    private DynamicObject configure(String number, String targetFilter, String... operations) {
        // Both sides use billentry.qty as the main field. targetFilter is stored as the target
        // filter formula; passing null means every matched target is eligible, as the RU-004 test
        // relies on.
        DynamicObject config = DemoData.saveBaseData("msisv_relateupdate", "number", number, "name", number,
            "enable", true, "monitorobj", DemoData.entityObject(REL_BILL), "relateobj", DemoData.entityObject(REL_BILL),
            "tarbill", DemoData.entityObject(DemoData.TGT_BILL), "tarbillfilterformula_tag", targetFilter,
            "relateobjmainfieldkey", "billentry.qty", "tarbillmainfieldkey", "billentry.qty");
        // A single match row pairs the material fields of both bills, so a target entry is
        // eligible only when its material equals the related entry's material.
        DynamicObject match = config.getDynamicObjectCollection("matchentry").addNew();
        match.set("relateobjmatchfieldkey", "billentry.material");
        match.set("tarbillmatchfieldkey", "billentry.material");
        DynamicObject assign = config.getDynamicObjectCollection("assignentry").addNew();
        assign.set("tarbillassignfieldkey", "billentry.qty");
        assign.set("relateobjassignfieldkey", "billentry.qty");
        // The tests expect assign method B to accumulate, so target qty becomes old qty plus
        // related qty (for example 3 + 5 = 8).
        assign.set("assignmethod", "B");
        // operations must have even length. Each (operation, condition) pair becomes one operate
        // row in the given order, and a null condition places no restriction on that operation.
        for (int i = 0; i < operations.length; i += 2) {
            DynamicObject operate = config.getDynamicObjectCollection("operateentry").addNew();
            operate.set("operation", operations[i]);
            operate.set("conditionformula_tag", operations[i + 1]);
        }
        // The save happens after all entry rows are added, so the stored config carries its match,
        // assign and operate rows.
        SaveServiceHelper.save(new DynamicObject[]{config});
        // The listener number is derived from the config number, so each config gets its own
        // listener on the related bill's audit.
        DemoData.saveListener("LS-" + number, REL_BILL, "audit", true, config);
        return config;
    }

    /** 保存目标单，分录行依次给出：物料、数量 */
    private Long savedTarget(Object... materialQtys) {
        // Arguments are read in pairs. Each row is material, unit pcs, the quantity parsed from
        // the string, and price 1; integer division drops an unpaired trailing argument.
        Object[][] rows = new Object[materialQtys.length / 2][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[]{materialQtys[2 * i], pcs, new BigDecimal((String) materialQtys[2 * i + 1]), BigDecimal.ONE};
        }
        // Exactly one bill is built, so only the first returned id is used.
        return DemoData.operate("save", DemoData.TGT_BILL, DemoData.newBill(DemoData.TGT_BILL, cny, rows)).get(0);
    }

    private List<Long> auditedRelBill(DynamicObject material, String qty) {
        // Builds a one-row related bill, then saves and audits it. The ids returned by the audit
        // are what the engine receives.
        DynamicObject bill = DemoData.newBill(REL_BILL, cny, new Object[]{material, pcs, new BigDecimal(qty), BigDecimal.ONE});
        DemoData.operate("save", REL_BILL, bill);
        return DemoData.operate("audit", REL_BILL, bill);
    }

    private DynamicObjectCollection targetRows(Long billId) {
        // Returns one result row per target entry with the header status repeated on each, so
        // get(0) reads the bill status.
        return QueryServiceHelper.query(DemoData.TGT_BILL, "billstatus, billentry.id as entryid, billentry.material as material, "
            + "billentry.qty as qty", new QFilter("id", "=", billId).toArray());
    }

    /** 目标单分录行：分录id -> 数量（去掉尾零的文本） */
    private Map<Long, String> targetQtys(Long billId) {
        // Insertion order follows the query order. stripTrailingZeros makes 6.00 read as "6", so
        // string assertions ignore scale.
        Map<Long, String> qtys = new LinkedHashMap<>();
        for (DynamicObject row : targetRows(billId)) {
            qtys.put(row.getLong("entryid"), row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        return qtys;
    }

    private Long entryIdOf(Long billId, DynamicObject material) {
        // Returns the id of the first entry whose material equals the given material's primary
        // key, or null if none matches. Tests call it before the engine runs so the entry ids are
        // fixed in advance.
        for (DynamicObject row : targetRows(billId)) {
            if (material.getPkValue().equals(row.get("material"))) {
                return row.getLong("entryid");
            }
        }
        return null;
    }

    /** 监听单据的唯一一条监听日志 */
    private DynamicObject logOf(Long relId) {
        DynamicObjectCollection logs = QueryServiceHelper.query("msisv_monitorlog", "isfinish, issuccess, log_tag",
            new QFilter("billid", "=", relId).toArray());
        // Requiring exactly one log per related bill id also checks that the run wrote no
        // duplicate log.
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    public void accumulatesTheRelatedQuantityOntoTheStoredTarget() {
        // The target filter is qty > 5, followed by save and then submit, both with no condition.
        configure("RU-001", "billentry.qty > 5", "save", null, "submit", null);
        Long targetId = savedTarget(nut, "5", bolt, "10");
        Long nutRow = entryIdOf(targetId, nut);
        Long boltRow = entryIdOf(targetId, bolt);
        // A second target with bolt qty 4 fails the target filter and must stay untouched.
        Long filteredId = savedTarget(bolt, "4");
        List<Long> relIds = auditedRelBill(bolt, "3");

        String result = IsvIntegrationEngine.process("BIZ-RU-ACC", REL_BILL, relIds, "audit");

        assertTrue(JSON.parseObject(result).getJSONArray("fail").isEmpty());
        // 匹配行按关联数量拆开：拆出的 3 累加为 6（原分录），剩余 7 另起一行；未匹配的行原样保留
        Map<Long, String> qtys = targetQtys(targetId);
        assertEquals(3, qtys.size());
        assertEquals("5", qtys.remove(nutRow));
        assertEquals("6", qtys.remove(boltRow));
        assertEquals("7", qtys.values().iterator().next());
        // Status B on the updated bill shows that the configured operations ran after the update.
        assertEquals("B", targetRows(targetId).get(0).getString("billstatus"));
        // 目标过滤条件排除的单据不变
        assertEquals("4", targetQtys(filteredId).values().iterator().next());
        // The filtered bill keeps status A, since no operation reached it.
        assertEquals("A", targetRows(filteredId).get(0).getString("billstatus"));
        DynamicObject log = logOf(relIds.get(0));
        assertTrue(log.getBoolean("isfinish") && log.getBoolean("issuccess"));
    }

    @Test
    public void aRelatedQuantityLargerThanTheTargetRowUpdatesThatRow() {
        // No target filter and only save. The related qty 5 exceeds the target row's 3, so that
        // row takes 3 + 5 = 8 and no extra entry appears.
        configure("RU-004", null, "save", null);
        Long targetId = savedTarget(bolt, "3");
        Long boltRow = entryIdOf(targetId, bolt);

        IsvIntegrationEngine.process("BIZ-RU-OVER", REL_BILL, auditedRelBill(bolt, "5"), "audit");

        Map<Long, String> qtys = targetQtys(targetId);
        assertEquals(1, qtys.size());
        assertEquals("8", qtys.get(boltRow));
    }

    @Test
    public void relatedRowsOutsideTheRelatedFilterUpdateNothing() {
        DynamicObject config = configure("RU-005", null, "save", null);
        // The related filter is set after configure and the config is saved again, so the engine
        // reads the changed value.
        config.set("relateobjfilterformula_tag", "billentry.qty > 5");
        SaveServiceHelper.save(new DynamicObject[]{config});
        Long targetId = savedTarget(bolt, "10");

        IsvIntegrationEngine.process("BIZ-RU-RELFILTER", REL_BILL, auditedRelBill(bolt, "3"), "audit");

        // The related qty 3 fails qty > 5, so the target keeps 10.
        assertEquals("10", targetQtys(targetId).values().iterator().next());
    }

    @Test
    public void anOperationWhoseConditionFailsOnAnyTargetRowStopsTheOperations() {
        // 拆分后目标行为 6 与 7，提交条件只对 6 成立：不提交，其后的审核也不执行
        configure("RU-002", null, "save", null, "submit", "billentry.qty < 7", "audit", null);
        // The three pairs are: save unconditionally, submit only if qty < 7, then audit
        // unconditionally.
        Long targetId = savedTarget(bolt, "10");
        List<Long> relIds = auditedRelBill(bolt, "3");

        IsvIntegrationEngine.process("BIZ-RU-COND", REL_BILL, relIds, "audit");

        // The split was still saved, giving two entries. Status A shows that both submit and audit
        // were skipped, yet the log still records success.
        assertEquals(2, targetQtys(targetId).size());
        assertTrue(targetQtys(targetId).containsValue("6"));
        assertEquals("A", targetRows(targetId).get(0).getString("billstatus"));
        assertTrue(logOf(relIds.get(0)).getBoolean("issuccess"));
    }

    @Test
    public void noMatchingOrNoFilteredTargetFailsTheRunAndTheLog() {
        // qty > 50 excludes every stored target, so a bolt match finds a target that the filter
        // then removes.
        configure("RU-003", "billentry.qty > 50", "save", null);
        Long targetId = savedTarget(bolt, "10");

        String noMatch = MonitorResultLogConst.getRelMatchTargetEmptyMsg().getMessage();
        String noTarget = MonitorResultLogConst.getFilterTargetEmptyMsg().getMessage();
        // 物料匹配不到目标单；匹配到的目标单被目标过滤条件全部排除
        Object[][] cases = {{"BIZ-RU-NOMATCH", nut, noMatch}, {"BIZ-RU-NOTARGET", bolt, noTarget}};
        // Each case audits a fresh related bill under its own business number. It expects one fail
        // entry naming the config number and ending with the case message, plus a finished,
        // unsuccessful log whose log_tag is exactly that message.
        for (Object[] c : cases) {
            List<Long> relIds = auditedRelBill((DynamicObject) c[1], "3");

            JSONArray fail = JSON.parseObject(IsvIntegrationEngine.process((String) c[0], REL_BILL, relIds, "audit"))
                .getJSONArray("fail");

            assertEquals(1, fail.size());
            assertTrue(fail.getString(0).contains("RU-003") && fail.getString(0).endsWith((String) c[2]));
            DynamicObject log = logOf(relIds.get(0));
            assertTrue(log.getBoolean("isfinish"));
            assertFalse(log.getBoolean("issuccess"));
            assertEquals(c[2], log.getString("log_tag"));
        }
        // Neither failed run changes the stored target.
        assertEquals("10", targetQtys(targetId).values().iterator().next());
    }
}
