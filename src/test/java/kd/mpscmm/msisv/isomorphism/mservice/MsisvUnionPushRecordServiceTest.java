/*
 * Tests the union-push record service against records built in setUp. There are two related bills,
 * A and B, and two processed source bills that leave three push records: A to a row of the first
 * target, and B to rows of both targets. Each test reads those records back through recordsOf and
 * checks one service method against them. The methods cover whether a related bill still has a
 * record with quantity, which target bills each related or split-batch bill reached, and which
 * records share a related row with given target rows. MemoryStore is cleared before each test, so
 * each test starts from an empty store.
 */
package kd.mpscmm.msisv.isomorphism.mservice;

import static kd.mpscmm.msisv.isomorphism.UnionPushFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.UnionPushFixture;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 联合下推记录微服务：关联单 A（物料 M001）、B（M002）；来源单 1 下推目标单 1 的两行（A、B），来源单 2 下推目标单 2（B）
 */
public class MsisvUnionPushRecordServiceTest {

    /**
     * Entity of the related bills, passed as the related-object type to each service call.
     */
    private static final String REL = UnionPushFixture.REL_BILL;
    /**
     * Split-batch bill entity, used only in the find test, where a bill of this type reaches
     * targets through a row of its splitbatchentity.
     */
    private static final String SPLIT = "test_upsplitbill";

    private final MsisvUnionPushRecordService service = new MsisvUnionPushRecordService();
    private UnionPushFixture fx;
    private DynamicObject relA;
    private DynamicObject relB;
    /**
     * Inventory info whose masterid is material M002; relB and relC carry it, while source rows
     * carry M002 itself.
     */
    private DynamicObject otherInfo;

    @Before
    public void setUp() {
        // Clearing first keeps bills and records of earlier tests out of the three-record count
        // checked at the end of setUp.
        MemoryStore.clear();
        fx = new UnionPushFixture();
        fx.listenerPush("UP-REC");
        DynamicObject other = DemoData.saveBaseData("bd_material", "number", "M002");
        otherInfo = DemoData.saveBaseData("bd_materialinventoryinfo", "masterid", other);
        // Both related bills exist before processing; relC in a later test is saved after
        // processing and gets no record.
        relA = fx.relBill(row(fx.materialInfo, fx.pcs, "10", "3"));
        relB = fx.relBill(row(otherInfo, fx.pcs, "10", "4"));
        // The first source bill has a row for each material, so it reaches both A and B; the
        // second has only an M002 row and reaches only B.
        UnionPushFixture.process("BIZ-REC-1", fx.srcBill(row(fx.material, fx.pcs, "10", "2"), row(other, fx.pcs, "2", "2")));
        UnionPushFixture.process("BIZ-REC-2", fx.srcBill(row(other, fx.pcs, "3", "2")));
        // One record for A plus two for B.
        assertEquals(3, UnionPushFixture.records().size());
    }

    /** 关联单 rel 的下推记录（按目标单排序） */
    private static List<DynamicObject> recordsOf(DynamicObject rel) {
        // Sorting by tgtbillid makes indexes 0 and 1 of B's records the same between calls, which
        // the tests rely on when they pick one target row.
        return QueryServiceHelper.query("msisv_unionpush_record", "tgtbillid, tgtentryid",
            new QFilter("relbillid", "=", rel.getPkValue()).toArray(), "tgtbillid");
    }

    private static long id(DynamicObject bill) {
        // The cast holds only while saved bills have Long primary keys, the key type of the
        // service's result maps.
        return (Long) bill.getPkValue();
    }

    @Test
    public void existsWhileATargetStillHoldsQuantity() {
        // relC is saved after processing, so no record points to it; the service still answers it
        // with FALSE rather than leaving it out of the map.
        DynamicObject relC = fx.relBill(row(otherInfo, fx.pcs, "1", "1"));
        // A 的目标行数量改为 0
        DynamicObject recordA = recordsOf(relA).get(0);
        DynamicObject target = BusinessDataServiceHelper.loadSingle(recordA.get("tgtbillid"), DemoData.TGT_BILL);
        // getLong is boxed to Long, so this equals matches only while entry keys are Longs.
        target.getDynamicObjectCollection("billentry").stream()
            .filter(entry -> entry.getPkValue().equals(recordA.getLong("tgtentryid")))
            .forEach(entry -> entry.set("qty", BigDecimal.ZERO));
        UnionPushFixture.save(target);

        // A's only target row now holds zero, so A counts as having no record; B still has target
        // rows with quantity and counts as TRUE.
        Map<Long, Boolean> exist = service.existUnionPushRecordByRelationObj(REL, Arrays.asList(id(relA), id(relB)));
        assertEquals(Boolean.FALSE, exist.get(id(relA)));
        assertEquals(Boolean.TRUE, exist.get(id(relB)));
        assertEquals(Collections.singletonMap(id(relC), Boolean.FALSE),
            service.existUnionPushRecordByRelationObj(REL, Collections.singletonList(id(relC))));
    }

