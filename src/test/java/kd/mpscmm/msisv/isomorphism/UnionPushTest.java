/*
 * Runs union push scenarios through the engine using the fixture. In listener push, a source audit
 * triggers the push; in relation push, a related bill audit leads the engine to its source bills.
 * Tests check how a source quantity splits against related rows, how assign methods and formulas
 * set target fields, and which union push records, serial numbers and attachments reach the
 * target. Every test starts from a cleared store and a new fixture. tearDown removes the target
 * bill mapping so that the one test registering it does not affect later tests.
 */
package kd.mpscmm.msisv.isomorphism;

import static kd.mpscmm.msisv.isomorphism.UnionPushFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 涉及关联对象的联合下推：监听下推与关联下推
 */
public class UnionPushTest {

    private UnionPushFixture fx;

    @Before
    public void setUp() {
        MemoryStore.clear();
        fx = new UnionPushFixture();
    }

    @After
    public void tearDown() {
        BillMappingCache.getInstance().remove(DemoData.TGT_BILL, "billentry");
    }

    private static void assertQty(String expected, Object actual) {
        // Comparing with compareTo makes 10 and 10.00 equal, and the message shows both values.
        // actual must be a BigDecimal, or the cast throws.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void listenerPushSplitsByRelatedRowAndCarriesRecordsSnAttachmentsAmount() {
        DynamicObject config = fx.listenerPush("UP-LSN");
        // The source filter drops the second source row (qty 1), and the related filter drops the
        // related row priced 0.
        config.set("srcbillfilterformula_tag", "billentry.qty > 1");
        config.set("relateobjfilterformula_tag", "billentry.price > 0");
        // iscarrysn turns on copying serial numbers from the related entry to the target entry.
        config.set("iscarrysn", true);
        UnionPushFixture.save(config);
        // The mapping for the target entry's qty, price, amount and currency is in place only for
        // this test; tearDown removes it.
        BillMappingCache.getInstance().register(new CalBillModelConfig(DemoData.TGT_BILL, "billentry")
            .map("qty", "qty").map("price", "price").map("amount", "amount").map("currency", "currency"));
        DynamicObject rel = fx.relBill(row(fx.materialInfo, fx.pcs, "10", "3"), row(fx.materialInfo, fx.pcs, "5", "0"));
        DynamicObject relRow = rel.getDynamicObjectCollection("billentry").get(0);
        // Creates a serial relation for the first related entry, keyed by bill type, bill id,
        // entry key and entry id. Its two serial lines are expected on the target bill.
        DynamicObject sn = DemoData.saveBaseData("sbs_billsnrelation", "billtype", UnionPushFixture.REL_BILL,
            "billid", rel.getPkValue(), "entrykey", "billentry", "entryid", relRow.getPkValue());
        sn.getDynamicObjectCollection("entryentity").addNew().set("sn", "SN-1");
        sn.getDynamicObjectCollection("entryentity").addNew().set("sn", "SN-2");
        UnionPushFixture.save(sn);
        // 第二行不满足来源过滤，其物料也无关联行：不参与匹配
        DynamicObject other = DemoData.saveBaseData("bd_material", "number", "M002");
        DynamicObject src = DemoData.newBill(DemoData.SRC_BILL, fx.cny,
            row(fx.material, fx.pcs, "15", "2"), row(other, fx.pcs, "1", "2"));
        DemoData.operate("save", DemoData.SRC_BILL, src);
        // The attachment is stored after the save, which gives the source its primary key, and
        // before the audit. The test then expects the attachment on the target bill.
        AttachmentInfoPackage attachment = new AttachmentInfoPackage();
        attachment.setFormId(DemoData.SRC_BILL);
        attachment.setPkId(src.getPkValue());
        attachment.setAttachmentInfo(Collections.singletonMap("attachmentpanel",
            Collections.singletonList(new AttachmentItemInfo("spec.pdf", "/files/spec.pdf"))));
        attachment.persist();
        DemoData.operate("audit", DemoData.SRC_BILL, src);

        JSONObject result = JSON.parseObject(UnionPushFixture.process("BIZ-LSN", src));

        assertTrue(result.getJSONArray("fail").isEmpty());
        DynamicObjectCollection rows = UnionPushFixture.targetRows();
        assertEquals(1, rows.size());
        DynamicObject target = rows.get(0);
        // The first success entry's first bill id must be the single target bill.
        assertEquals(target.getLong("id"), result.getJSONArray("success").getJSONObject(0).getJSONArray("billIds").getLongValue(0));
        // 15 拆为 10（关联行剩余）与 5（无关联行可用，不生成）；单价取关联单价，金额在拆分时按 10 x 2 重算
        assertQty("10", target.get("qty"));
        assertQty("3", target.get("price"));
        assertQty("20", target.get("amount"));
        DynamicObjectCollection records = UnionPushFixture.records();
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        // The record ties together the config, the first source entry, the first related entry
        // with its bill number, and the target entry.
        assertEquals((long) config.getPkValue(), record.getLong("unionpush"));
        assertEquals(src.getPkValue(), record.getLong("srcbillid"));
        assertEquals(src.getDynamicObjectCollection("billentry").get(0).getPkValue(), record.getLong("srcentryid"));
        assertEquals(relRow.getPkValue(), record.getLong("relentryid"));
        assertEquals(rel.getString("billno"), record.getString("relbillno"));
        assertEquals(target.getLong("entryid"), record.getLong("tgtentryid"));
        DynamicObjectCollection sns = QueryServiceHelper.query("sbs_billsnrelation",
            "billid, entryid, srcbilltype, srcentryid, qty, entryentity.sn as sn", new QFilter(
                "billtype", "=", DemoData.TGT_BILL).toArray());
        // The target bill gets two serial lines. The first points at the target entry and the
        // related entry with qty 2; the second holds SN-2.
        assertEquals(2, sns.size());
        assertEquals(target.getLong("entryid"), sns.get(0).getLong("entryid"));
        assertEquals(relRow.getPkValue(), sns.get(0).getLong("srcentryid"));
        assertEquals(2, sns.get(0).getInt("qty"));
        assertEquals("SN-2", sns.get(1).getString("sn"));
        Map<String, List<AttachmentItemInfo>> carried = AttachmentInfoPackage.load(DemoData.TGT_BILL, target.getLong("id"));
        assertEquals("spec.pdf", carried.get("attachmentpanel").get(0).getName());
    }

