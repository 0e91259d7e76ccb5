/*
 * Checks the save validator of msisv_unionpush. Each test saves a push built by push() and
 * compares the full, ordered list of error and validation messages with the expected one. The
 * first test shows that the related-object checks fire only while isinvorelateobj is true. The
 * second shows how assignentry rows are checked by their assignment method, and that the monitor
 * object must be the source bill or the related object.
 */
package kd.mpscmm.msisv.isomorphism.op.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 联合下推保存校验：涉及关联对象时校验关联对象、监听对象、主数量字段、匹配与赋值分录
 */
public class UnionPushSaveValidatorTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds an unsaved push with the related-object flag on; a null relate leaves relateobj
     * empty, which the validator reports.
     */
    private static DynamicObject push(String monitor, String relate) {
        DynamicObject push = BusinessDataServiceHelper.newDynamicObject("msisv_unionpush");
        push.set("number", "UP-V");
        push.set("isinvorelateobj", true);
        push.set("monitorobj", DemoData.entityObject(monitor));
        push.set("srcbill", DemoData.entityObject(DemoData.SRC_BILL));
        push.set("tarbill", DemoData.entityObject(DemoData.TGT_BILL));
        push.set("relateobj", relate == null ? null : DemoData.entityObject(relate));
        return push;
    }

    /**
     * Returns every error and validation message of the save, so an empty list means the save
     * passed.
     */
    private static List<String> save(DynamicObject push) {
        return OperationServiceHelper.executeOperate("save", "msisv_unionpush", new DynamicObject[]{push},
            OperateOption.create()).getAllErrorOrValidateInfo();
    }

    private static DynamicObject assignRow(DynamicObject push, String target, String relate, String method, String formula) {
        DynamicObject row = push.getDynamicObjectCollection("assignentry").addNew();
        row.set("tarbillassignfield", target);
        row.set("relateobjassignfield", relate);
        row.set("assignmethod", method);
        row.set("assignformula", formula);
        return row;
    }

    @Test
    public void aBareRelatedPushNamesEveryMissingPart() {
        DynamicObject push = push(DemoData.SRC_BILL, null);
        // The six messages come in this order: related object, the three main fields, the match
        // entry, the assign entry; the monitor is the source bill here, so the monitor rule adds
        // nothing.
        assertEquals(Arrays.asList("请按要求填写“关联对象”。", "请按要求填写“来源单据字段”。", "请按要求填写“目标单据字段”。",
            "请按要求填写“关联对象字段”。", "请填写“与来源单据的匹配关系”分录。", "请填写“对目标单据赋值”分录。"), save(push));

        // Turning the flag off removes all six checks.
        push.set("isinvorelateobj", false);
        assertTrue(save(push).isEmpty());
    }

    @Test
    public void rowsAndSidesAreCheckedByTheirAssignMethod() {
        DynamicObject push = push(DemoData.TGT_BILL, "demo_relbill");
        push.set("srcbillmainfieldkey", "billentry.qty");
        push.set("tarbillmainfieldkey", "billentry.qty");
        push.set("relateobjmainfieldkey", "billentry.qty");
        // With matchmethod B and no match rows, no match-entry message is expected.
        push.set("matchmethod", "B");
        // Row 1 lacks both fields under method A, so two messages name it.
        assignRow(push, "", "", "A", "");
        // Row 2 leaves the related field blank under method D and is expected to pass.
        assignRow(push, "单价", "", "D", "");
        // Row 3 uses method F without a formula and gets the formula message; row 4 has a formula
        // and passes.
        assignRow(push, "金额", "金额", "F", "");
        assignRow(push, "数量", "数量", "F", "数量*2");
        // The monitor message comes first, then row messages with 1-based row numbers.
        assertEquals(Arrays.asList("涉及关联对象时，监听对象需等于来源单据或者关联对象。",
            "请填写“对目标单据赋值”第1行:“目标单据字段”。", "请填写“对目标单据赋值”第1行:“关联对象字段”。",
            "请填写“对目标单据赋值”第3行:“计算公式”。"), save(push));

        // The monitor now equals the related object, which clears the first message.
        push.set("monitorobj", DemoData.entityObject("demo_relbill"));
        push.getDynamicObjectCollection("assignentry").remove(0);
        // After the first removal, the old third row sits at index 1, so this drops the
        // formula-less 金额 row; the D row and the row with a formula remain.
        push.getDynamicObjectCollection("assignentry").remove(1);
        assertTrue(save(push).isEmpty());
    }
}