    @Test
    public void findsTargetBillsOfARelatedBillOrOfItsSplitBatchSource() {
        // B's two records point to two different target bills with two different bill numbers, the
        // sets the service result is compared with.
        List<DynamicObject> recordsB = recordsOf(relB);
        assertEquals(2, recordsB.size());
        Set<Long> targetIdsB = new HashSet<>(Arrays.asList(recordsB.get(0).getLong("tgtbillid"), recordsB.get(1).getLong("tgtbillid")));
        Set<String> billNosB = QueryServiceHelper.query(DemoData.TGT_BILL, "billno",
            new QFilter("id", "in", targetIdsB).toArray()).stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet());
        assertEquals(2, billNosB.size());
        // The result maps each related bill id to entitytype, a billid list and a billno list; the
        // lists are compared as sets, so their order does not matter.
        Map<Long, Map<String, Object>> found = service.findUnionPushRecordByRelationObj(REL, Arrays.asList(id(relA), id(relB)));
        Map<String, Object> targetsB = found.get(id(relB));
        assertEquals(DemoData.TGT_BILL, targetsB.get("entitytype"));
        assertEquals(targetIdsB, new HashSet<>((List<?>) targetsB.get("billid")));
        assertEquals(billNosB, new HashSet<>((List<?>) targetsB.get("billno")));
        // A reached one target bill, so its billid list holds exactly one id.
        assertEquals(Collections.singletonList(recordsOf(relA).get(0).getLong("tgtbillid")), found.get(id(relA)).get("billid"));

        // 分批单本身无记录：经分批来源（关联单 B）取目标单；无来源的分批单无结果
        DynamicObject split = DemoData.newBill(SPLIT, fx.cny, row(fx.materialInfo, fx.pcs, "5", "4"));
        // The source row points at B's first entry, so the split bill should get B's targets
        // exactly, compared as the whole map.
        DynamicObject source = split.getDynamicObjectCollection("splitbatchentity").addNew();
        source.set("m_srcentitynumber", REL);
        source.set("m_srcbillid", relB.getPkValue());
        source.set("m_srcbillentryid", relB.getDynamicObjectCollection("billentry").get(0).getPkValue());
        DemoData.operate("save", SPLIT, split);
        DynamicObject alone = DemoData.newBill(SPLIT, fx.cny, row(fx.materialInfo, fx.pcs, "1", "1"));
        DemoData.operate("save", SPLIT, alone);
        assertEquals(Collections.singletonMap(id(split), targetsB),
            service.findUnionPushRecordByRelationObj(SPLIT, Collections.singletonList(id(split))));
        // A split bill with no source row is left out of the result altogether, giving an empty
        // map.
        assertTrue(service.findUnionPushRecordByRelationObj(SPLIT, Collections.singletonList(id(alone))).isEmpty());
    }

    @Test
    public void queriesEveryRecordSharingARelatedRowWithTheTargetRows() {
        List<DynamicObject> recordsB = recordsOf(relB);
        // Asks for records related to the same rows as the target row of B's second record.
        List<Map<String, Object>> relations = service.queryAllRelationUnionPushRecord(DemoData.TGT_BILL,
            Collections.singletonList(recordsB.get(1).getLong("tgtentryid")), REL);
        // Both B records share B's single related row, so both come back, including the one whose
        // target row was not asked for.
        assertEquals(2, relations.size());
        Object relEntryB = relB.getDynamicObjectCollection("billentry").get(0).getPkValue();
        Set<Object> targetEntries = new HashSet<>();
        for (Map<String, Object> relation : relations) {
            // Each relation is a map of six keys; five of them are checked below.
            assertEquals(6, relation.size());
            assertEquals(REL, relation.get("relentity"));
            assertEquals(relB.getPkValue(), relation.get("relbillid"));
            assertEquals(relEntryB, relation.get("relentryid"));
            assertEquals(DemoData.TGT_BILL, relation.get("tgtentity"));
            targetEntries.add(relation.get("tgtentryid"));
        }
        // The returned target rows are exactly those of B's two records.
        assertEquals(recordsB.stream().map(record -> record.get("tgtentryid")).collect(Collectors.toSet()), targetEntries);
        // An empty list of target rows gives an empty list.
        assertTrue(service.queryAllRelationUnionPushRecord(DemoData.TGT_BILL, Collections.emptyList(), REL).isEmpty());
        // A blank related entity also gives an empty list, even for a target row that has records.
        assertTrue(service.queryAllRelationUnionPushRecord(DemoData.TGT_BILL,
            Collections.singletonList(recordsB.get(0).getLong("tgtentryid")), " ").isEmpty());
    }
}