    @Test
    public void relationPushFindsTheSourceBillsOfTheAuditedRelatedBill() {
        // Relation push monitors the related bill, so process is called with the related bill and
        // the engine has to find the source rows itself.
        fx.relationPush("UP-REL");
        DynamicObject other = DemoData.saveBaseData("bd_material", "number", "M002");
        // Only the first source row's material matches the related inventory info, so the M002 row
        // with qty 9 produces nothing.
        DynamicObject src = fx.srcBill(row(fx.material, fx.pcs, "4", "2"), row(other, fx.pcs, "9", "2"));
        DynamicObject rel = fx.relBill(row(fx.materialInfo, fx.pcs, "4", "5"));

        JSONObject result = JSON.parseObject(UnionPushFixture.process("BIZ-REL", rel));

        assertTrue(result.getJSONArray("fail").isEmpty());
        DynamicObjectCollection rows = UnionPushFixture.targetRows();
        assertEquals(1, rows.size());
        // The source qty 4 equals the related qty 4; price 5 comes from the related row.
        assertQty("4", rows.get(0).get("qty"));
        assertQty("5", rows.get(0).get("price"));
        DynamicObject record = UnionPushFixture.records().get(0);
        assertEquals(src.getDynamicObjectCollection("billentry").get(0).getPkValue(), record.getLong("srcentryid"));
        assertEquals(rel.getDynamicObjectCollection("billentry").get(0).getPkValue(), record.getLong("relentryid"));
        assertEquals(rows.get(0).getLong("entryid"), record.getLong("tgtentryid"));
    }

