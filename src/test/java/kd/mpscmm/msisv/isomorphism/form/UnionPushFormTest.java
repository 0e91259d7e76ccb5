/*
 * Tests the union-push configuration form end to end and holds the helpers RelateUpdateFormTest
 * imports. The helpers open a field's dialog by clicking it (the header when row is negative),
 * select tree nodes or add filter rows and confirm, build one-row bills and run operations on
 * them, and read values or pks back. relatedPush fills a complete configuration with a related
 * object. The tests save and run it, then check new, loaded and quick-add forms, F7 lists, dialog
 * write-back and cancel, and what switching or changing values clears. Each test runs on an
 * emptied MemoryStore seeded with one SRC-to-TGT BOTP rule.
 */
package kd.mpscmm.msisv.isomorphism.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 联合下推配置表单：用户经表单写配置、保存，引擎按所存配置运行；F7、弹框回调、切换确认、值变化的规则
 */
public class UnionPushFormTest {

    /**
     * Package-private so RelateUpdateFormTest can import them statically; REL is a third bill used
     * as the related object.
     */
    static final String SRC = DemoData.SRC_BILL;
    static final String TGT = DemoData.TGT_BILL;
    static final String REL = "demo_relbill";

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The store was just cleared, so this rule must be saved again; it is the one relatedPush
        // selects and the only one the botprule F7 lists for SRC to TGT.
        DemoData.saveBotpRule("demo_src_tgt", SRC, TGT);
    }

    /** 点击字段（row 小于 0 为表头），返回打开的页面 */
    static FormRunner open(FormRunner form, String key, int row) {
        if (row < 0) {
            form.click(key);
        } else {
            form.click(key, row);
        }
        // Returning the dialog itself lets callers drive its controls before choosing btnok or
        // btncancel.
        return form.getDialog();
    }

    /** 点击字段，在字段选择页选中这些字段后确定 */
    static void pick(FormRunner form, String key, int row, String... ids) {
        FormRunner dialog = open(form, key, row);
        for (String id : ids) {
            // Each id is selected in turn; on a multi-select page such as tarbillassignfield, two
            // ids become two assign rows, as the dialog test shows.
            dialog.getView().<TreeView>getControl("treeviewap").selectNode(id);
        }
        // Confirming with nothing selected, or with an entry node, leaves the dialog open with a
        // tip instead of writing back.
        dialog.click("btnok");
    }

    /** 点击字段，在过滤条件页加一行条件后确定 */
    static void filter(FormRunner form, String key, int row, String field, String compareType, Object value) {
        FormRunner dialog = open(form, key, row);
        // Reopening a filled filter shows its earlier condition, so a second call appends a row
        // and the stored text joins both with and.
        dialog.getView().<FilterGrid>getControl("filtergridap").addFilterRow(field, compareType, value);
        dialog.click("btnok");
    }

    /** 一行物料 M001 的单据（数量、单价），依次执行给出的操作，返回单据 id */
    static Long bill(String entity, int qty, int price, String... operations) {
        // The row array order is material, unit, quantity, price; currency and unit both carry
        // precision 2.
        DynamicObject bill = DemoData.newBill(entity, baseData("bd_currency", "number", "CNY", "amtprecision", 2),
            new Object[]{baseData("bd_material", "number", "M001"), baseData("bd_measureunits", "number", "pcs", "precision", 2),
                new BigDecimal(qty), new BigDecimal(price)});
        // Each operation runs on the same bill and id keeps the first id of the last result; with
        // no operations null is returned.
        Long id = null;
        for (String operation : operations) {
            id = DemoData.operate(operation, entity, bill).get(0);
        }
        return id;
    }

    /** 按编码取基础资料，没有时保存 */
    private static DynamicObject baseData(String entity, Object... keyValues) {
        // keyValues[1] is used as the number, so callers must pass the number pair first; lookup
        // by number means M001, CNY and pcs are saved once per test and then reused.
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter("number", "=", keyValues[1]).toArray());
        return found.length > 0 ? found[0] : DemoData.saveBaseData(entity, keyValues);
    }

    static FormShowParameter lastShown(FormRunner form) {
        List<FormShowParameter> shown = form.getView().getShownForms();
        // Throws IndexOutOfBoundsException when no form has been shown yet, since get(-1) is out
        // of range.
        return shown.get(shown.size() - 1);
    }

    static List<Object> pks(List<DynamicObject> rows) {
        // Order is kept, so tests compare F7 lists by equality, order included.
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    static String number(FormRunner form, String key) {
        // Only for fields holding a DynamicObject; an empty field gives null rather than an
        // exception.
        DynamicObject value = (DynamicObject) form.getModel().getValue(key);
        return value == null ? null : value.getString("number");
    }

    /** 监听源单、下推目标单、涉及关联单：主数量都为数量，按物料匹配，目标单价取关联单单价，目标单保存 */
    private FormRunner relatedPush() {
        FormRunner form = FormRunner.openNew("msisv_unionpush");
        form.setValue("number", "UP-F");
        form.setValue("name", "UP-F");
        form.setValue("enable", true);
        form.selectF7("monitorobj", SRC);
        form.selectF7("tarbill", TGT);
        form.selectF7("botprule", "demo_src_tgt");
        // Turning this on shows the related-object panel; selecting REL next raises a confirmation
        // that Yes accepts.
        form.setValue("isinvorelateobj", true);
        form.selectF7("relateobj", REL);
        form.answerConfirm(MessageBoxResult.Yes);
        pick(form, "srcbillmainfield", -1, "billentry.qty");
        pick(form, "tarbillmainfield", -1, "billentry.qty");
        pick(form, "relateobjmainfield", -1, "billentry.qty");
        pick(form, "srcbillmatchfield", 0, "billentry.material");
        pick(form, "relateobjmatchfield", 0, "billentry.material");
        // Target price comes from related price; with no method chosen the first test expects
        // method A to be stored.
        pick(form, "tarbillassignfield", 0, "billentry.price");
        pick(form, "relateobjassignfield", 0, "billentry.price");
        // Only one operate row is filled here; tests that need more add rows themselves.
        form.setValue("operation", "save", 0);
        return form;
    }

    @Test
    public void aUnionPushWrittenThroughTheFormIsStoredAndRun() {
        FormRunner form = relatedPush();
        // A second operate row is needed before row 1 can take the submit operation.
        form.getModel().createNewEntryRow("operateentry");
        form.setValue("operation", "submit", 1);
        assertTrue(form.save().isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "msisv_unionpush");
        assertEquals(REL, stored.getString("relateobj.number"));
        assertEquals("billentry.qty", stored.getString("relateobjmainfieldkey"));
        assertEquals("billentry.material", stored.getDynamicObjectCollection("matchentry").get(0).getString("relateobjmatchfieldkey"));
        DynamicObject assign = stored.getDynamicObjectCollection("assignentry").get(0);
        assertEquals("billentry.price", assign.getString("relateobjassignfieldkey"));
        assertEquals("A", assign.getString("assignmethodbd.number"));

        // Hooks the stored configuration to SRC's audit operation for the engine run below.
        DemoData.saveListener("LS-F", SRC, "audit", true, stored);
        // The related bill (quantity 4, price 7) must exist and be audited before the source
        // (quantity 10, price 2) is pushed.
        bill(REL, 4, 7, "save", "audit");
        Long srcId = bill(SRC, 10, 2, "save", "audit");

        String result = IsvIntegrationEngine.process("BIZ-FORM-PUSH", SRC, Collections.singletonList(srcId), "audit");

        assertTrue(JSON.parseObject(result).getJSONArray("fail").isEmpty());
        // A null filter queries all TGT rows, so the size check proves exactly one target was
        // pushed.
        DynamicObjectCollection rows = QueryServiceHelper.query(TGT, "billstatus, billentry.qty as qty, billentry.price as price", null);
        assertEquals(1, rows.size());
        assertEquals("B", rows.get(0).getString("billstatus"));
        // The pushed row carries quantity 4 and price 7 from the related bill instead of the
        // source's 10 and 2; status B follows the extra submit row.
        assertEquals(0, new BigDecimal(4).compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(7).compareTo(rows.get(0).getBigDecimal("price")));
    }

    @Test
    public void newAndLoadedFormsAreBoundAsTheirData() {
        // A new form hides the related panel, offers no operations and keeps iscarrysn disabled.
        FormView fresh = FormRunner.openNew("msisv_unionpush").getView();
        assertFalse(fresh.isVisible("flexpanel"));
        assertTrue(fresh.getComboItems("operation").isEmpty());
        assertFalse(fresh.isEnable("iscarrysn"));

        // An enabled sbs_snbillconfig record for REL is what the loaded form later shows as an
        // enabled iscarrysn.
        DemoData.saveBaseData("sbs_snbillconfig", "srcbillobj", DemoData.entityObject(REL), "enable", true);
        FormRunner form = relatedPush();
        filter(form, "relateobjfilter", -1, "billentry.qty", ">", "5");
        form.save();
        // 所存配置另有一行赋值行：目标字段与赋值公式为 null
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "msisv_unionpush");
        DynamicObject emptyRow = stored.getDynamicObjectCollection("assignentry").addNew();
        emptyRow.set("tarbillassignfieldkey", null);
        emptyRow.set("assignformulajson_tag", null);
        // Saving the null row checks that loading copes with an assign row lacking both target
        // field and formula.
        SaveServiceHelper.save(new DynamicObject[]{stored});
        FormRunner loaded = FormRunner.open("msisv_unionpush", stored.getPkValue());
        FormView view = loaded.getView();
        // Stored keys and the filter are rendered back as labels, yet loading must not mark the
        // model changed.
        assertEquals(Arrays.asList("物料明细.数量", "物料明细.单价", "数量 大于 5"),
            values(loaded, 0, "srcbillmainfield", "relateobjassignfield", "relateobjfilter"));
        assertFalse(loaded.getModel().isDataChanged());
        assertTrue(view.isVisible("flexpanel"));
        // Loading rebuilds the operation combo from the target, audit being the third item.
        assertEquals("audit", view.getComboItems("operation").get(2).getValue());
        assertTrue(view.isEnable("relateobjassignfield", 0));
        assertTrue(view.isEnable("isnegate", 0));
        assertTrue(view.isEnable("iscarrysn"));
        // The null row stays editable and its field dialog still opens.
        assertTrue(view.isEnable("relateobjassignfield", 1));
        assertNotNull(open(loaded, "relateobjassignfield", 1));

        FormShowParameter quick = new FormShowParameter();
        quick.setFormId("msisv_unionpush");
        // With quickAddNew and a monitorobj param, the form prefills srcbill with SRC and locks
        // the monitored object.
        quick.setCustomParam("quickAddNew", true);
        quick.setCustomParam("monitorobj", SRC);
        FormRunner quickForm = FormRunner.open(quick, null);
        assertEquals(SRC, number(quickForm, "srcbill"));
        assertFalse(quickForm.getView().isEnable("monitorobj"));
    }

    @Test
    public void f7ListsAreLimitedAndNeedTheMonitoredObject() {
        // A disabled SRC-to-TGT rule and an enabled SRC-to-REL rule are both saved so the botprule
        // list can show neither.
        DemoData.saveBaseData("botp_crlist", "id", "off", "number", "off", "sourceentitynumber", DemoData.entityObject(SRC),
            "targetentitynumber", DemoData.entityObject(TGT), "enabled", false);
        DemoData.saveBotpRule("demo_src_rel", SRC, REL);
        FormRunner form = FormRunner.openNew("msisv_unionpush");
        // Each of the four F7s refuses to list without a monitored object and adds one tip, giving
        // four equal tips.
        for (String key : new String[]{"srcbill", "tarbill", "relateobj", "botprule"}) {
            assertNull(form.listF7(key));
        }
        assertEquals(Collections.nCopies(4, "请先输入监听对象。"), form.getView().getTips());
        List<Object> bills = pks(form.listF7("monitorobj"));
        assertTrue(bills.containsAll(Arrays.asList(SRC, TGT, REL)));
        // The monitored-object list holds the bills but neither this configuration form nor base
        // data such as bd_material.
        assertFalse(bills.contains("msisv_unionpush") || bills.contains("bd_material"));

        form.selectF7("monitorobj", SRC);
        assertEquals(bills, pks(form.listF7("tarbill")));
        assertNull(form.listF7("botprule"));
        // The rule F7 also needs a target; its refusal adds the fifth tip.
        assertEquals("请先输入目标单据。", form.getView().getTips().get(4));
        form.selectF7("tarbill", TGT);
        assertEquals(Arrays.asList("demo_src_tgt"), pks(form.listF7("botprule")));

        form.setValue("isinvorelateobj", true);
        pick(form, "tarbillassignfield", 0, "billentry.price");
        // With price as target field the method F7 offers pks 1 to 4 and 6; with material only 1
        // and 6.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 6L), pks(form.listF7("assignmethodbd", 0)));
        pick(form, "tarbillassignfield", 0, "billentry.material");
        assertEquals(Arrays.asList(1L, 6L), pks(form.listF7("assignmethodbd", 0)));
    }

    @Test
    public void theBotpRuleDetailOpensTheRulePageLocked() {
        FormRunner form = relatedPush();
        // Viewing the rule detail opens botp_convertrule with the rule id and both bill ids as
        // custom params.
        assertTrue(form.viewF7Detail("botprule"));
        FormShowParameter rulePage = lastShown(form);
        assertEquals("botp_convertrule", rulePage.getFormId());
        assertEquals("demo_src_tgt", rulePage.getCustomParam("ruleId"));
        assertEquals(SRC, rulePage.getCustomParam("SourceBill"));
        assertEquals(TGT, rulePage.getCustomParam("TargetBill"));

        FormRunner rule = FormRunner.open(rulePage, null);
        // The rule page opens read-only: save is disabled, modify is refused with a tip, and only
        // close succeeds.
        assertFalse(rule.getView().isEnable("btnsave"));
        assertFalse(rule.clickItem("toolbarap", "btnmodify"));
        assertEquals(Arrays.asList("当前转换规则只允许查看。"), rule.getView().getTips());
        assertTrue(rule.clickItem("toolbarap", "btnclose"));
    }

    @Test
    public void dialogsWriteWhatTheUserChose() {
        FormRunner form = FormRunner.openNew("msisv_unionpush");
        // Without a monitored object the filter click opens nothing and only shows a tip.
        form.click("srcbillfilter");
        assertTrue(form.getView().getShownForms().isEmpty());
        assertEquals("请先输入监听对象。", form.getView().getTips().get(0));

        form = relatedPush();
        filter(form, "srcbillfilter", -1, "billentry.qty", ">", "5");
        // The filter page is opened for the source entity, taken from the monitored object.
        assertEquals(SRC, lastShown(form).getCustomParam("entitynumber"));
        assertEquals(Arrays.asList("数量 大于 5", "billentry.qty > 5"), values(form, 0, "srcbillfilter", "srcbillfilterformula_tag"));
        // 再次打开时显示已设置的条件；取消不改
        filter(form, "srcbillfilter", -1, "billentry.price", "<", "3");
        // The dialog is opened again only to check the entry-node refusal and then cancel it.
        FormRunner filterDialog = open(form, "srcbillfilter", -1);
        // 分录节点不是过滤字段
        assertThrows(IllegalArgumentException.class,
            () -> filterDialog.getView().<FilterGrid>getControl("filtergridap").addFilterRow("billentry", "is null"));
        // Cancel closes the dialog and keeps both conditions set earlier.
        filterDialog.click("btncancel");
        assertNull(form.getDialog());
        assertEquals(Arrays.asList("数量 大于 5 并且 单价 小于 3", "billentry.qty > 5 and billentry.price < 3"),
            values(form, 0, "srcbillfilter", "srcbillfilterformula_tag"));
        // Clearing the display field also empties the stored formula text.
        form.setValue("srcbillfilter", null);
        assertEquals("", form.getModel().getValue("srcbillfilterformula_tag"));

        FormRunner dialog = open(form, "relateobjmatchfield", 0);
        String tree = lastShown(form).getCustomParam("jsontree");
        // The tree passed to the field page lists quantity but not material, which row 0 already
        // matches on.
        assertTrue(tree.contains("\"billentry.qty\"") && !tree.contains("\"billentry.material\""));
        dialog.click("btncancel");
        assertNull(form.getDialog());
        assertEquals("billentry.material", form.getModel().getValue("relateobjmatchfieldkey", 0));

        // Multi-select puts the first pick in row 0 and creates row 1 for the second.
        pick(form, "tarbillassignfield", 0, "billentry.qty", "billentry.amount");
        assertEquals(true, lastShown(form).getCustomParam("multi"));
        assertEquals(2, form.getModel().getEntryRowCount("assignentry"));
        assertEquals("billentry.qty", form.getModel().getValue("tarbillassignfieldkey", 0));
        assertEquals(Arrays.asList("金额", "billentry.amount"), values(form, 1, "tarbillassignfield", "tarbillassignfieldkey"));

        pick(form, "relateobjassignfield", 1, "billentry.amount");
        // pk 6 makes assignformula open the botp_valbycondition page for the target entity.
        form.selectF7("assignmethodbd", 1, 6L);
        form.click("assignformula", 1);
        assertEquals("botp_valbycondition", lastShown(form).getFormId());
        assertEquals(TGT, lastShown(form).getCustomParam("entitynumber"));
        String formula = "{\"description\":\"单价*2\",\"items\":[{\"selectType\":\"Else\",\"ifconstant\":0,"
            + "\"formula\":{\"expression\":\"billentry.price * 2\"}}]}";
        // Closing with the formula JSON writes its description and JSON and empties the related
        // assign field key on that row.
        form.closeDialog(formula);
        assertEquals(Arrays.asList("单价*2", formula, ""),
            values(form, 1, "assignformula", "assignformulajson_tag", "relateobjassignfieldkey"));
    }

    @Test
    public void theFieldPickRefusesNothingPickedAndAnEntry() {
        FormRunner form = relatedPush();
        FormRunner dialog = open(form, "tarbillassignfield", 0);
        // The first btnok has nothing selected and the second an entry node, so each adds one tip
        // and the dialog stays open.
        dialog.click("btnok");
        dialog.getView().<TreeView>getControl("treeviewap").selectNode("billentry");
        dialog.click("btnok");
        assertEquals(Arrays.asList("请选择字段。", "只能选择字段，不能选择单据或分录。"), dialog.getView().getTips());
        assertEquals(dialog, form.getDialog());
        // Row 0 still holds the price chosen by relatedPush.
        assertEquals(Arrays.asList("单价", "billentry.price"), values(form, 0, "tarbillassignfield", "tarbillassignfieldkey"));
    }

    /** 把 key 换为 pk：确认框答取消时恢复原值，再换一次答确定，返回确认框的提示 */
    static String switchCancelThenYes(FormRunner form, String key, String pk) {
        String old = number(form, key);
        form.selectF7(key, pk);
        form.answerConfirm(MessageBoxResult.Cancel);
        // Cancel must restore the previous value, checked before trying again.
        assertEquals(old, number(form, key));
        form.selectF7(key, pk);
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals(pk, number(form, key));
        List<FormView.Confirm> confirms = form.getView().getConfirms();
        // Returns the message of the latest confirmation, the one answered Yes.
        return confirms.get(confirms.size() - 1).getMessage();
    }

    /** 字段的值（分录字段取第 row 行） */
    static List<Object> values(FormRunner form, int row, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            // Header keys are read the same way; tests pass row 0 for them.
            values.add(form.getModel().getValue(key, row));
        }
        return values;
    }

    @Test
    public void switchingAnObjectAsksAndClearsItsConfiguration() {
        FormRunner form = relatedPush();
        // Switching the monitored object to REL clears source, target and rule, and makes REL the
        // related object.
        assertEquals("切换监听对象将清除页面的来源单据、目标单据和关联对象信息，确认是否继续操作？",
            switchCancelThenYes(form, "monitorobj", REL));
        assertEquals(Arrays.asList(null, null, null, REL), Arrays.asList(number(form, "srcbill"), number(form, "tarbill"),
            number(form, "botprule"), number(form, "relateobj")));
        assertEquals(Arrays.asList("", "", ""), values(form, 0, "relateobjmainfieldkey", "relateobjmatchfieldkey", "operation"));
        assertTrue(form.getView().getComboItems("operation").isEmpty());

        form = relatedPush();
        // Switching the source drops the rule and clears source and target main and match keys,
        // yet keeps the target assign key.
        switchCancelThenYes(form, "srcbill", REL);
        assertNull(number(form, "botprule"));
        assertEquals(Arrays.asList("", "", "billentry.price"),
            values(form, 0, "tarbillmainfieldkey", "srcbillmatchfieldkey", "tarbillassignfieldkey"));

        form = relatedPush();
        // Switching the target drops the rule and clears target assign and operation, yet keeps
        // the source match key.
        switchCancelThenYes(form, "tarbill", SRC);
        assertNull(number(form, "botprule"));
        assertEquals(Arrays.asList("", "", "billentry.material"),
            values(form, 0, "tarbillassignfieldkey", "operation", "srcbillmatchfieldkey"));

        form = relatedPush();
        // Switching the related object keeps the rule but clears main, match and assign keys that
        // depend on it.
        switchCancelThenYes(form, "relateobj", TGT);
        assertEquals("demo_src_tgt", number(form, "botprule"));
        assertEquals(Arrays.asList("", "", ""), values(form, 0, "srcbillmainfieldkey", "relateobjmatchfieldkey", "tarbillassignfieldkey"));
    }

    @Test
    public void changesClearWhatDependsOnThem() {
        FormRunner form = relatedPush();
        form.setValue("isnegate", true, 0);
        // The test expects pk 2 to set method B, clear the related assign field and reset isnegate
        // to false.
        form.selectF7("assignmethodbd", 0, 2L);
        assertEquals(Arrays.asList("B", "", false), values(form, 0, "assignmethod", "relateobjassignfieldkey", "isnegate"));

        form.selectF7("assignmethodbd", 0, 6L);
        form.click("assignformula", 0);
        form.closeDialog("{\"description\":\"0\",\"items\":[{\"selectType\":\"Else\",\"ifconstant\":1,\"formula\":{\"expression\":\"0\"}}]}");
        // Picking a new target field after a pk 6 formula clears the formula and falls back to
        // method A.
        pick(form, "tarbillassignfield", 0, "billentry.amount");
        assertEquals(Arrays.asList("A", "", ""), values(form, 0, "assignmethod", "assignformula", "assignformulajson_tag"));
        assertEquals("A", ((DynamicObject) form.getModel().getValue("assignmethodbd", 0)).getString("number"));

        // Turning the related object off hides its panel, clears it and its main key, and removes
        // every match and assign row.
        form.setValue("isinvorelateobj", false);
        assertFalse(form.getView().isVisible("flexpanel"));
        assertNull(number(form, "relateobj"));
        assertEquals("", form.getModel().getValue("relateobjmainfieldkey"));
        assertEquals(0, form.getModel().getEntryRowCount("matchentry"));
        assertEquals(0, form.getModel().getEntryRowCount("assignentry"));
    }
}
