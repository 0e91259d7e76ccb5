/*
 * Save-time validator that checks each entity flagged as involving a related object. validate
 * passes every entity to checkRelateConfigInfo, which reads that flag and then runs checkBill,
 * checkQtyMainField, checkMatchEntry and checkAssignEntry in that order. Each check only appends a
 * localized error to the entity and never stops the others, so one entity can collect several
 * messages in a single save.
 */
package kd.mpscmm.msisv.isomorphism.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Validates the related object configuration of each `ExtendedDataEntity` on save.
 */
public class UnionPushSaveValidator extends AbstractValidator {
    /**
     * Validates a collection of `ExtendedDataEntity` objects.
     */
    public void validate() {
        for (ExtendedDataEntity dataEntity: this.dataEntities) {
            checkRelateConfigInfo(dataEntity);
        }
    }

    /**
     * Checks the related configuration information of a given `ExtendedDataEntity`
     * when it involves a related object.
     *
     * @param dataEntity The `ExtendedDataEntity` to validate.
     */
    private void checkRelateConfigInfo(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        boolean isInvolved = entity.getBoolean("isinvorelateobj");
        // When the flag is false, none of the four checks runs, so these fields may be left empty.
        if (isInvolved) {
            checkBill(dataEntity, entity);
            checkQtyMainField(dataEntity, entity);
            checkMatchEntry(dataEntity, entity);
            checkAssignEntry(dataEntity, entity);
        }
    }

    private void checkBill(ExtendedDataEntity dataEntity, DynamicObject entity) {
        DynamicObject monitorObj = entity.getDynamicObject("monitorobj");
        // A missing monitored object returns before the related object is read, so in that case an
        // empty related object raises no error here.
        if (monitorObj == null) {
            return;
        }
        String monitorObjNum = monitorObj.getString("number");
        DynamicObject relateObj = entity.getDynamicObject("relateobj");
        if (relateObj == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“关联对象”。",
                    "UnionPushSaveValidator_0", "mpscmm-msisv-isomorphism", new Object[0]));
            return;
        }
        String relateObjNum = relateObj.getString("number");
        DynamicObject srcBill = entity.getDynamicObject("srcbill");
        // A missing source bill skips the comparison without an error; only a missing related
        // object is reported.
        if (srcBill == null) {
            return;
        }
        String srcBillNum = srcBill.getString("number");
        // The monitored object must equal either the related object or the source bill.
        if (!StringUtils.equals(monitorObjNum, relateObjNum)
                && !StringUtils.equals(monitorObjNum, srcBillNum)) {
            // Numbers are compared as strings: with monitored "A", related "B" and source "A" the
            // check passes, while monitored "C" against the same values fails.
            addErrorMessage(dataEntity, ResManager.loadKDString("涉及关联对象时，监听对象需等于来源单据或者关联对象。",
                    "UnionPushSaveValidator_11", "mpscmm-msisv-isomorphism", new Object[0]));
        }
    }

    /**
     * The three fields are checked independently, so an entity with all three blank gets three
     * separate errors.
     */
    private void checkQtyMainField(ExtendedDataEntity dataEntity, DynamicObject entity) {
        String srcMainField = entity.getString("srcbillmainfieldkey");
        if (StringUtils.isBlank(srcMainField)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“来源单据字段”。",
                    "UnionPushSaveValidator_12", "mpscmm-msisv-isomorphism", new Object[0]));
        }
        String tarMainField = entity.getString("tarbillmainfieldkey");
        if (StringUtils.isBlank(tarMainField)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“目标单据字段”。", "UnionPushSaveValidator_1",
                    "mpscmm-msisv-isomorphism", new Object[0]));
        }
        String relateMainField = entity.getString("relateobjmainfieldkey");
        if (StringUtils.isBlank(relateMainField)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“关联对象字段”。", "UnionPushSaveValidator_2",
                    "mpscmm-msisv-isomorphism", new Object[0]));
        }
    }

    private void checkMatchEntry(ExtendedDataEntity dataEntity, DynamicObject entity) {
        String matchMethod = entity.getString("matchmethod");
        // Match method "B" does not require match entries.
        if ("B".equals(matchMethod)) {
            return;
        }
        // Any match method other than "B", including null, requires at least one match entry row.
        DynamicObjectCollection matchEntrys = entity.getDynamicObjectCollection("matchentry");
        if (matchEntrys.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“与来源单据的匹配关系”分录。",
                    "UnionPushSaveValidator_3", "mpscmm-msisv-isomorphism", new Object[0]));
        }
    }

    private void checkAssignEntry(ExtendedDataEntity dataEntity, DynamicObject entity) {
        DynamicObjectCollection assignEntrys = entity.getDynamicObjectCollection("assignentry");
        // An empty collection produces only this error; the loop below then runs zero times.
        if (assignEntrys.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“对目标单据赋值”分录。",
                    "UnionPushSaveValidator_6", "mpscmm-msisv-isomorphism", new Object[0]));
        }
        // Messages use one-based row numbers, so the entry at index 0 is reported as row 1.
        for (int i = 0; i < assignEntrys.size(); i++) {
            DynamicObject assignEntry = assignEntrys.get(i);
            // The target field is required on every row, whatever the assignment method.
            String tarAssignField = assignEntry.getString("tarbillassignfield");
            if (StringUtils.isBlank(tarAssignField)) {
                String msg = String.format(ResManager.loadKDString("请填写“对目标单据赋值”第%s行:“目标单据字段”。", "UnionPushSaveValidator_7",
                        "mpscmm-msisv-isomorphism", new Object[0]), i + 1);
                addErrorMessage(dataEntity, msg);
            }
            // The method is read as a plain Object and compared with string literals, so a null or
            // unrecognized value falls into the else branch and requires the related object field.
            // Method "D" requires neither the formula nor the related object field.
            Object assignMethod = assignEntry.get("assignmethod");
            String relateAssignField = assignEntry.getString("relateobjassignfield");
            String assignFormula = assignEntry.getString("assignformula");
            // Formula assignment ("F") requires a formula.
            if ("F".equals(assignMethod)) {
                // A "F" row is never checked for a related object field, even if it is blank.
                if (StringUtils.isBlank(assignFormula)) {
                String msg = String.format(ResManager.loadKDString("请填写“对目标单据赋值”第%s行:“计算公式”。",
                        "UnionPushSaveValidator_14", "mpscmm-msisv-isomorphism", new Object[0]), i + 1);
                addErrorMessage(dataEntity, msg);
                }
            } else if (!"D".equals(assignMethod)) {
                // Except for method "D", the related object field is required.
                if (StringUtils.isBlank(relateAssignField)) {
                String msg = String.format(ResManager.loadKDString("请填写“对目标单据赋值”第%s行:“关联对象字段”。",
                "UnionPushSaveValidator_8", "mpscmm-msisv-isomorphism", new Object[0]), i + 1);
                addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