    @Test
    public void splitsLargerTargetsOverIssuesSmallerTakesEqualAndFailsOnZeroRelatedQty() {
        DynamicObject config = fx.listenerPush("UP-SPLIT");
        // Adds method D on amount with no related field, then saves again. The expected amounts
        // below depend on it.
        UnionPushFixture.assign(config, "D", "billentry.amount", null);
        UnionPushFixture.save(config);
        DynamicObject otherMaterial = DemoData.saveBaseData("bd_material", "number", "M002");
        DynamicObject otherInfo = DemoData.saveBaseData("bd_materialinventoryinfo", "masterid", otherMaterial);
        // 1 箱 = 10 个
        fx.relBill(row(fx.materialInfo, fx.box, "1", "3"), row(fx.materialInfo, fx.pcs, "10", "4"),
            row(otherInfo, fx.pcs, "7", "6"));
        // The source has 15 pcs of the main material and 7 pcs of M002. For the main material the
        // related rows are 1 box then 10 pcs; for M002 the related row is 7 pcs.
        DynamicObject src = fx.srcBill(row(fx.material, fx.pcs, "15", "2"), row(otherMaterial, fx.pcs, "7", "2"));

        JSONObject result = JSON.parseObject(UnionPushFixture.process("BIZ-SPLIT", src));

        assertTrue(result.getJSONArray("fail").isEmpty());
        DynamicObjectCollection rows = UnionPushFixture.targetRows();
        // Three target entries: two from the 15 pcs source row and one from the 7 pcs row.
        assertEquals(3, rows.size());
        // 15 个：先取 1 箱折 10 个（金额按比例 20），剩余 5 个对 10 个超发为 10 个（金额按 5 -> 10 放大为 20）
        assertQty("10", rows.get(0).get("qty"));
        assertQty("3", rows.get(0).get("price"));
        assertQty("20", rows.get(0).get("amount"));
        assertQty("10", rows.get(1).get("qty"));
        assertQty("4", rows.get(1).get("price"));
        assertQty("20", rows.get(1).get("amount"));
        // 等量整行取走
        assertQty("7", rows.get(2).get("qty"));
        assertQty("14", rows.get(2).get("amount"));
        // One record per target entry.
        assertEquals(3, UnionPushFixture.records().size());

        DynamicObject third = DemoData.saveBaseData("bd_material", "number", "M003");
        DynamicObject thirdInfo = DemoData.saveBaseData("bd_materialinventoryinfo", "masterid", third);
        // A related row with qty 0 comes before a row of 3 for M003. The run fails with a message
        // containing that related bill's number, even though the second row could cover the source
        // qty 3.
        DynamicObject zero = fx.relBill(row(thirdInfo, fx.pcs, "0", "1"), row(thirdInfo, fx.pcs, "3", "1"));
        DynamicObject src2 = fx.srcBill(row(third, fx.pcs, "3", "2"));
        result = JSON.parseObject(UnionPushFixture.process("BIZ-ZERO", src2));
        assertEquals(1, result.getJSONArray("fail").size());
        assertTrue(result.getJSONArray("fail").getString(0), result.getJSONArray("fail").getString(0)
            .contains(zero.getString("billno")));
        // The failed run adds no target entry.
        assertEquals(3, UnionPushFixture.targetRows().size());

        // 负数目标对正数关联行（1 箱）：换算后的关联数量取目标方向，-15 个先拆出 -10 个
        DynamicObject fourth = DemoData.saveBaseData("bd_material", "number", "M004");
        fx.relBill(row(DemoData.saveBaseData("bd_materialinventoryinfo", "masterid", fourth), fx.box, "1", "3"));
        UnionPushFixture.process("BIZ-NEGATIVE", fx.srcBill(row(fourth, fx.pcs, "-15", "2")));
        // Index 3 is the first entry created after the earlier three.
        assertQty("-10", UnionPushFixture.targetRows().get(3).get("qty"));
    }

