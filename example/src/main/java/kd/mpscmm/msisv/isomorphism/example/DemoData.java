/*
 * Sets up demo data on the platform: it saves base data from key/value pairs, then builds a
 * conversion rule, a push config and a listener config from those records, and it also creates
 * bills and runs operations on them. Every config method goes through saveBaseData, then adds
 * entry rows and saves a second time. entityObject loads the entity record that configs use to
 * point at the source, target and monitored entities. A rule must be saved before saveSimplePush,
 * which loads it by number, and push or update configs must exist before the listener that
 * references them.
 */
package kd.mpscmm.msisv.isomorphism.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.OperateOption;

/**
 * 演示数据：平台一侧的准备工作（基础资料、转换规则、联合下推与监听配置、业务单据）
 */
public final class DemoData {

    public static final String SRC_BILL = "demo_srcbill";
    public static final String TGT_BILL = "demo_tgtbill";

    private DemoData() {
    }

    /** 保存基础资料，返回数据包 */
    public static DynamicObject saveBaseData(String entityNumber, Object... keyValues) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // keyValues is read in pairs, with the key at each even index and its value right after
        // it, so the array must have an even length; an odd count fails with an index out of
        // bounds on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            dataEntity.set((String) keyValues[i], keyValues[i + 1]);
        }
        // The record is saved here, so callers that add entry rows afterwards must save it again.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        return dataEntity;
    }

    /** 实体对象（基础资料 bos_entityobject，主键为实体标识） */
    public static DynamicObject entityObject(String entityNumber) {
        // The primary key of bos_entityobject is the entity identifier, so the entity number
        // itself is passed as the key.
        return BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject");
    }

    /** 保存源单到目标单的转换规则 */
    public static DynamicObject saveBotpRule(String number, String source, String target) {
        // The id is set to the rule number so that saveSimplePush can later load the rule with
        // that same number as its key.
        return saveBaseData("botp_crlist", "id", number, "number", number, "name", number,
            "sourceentitynumber", entityObject(source), "targetentitynumber", entityObject(target), "enabled", true);
    }

    /** 保存简单下推配置（不涉及关联对象），目标单依次执行给出的操作 */
    public static DynamicObject saveSimplePush(String number, String monitor, String source, String target, String botpRule,
                                               String... operations) {
        DynamicObject config = saveBaseData("msisv_unionpush", "number", number, "name", number, "enable", true,
            "monitorobj", entityObject(monitor), "srcbill", entityObject(source), "tarbill", entityObject(target),
            "botprule", BusinessDataServiceHelper.loadSingle(botpRule, "botp_crlist"));
        for (String operation : operations) {
            // Each operation gets one operateentry row, and the rows keep the order the operations
            // are given in.
            config.getDynamicObjectCollection("operateentry").addNew().set("operation", operation);
        }
        // This second save persists the entry rows, which were added after saveBaseData had
        // already saved the header.
        SaveServiceHelper.save(new DynamicObject[]{config});
        return config;
    }

    /** 保存监听配置：监听对象的某个操作后执行的动作（A 联合下推，B 关联更新） */
    public static DynamicObject saveListener(String number, String monitor, String operation, boolean sync, DynamicObject... actions) {
        DynamicObject listener = saveBaseData("msisv_ecologicmonitor", "number", number, "name", number, "enable", true,
            "monitorobj", entityObject(monitor), "monitoroperation", operation, "operationname", operation, "issync", sync);
        for (DynamicObject action : actions) {
            DynamicObject row = listener.getDynamicObjectCollection("actionentry").addNew();
            // The action kind comes from the entity name of the action record: a msisv_unionpush
            // record becomes type "A" and is stored in pushaction, and any other record becomes
            // "B" and is stored in updateaction.
            boolean isPush = "msisv_unionpush".equals(action.getDataEntityType().getName());
            row.set("type", isPush ? "A" : "B");
            row.set(isPush ? "pushaction" : "updateaction", action);
        }
        SaveServiceHelper.save(new DynamicObject[]{listener});
        return listener;
    }

    /** 新建单据，分录行依次给出：物料、单位、数量、单价 */
    public static DynamicObject newBill(String entityNumber, DynamicObject currency, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // A new bill starts in status "A".
        bill.set("billstatus", "A");
        bill.set("currency", currency);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (Object[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("material", row[0]);
            entry.set("unit", row[1]);
            entry.set("qty", row[2]);
            entry.set("price", row[3]);
            // amount is qty times price, e.g. 3 × 2.50 = 7.50; row[2] and row[3] must be
            // BigDecimal or the cast fails.
            entry.set("amount", ((BigDecimal) row[2]).multiply((BigDecimal) row[3]));
        }
        return bill;
    }

    /** 执行单据操作（保存、提交、审核），失败时抛出操作结果的信息 */
    public static List<Long> operate(String operationKey, String entityNumber, DynamicObject... bills) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, bills, OperateOption.create());
        // Any failure throws with the message plus all error and validation info, so callers get
        // ids only when the whole operation succeeds.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage() + result.getAllErrorOrValidateInfo());
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Keys are read from the bills after the operation, in the order the bills were
            // passed, and each key is cast to Long.
            ids.add((Long) bill.getPkValue());
        }
        return ids;
    }
}
