/*
 * Builds the shared base data and configs for union push tests, and offers static helpers to
 * configure, run and query them. The constructor saves the pcs and box units with a box-to-pcs
 * conversion of ten over one, a currency, a material, its serial-enabled inventory info, and the
 * conversion rule. listenerPush and relationPush differ only in the monitored entity, and both
 * save the config and its listener. Callers that change the returned config must therefore save it
 * again. The query helpers read target entries and union push records across the whole store,
 * without filters.
 */
package kd.mpscmm.msisv.isomorphism;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 涉及关联对象的联合下推的测试准备（调用前先 MemoryStore.clear()）：
 * 来源单 demo_srcbill（物料 bd_material）经转换规则 demo_src_tgt 下推目标单 demo_tgtbill，
 * 关联对象 test_uprelbill（物料为物料库存信息，按 masterid 与来源单物料匹配，另按币别匹配），
 * 三方主数量都是 billentry.qty，目标单价取关联单价（覆盖）；监听审核、同步执行、目标单只保存。
 */
public final class UnionPushFixture {

    public static final String REL_BILL = "test_uprelbill";
    public static final String BOTP_RULE = "demo_src_tgt";

    public final DynamicObject pcs;
    public final DynamicObject box;
    public final DynamicObject cny;
    public final DynamicObject material;
    /** 物料库存信息（启用序列号），主物料为 material */
    public final DynamicObject materialInfo;

    public UnionPushFixture() {
        pcs = DemoData.saveBaseData("bd_measureunits", "number", "pcs", "name", "个", "precision", 2);
        // Box has precision 0 and pcs has precision 2. The conversion saved next has numerator 10
        // over denominator 1, which the split test treats as 1 box = 10 pcs.
        box = DemoData.saveBaseData("bd_measureunits", "number", "box", "name", "箱", "precision", 0);
        DemoData.saveBaseData("bd_measureunitconv", "srcunit", box, "desunit", pcs,
            "numerator", BigDecimal.TEN, "denominator", BigDecimal.ONE);
        cny = DemoData.saveBaseData("bd_currency", "number", "CNY", "amtprecision", 2);
        material = DemoData.saveBaseData("bd_material", "number", "M001");
        // Related bills carry this inventory info instead of the material, so matching has to
        // reach the source material through masterid.
        materialInfo = DemoData.saveBaseData("bd_materialinventoryinfo", "masterid", material, "enableserial", true);
        DemoData.saveBotpRule(BOTP_RULE, DemoData.SRC_BILL, DemoData.TGT_BILL);
    }

    /** 监听来源单审核的联合下推（监听下推），返回配置以便调整后 save */
    public DynamicObject listenerPush(String number) {
        return unionPush(number, DemoData.SRC_BILL);
    }

    /** 监听关联单审核的联合下推（关联下推），返回配置以便调整后 save */
    public DynamicObject relationPush(String number) {
        return unionPush(number, REL_BILL);
    }

    private DynamicObject unionPush(String number, String monitor) {
        // Starts from a simple push whose only target operation is save, then adds the related
        // object settings. Field match rows go with matchmethod A; the test that switches to B
        // clears them.
        DynamicObject config = DemoData.saveSimplePush(number, monitor, DemoData.SRC_BILL, DemoData.TGT_BILL, BOTP_RULE, "save");
        config.set("isinvorelateobj", true);
        config.set("relateobj", DemoData.entityObject(REL_BILL));
        config.set("matchmethod", "A");
        config.set("srcbillmainfieldkey", "billentry.qty");
        config.set("relateobjmainfieldkey", "billentry.qty");
        config.set("tarbillmainfieldkey", "billentry.qty");
        // The source material is matched against the related inventory info; the currency row adds
        // a header-level match.
        match(config, "billentry.material", "billentry.material");
        match(config, "currency", "currency");
        // This first assign row is method A on price. The tests expect it to place the related
        // price on the target.
        assign(config, "A", "billentry.price", "billentry.price");
        save(config);
        // Listener numbers are LS- plus the config number, which keeps each config's listener
        // distinct.
        DemoData.saveListener("LS-" + number, monitor, "audit", true, config);
        return config;
    }

    public static void match(DynamicObject config, String srcField, String relField) {
        DynamicObject row = config.getDynamicObjectCollection("matchentry").addNew();
        row.set("srcbillmatchfieldkey", srcField);
        row.set("relateobjmatchfieldkey", relField);
    }

    /** 加一行赋值：method 为 A..F，relField 可为空 */
    public static DynamicObject assign(DynamicObject config, String method, String tgtField, String relField) {
        DynamicObject row = config.getDynamicObjectCollection("assignentry").addNew();
        row.set("assignmethod", method);
        row.set("tarbillassignfieldkey", tgtField);
        row.set("relateobjassignfieldkey", relField);
        return row;
    }

    public static void save(DynamicObject config) {
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /** 分录行：物料、单位、数量、单价（金额 = 数量 x 单价） */
    public static Object[] row(DynamicObject material, DynamicObject unit, String qty, String price) {
        // The strings are parsed exactly, so "3.333" keeps its three decimals; a non-numeric
        // string throws NumberFormatException.
        return new Object[]{material, unit, new BigDecimal(qty), new BigDecimal(price)};
    }

    /** 保存并审核的关联单（不触发引擎） */
    public DynamicObject relBill(Object[]... rows) {
        return audited(REL_BILL, rows);
    }

    /** 保存并审核的来源单（不触发引擎） */
    public DynamicObject srcBill(Object[]... rows) {
        return audited(DemoData.SRC_BILL, rows);
    }

    private DynamicObject audited(String entity, Object[]... rows) {
        // Builds the bill with the fixture currency, then saves and audits it directly through
        // DemoData, so the engine only runs when a test calls process.
        DynamicObject bill = DemoData.newBill(entity, cny, rows);
        DemoData.operate("save", entity, bill);
        DemoData.operate("audit", entity, bill);
        return bill;
    }

    /** 平台在审核后调用引擎 */
    public static String process(String bizNo, DynamicObject... bills) {
        List<Long> ids = new ArrayList<>();
        // The cast requires the primary keys to be Long values.
        Arrays.stream(bills).forEach(bill -> ids.add((Long) bill.getPkValue()));
        // The entity name comes from the first bill, so at least one bill must be passed, and all
        // bills must belong to that entity.
        return IsvIntegrationEngine.process(bizNo, bills[0].getDataEntityType().getName(), ids, "audit");
    }

    /** 目标单分录行（按保存顺序） */
    public static DynamicObjectCollection targetRows() {
        // No filter is applied, so entries of every target bill come back.
        return QueryServiceHelper.query(DemoData.TGT_BILL, "id, billentry.id as entryid, billentry.qty as qty, "
            + "billentry.price as price, billentry.amount as amount", null);
    }

    /** 联合下推记录 */
    public static DynamicObjectCollection records() {
        // Each record links one source entry, one related entry and one target entry under its
        // union push config.
        return QueryServiceHelper.query("msisv_unionpush_record", "unionpush, srcentity, srcbillid, srcentryid, relentity, "
            + "relbillid, relentryid, relbillno, tgtentity, tgtbillid, tgtentryid", null);
    }
}