    @Test
    public void repeatedPushUsesOnlyWhatTheRecordsLeaveOfTheRelatedRow() {
        DynamicObject config = fx.listenerPush("UP-AGAIN");
        // The related 10 pcs fully cover the source 10 pcs on the first push.
        fx.relBill(row(fx.materialInfo, fx.pcs, "10", "3"));
        DynamicObject src = fx.srcBill(row(fx.material, fx.pcs, "10", "2"));
        UnionPushFixture.process("BIZ-AGAIN-1", src);
        // 已全部下推：再次下推跳过
        UnionPushFixture.process("BIZ-AGAIN-2", src);
        assertEquals(1, UnionPushFixture.targetRows().size());

        // The saved target qty is lowered from 10 to 6. The third push is expected to create an
        // entry of 4, and the fourth push nothing, leaving two records.
        DynamicObject first = BusinessDataServiceHelper.loadSingle(UnionPushFixture.targetRows().get(0).get("id"), DemoData.TGT_BILL);
        first.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal(6));
        UnionPushFixture.save(first);
        UnionPushFixture.process("BIZ-AGAIN-3", src);
        UnionPushFixture.process("BIZ-AGAIN-4", src);
        DynamicObjectCollection rows = UnionPushFixture.targetRows();
        assertEquals(2, rows.size());
        assertQty("4", rows.get(1).get("qty"));
        assertEquals(2, UnionPushFixture.records().size());

