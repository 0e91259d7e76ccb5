/*
 * Drives the relate-update configuration form through FormRunner the way a user would, then checks
 * what is persisted and how the integration engine runs with the saved record. Every test starts
 * from an emptied MemoryStore and builds its configuration with relationUpdate, which uses the
 * click-and-pick helpers and entity constants imported from UnionPushFormTest. The first test
 * saves, registers the stored record as a listener and runs the engine on an audited related bill.
 * The others check the confirmations and clearing on switching objects, and which assign methods
 * the F7 offers.
 */
package kd.mpscmm.msisv.isomorphism.form;

import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.REL;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.SRC;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.TGT;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.bill;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.filter;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.number;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.pick;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.pks;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.switchCancelThenYes;
import static kd.mpscmm.msisv.isomorphism.form.UnionPushFormTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 关联更新配置表单：用户经表单写配置、保存，引擎按所存配置运行；切换确认与关联对象切换的规则
 */
public class RelateUpdateFormTest {

    @Before
    public void setUp() {
        // Bills, listener and configuration are rebuilt per test; unlike UnionPushFormTest, no
        // BOTP rule is seeded here.
        MemoryStore.clear();
    }

    /** 监听关联单（关联对象默认为它）、更新数量大于 5 的目标单：按物料匹配，目标数量累加关联数量；保存后单据状态为 A 时提交 */
    private FormRunner relationUpdate() {
        FormRunner form = FormRunner.openNew("msisv_relateupdate");
        form.setValue("number", "RU-F");
        form.setValue("name", "RU-F");
        form.setValue("enable", true);
        form.selectF7("monitorobj", REL);
        form.selectF7("tarbill", TGT);
        // Row -1 clicks the header field; the single condition added here is stored as the formula
        // text billentry.qty > 5.
        filter(form, "tarbillfilter", -1, "billentry.qty", ">", "5");
        pick(form, "relateobjmainfield", -1, "billentry.qty");
        pick(form, "tarbillmainfield", -1, "billentry.qty");
        pick(form, "relateobjmatchfield", 0, "billentry.material");
        pick(form, "tarbillmatchfield", 0, "billentry.material");
        pick(form, "tarbillassignfield", 0, "billentry.qty");
        // The first test expects F7 pk 2 to be stored as code B; the run then adds the related
        // quantity 8 to the target's 8, giving 16.
        form.selectF7("assignmethodbd", 0, 2L);
        pick(form, "relateobjassignfield", 0, "billentry.qty");
        form.setValue("operation", "save", 0);
        // Row 1 exists only after this call, and the submit operation and its status condition
        // fill it.
        form.getModel().createNewEntryRow("operateentry");
        form.setValue("operation", "submit", 1);
        filter(form, "condition", 1, "billstatus", "=", "A");
        return form;
    }

    @Test
    public void aRelationUpdateWrittenThroughTheFormIsStoredAndRun() {
        FormRunner form = relationUpdate();
        assertTrue(form.save().isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "msisv_relateupdate");
        assertEquals(REL, stored.getString("relateobj.number"));
        assertEquals("billentry.qty > 5", stored.getString("tarbillfilterformula_tag"));
        assertEquals("billentry.material", stored.getDynamicObjectCollection("matchentry").get(0).getString("tarbillmatchfieldkey"));
        DynamicObject assign = stored.getDynamicObjectCollection("assignentry").get(0);
        assertEquals("billentry.qty", assign.getString("relateobjassignfieldkey"));
        assertEquals("B", assign.getString("assignmethod"));
        assertEquals("billstatus = 'A'", stored.getDynamicObjectCollection("operateentry").get(1).getString("conditionformula_tag"));

        DemoData.saveListener("LS-RU-F", REL, "audit", true, stored);
        // The target bill is only saved, with quantity 8, so it passes the qty > 5 filter; the
        // related bill is also audited, the operation the listener watches.
        Long targetId = bill(TGT, 8, 1, "save");
        Long relId = bill(REL, 8, 1, "save", "audit");

        // The engine answers with JSON whose fail array must be empty here.
        String result = IsvIntegrationEngine.process("BIZ-FORM-RU", REL, Collections.singletonList(relId), "audit");

        assertTrue(JSON.parseObject(result).getJSONArray("fail").isEmpty());
        DynamicObjectCollection rows = QueryServiceHelper.query(TGT, "billstatus, billentry.qty as qty",
            new QFilter("id", "=", targetId).toArray());
        assertEquals(1, rows.size());
        // compareTo ignores BigDecimal scale; 16 is 8 plus 8 on the matching M001 row.
        assertEquals(0, new BigDecimal(16).compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals("B", rows.get(0).getString("billstatus"));

        // Reopening the record checks that stored keys are shown again as display text.
        FormRunner loaded = FormRunner.open("msisv_relateupdate", stored.getPkValue());
        assertEquals("单据状态 等于 A", loaded.getModel().getValue("condition", 1));
        assertEquals("物料明细.物料", loaded.getModel().getValue("tarbillmatchfield", 0));
    }

    @Test
    public void switchingTheMonitoredObjectOrTargetAsksAndClears() {
        // Cancel must restore REL; Yes clears the target and resets the related object to the new
        // monitored object.
        FormRunner form = relationUpdate();
        assertEquals("切换监听对象将清除页面的目标单据和关联对象信息，确认是否继续操作？",
            switchCancelThenYes(form, "monitorobj", SRC));
        assertNull(number(form, "tarbill"));
        assertEquals(SRC, number(form, "relateobj"));
        assertEquals(Arrays.asList("", "", ""), values(form, 0, "tarbillfilterformula_tag", "relateobjmainfieldkey", "tarbillmatchfieldkey"));
        assertEquals(1, form.getModel().getEntryRowCount("operateentry"));
        assertTrue(form.getView().getComboItems("operation").isEmpty());

        // Switching only the target keeps REL related and clears target-side keys; the operation
        // combo is rebuilt with three items.
        form = relationUpdate();
        switchCancelThenYes(form, "tarbill", SRC);
        assertEquals(REL, number(form, "relateobj"));
        assertEquals(Arrays.asList("", "", ""), values(form, 0, "tarbillmainfieldkey", "tarbillassignfieldkey", "operation"));
        assertEquals(3, form.getView().getComboItems("operation").size());
    }

    @Test
    public void theRelatedObjectSwitchClearsItsFilterAndAssignMethodFIsNotOffered() {
        FormRunner form = relationUpdate();
        filter(form, "relateobjfilter", -1, "billentry.qty", ">", "5");
        assertEquals("billentry.qty > 5", form.getModel().getValue("relateobjfilterformula_tag"));
        // This switch needs no confirmation and empties the related filter's display, JSON and
        // formula.
        form.selectF7("relateobj", SRC);
        assertEquals(Arrays.asList("", "", ""), values(form, 0, "relateobjfilter", "relateobjfilterjson_tag", "relateobjfilterformula_tag"));

        // Quantity as target field offers pks 1 to 4; material leaves only pk 1.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), pks(form.listF7("assignmethodbd", 0)));
        pick(form, "tarbillassignfield", 0, "billentry.material");
        assertEquals(Arrays.asList(1L), pks(form.listF7("assignmethodbd", 0)));
    }
}