        // 目标单过滤：不满足的目标行不占用关联数量
        config.set("tarbillfilterformula_tag", "billentry.qty > 5");
        // With qty > 5, the 6 entry still counts against the related 10 but the 4 entry does not,
        // so the next push adds another 4.
        UnionPushFixture.save(config);
        UnionPushFixture.process("BIZ-AGAIN-5", src);
        rows = UnionPushFixture.targetRows();
        assertEquals(3, rows.size());
        assertQty("4", rows.get(2).get("qty"));
    }

    /** 按转换规则下推一张单据，返回保存后的目标单 */
    private static DynamicObject pushed(String rule, String source, String target, DynamicObject bill) {
        // Pushes one selected bill by rule through the conversion service and loads the first
        // target with references resolved. It then saves the target so it gets an id and its link
        // rows.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setRuleId(rule);
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(bill.getPkValue(), Boolean.TRUE)));
        DynamicObject pushed = ConvertServiceHelper.push(args).loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
            MetadataServiceHelper.getDataEntityType(target)).get(0);
        DemoData.operate("save", target, pushed);
        return pushed;
    }

    @Test
    public void matchesByBotpRelationToTheRelatedBillTheSourceWasPushedFrom() {
        DynamicObject config = fx.listenerPush("UP-BOTP");
        // Switching to demo_relbill with matchmethod B and no match rows makes matching follow the
        // conversion link between the related bill and the source bill rather than field values.
        config.set("relateobj", DemoData.entityObject("demo_relbill"));
        config.set("matchmethod", "B");
        config.getDynamicObjectCollection("matchentry").clear();
        UnionPushFixture.save(config);
        DemoData.saveBotpRule("demo_src_rel", DemoData.SRC_BILL, "demo_relbill");
        DemoData.saveBotpRule("demo_rel_src", "demo_relbill", DemoData.SRC_BILL);
        DynamicObject[] rels = new DynamicObject[2];
        // rels[0] has the same material but no link to the source, so it must not be chosen.
        rels[0] = DemoData.newBill("demo_relbill", fx.cny, row(fx.material, fx.pcs, "5", "3"));
        DemoData.operate("save", "demo_relbill", rels[0]);
        // 关联单本身由另一张来源单下推：上游有两种单据，只取配置的关联单
        rels[1] = pushed("demo_src_rel", DemoData.SRC_BILL, "demo_relbill", fx.srcBill(row(fx.material, fx.pcs, "5", "4")));
        // The source is pushed from rels[1], which was itself pushed from another source bill, so
        // two kinds of bill lie upstream of the source.
        DynamicObject src = pushed("demo_rel_src", "demo_relbill", DemoData.SRC_BILL, rels[1]);
        // The source is audited after the push so the engine receives an audited source bill.
        DemoData.operate("audit", DemoData.SRC_BILL, src);

        UnionPushFixture.process("BIZ-BOTP", src);

        DynamicObjectCollection rows = UnionPushFixture.targetRows();
        assertEquals(1, rows.size());
        // Price 4 is rels[1]'s price, not rels[0]'s 3.
        assertQty("4", rows.get(0).get("price"));
        DynamicObject record = UnionPushFixture.records().get(0);
        assertEquals("demo_relbill", record.getString("relentity"));
        assertEquals(rels[1].getPkValue(), record.getLong("relbillid"));
    }

    @Test
    public void accumulatesMultipliesAndAssignsByConditionFormulaWithFieldPrecision() {
        DynamicObject config = fx.listenerPush("UP-ASSIGN");
        // isnegate on the existing A row for price makes the target take the negated related
        // price.
        config.getDynamicObjectCollection("assignentry").get(0).set("isnegate", true);
        UnionPushFixture.assign(config, "B", "billentry.amount", "billentry.amount").set("isnegate", true);
        UnionPushFixture.assign(config, "C", "billentry.price", "billentry.price");
        // Method F gets its value from the formula JSON, with no related field. The items are
        // tried in order: the ByCondition item applies its expression when its filter holds,
        // otherwise the Else item supplies its value.
        UnionPushFixture.assign(config, "F", "billentry.qty", null).set("assignformulajson_tag", "{\"items\":["
            + "{\"selectType\":\"ByCondition\",\"ifconstant\":0,\"formula\":{\"expression\":\"billentry.price * 3\"},"
            + "\"condition\":{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billentry.qty\",\"compareType\":\">\","
            + "\"value\":[\"5\"]}]}}},"
            + "{\"selectType\":\"Else\",\"ifconstant\":1,\"formula\":{\"expression\":\"1\"}}]}");
        UnionPushFixture.save(config);
        DynamicObject other = DemoData.saveBaseData("bd_material", "number", "M002");
        DynamicObject otherInfo = DemoData.saveBaseData("bd_materialinventoryinfo", "masterid", other);
        // The related price 3.333 has more decimals than amount precision 2, so rounding shows in
        // the expected amount.
        fx.relBill(row(fx.materialInfo, fx.pcs, "10", "3.333"), row(otherInfo, fx.pcs, "4", "1"));
        DynamicObject src = fx.srcBill(row(fx.material, fx.pcs, "10", "2"), row(other, fx.pcs, "4", "2"));

        UnionPushFixture.process("BIZ-ASSIGN", src);

        DynamicObjectCollection rows = UnionPushFixture.targetRows();
        // 第一行：A 取反得单价 -3.333，C 再乘关联单价得 -11.108889；B 取反累加：20 - 33.330 = -13.33（币别精度 2）
        // F：目标数量 10 > 5，取关联单价 x 3 = 9.999，按单位精度 2 得 10.00
        assertQty("-11.108889", rows.get(0).get("price"));
        // assertEquals on BigDecimal also compares scale, so the amount must be exactly -13.33 and
        // the qty exactly 10.00.
        assertEquals(new BigDecimal("-13.33"), rows.get(0).get("amount"));
        assertEquals(new BigDecimal("10.00"), rows.get(0).get("qty"));
        // 第二行：数量 4 不满足条件，取常量 1
        assertQty("1", rows.get(1).get("qty"));
    }
}
