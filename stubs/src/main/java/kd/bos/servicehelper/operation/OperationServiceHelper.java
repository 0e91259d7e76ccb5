// Stands in for the Kingdee Cosmic platform: runs an operation of an entity's metadata (save, submit, audit) on bills.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MemoryStore;

/**
 * 操作按标识在实体元数据的操作中查找；先运行操作的校验器，有错误信息则操作失败、不保存。
 * 类型 save 保存，submit 置单据状态为 B，audit 置为 C（并保存）；单据编号为空时按“实体标识大写-序号”编码。
 */
public class OperationServiceHelper {

    private static final Map<String, AtomicLong> BILL_NO_SEQUENCES = new ConcurrentHashMap<>();

    /**
     * The option argument is ignored, and only the validators listed on the operation run. The
     * platform also runs the operation's plugins and service steps, and lets the option pass
     * variables to them.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map<String, Object> operation : entityType.getOperations()) {
            if (operationKey != null && operationKey.equals(operation.get("key"))) {
                return run(entityType, operation, dataEntities);
            }
        }
        return fail(new OperationResult(), "实体" + entityNumber + "没有操作" + operationKey);
    }

    /** 按主键从库中取单据执行操作 */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.get(entityNumber, pk);
            if (bill == null) {
                return fail(new OperationResult(), "实体" + entityNumber + "中不存在主键为" + pk + "的数据");
            }
            bills.add(bill);
        }
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    /** 运行操作（operation 为 null 时按无校验器的保存） */
    static OperationResult run(BillEntityType entityType, Map<String, Object> operation, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        String type = operation == null ? "save" : String.valueOf(operation.get("type"));
        String name = operation == null ? "save" : ((LocaleString) operation.get("name")).getLocaleValue();
        // Only save, submit and audit are supported here, and any other type fails. The platform
        // also runs other operation types, such as delete, unsubmit and unaudit.
        if (!"save".equals(type) && !"submit".equals(type) && !"audit".equals(type)) {
            return fail(result, "不支持的操作类型：" + type);
        }
        if (!"save".equals(type) && entityType.getBillStatus() == null) {
            return fail(result, "实体" + entityType.getName() + "没有单据状态字段，不能" + name);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Object validators = operation == null ? null : operation.get("validators");
        for (Object className : validators instanceof List ? (List<?>) validators : Collections.emptyList()) {
            AbstractValidator validator = newValidator(String.valueOf(className));
            validator.setDataEntities(extended);
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrorMessages());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            return fail(result, "“" + name + "”未通过校验");
        }
        for (DynamicObject dataEntity : dataEntities) {
            if ("submit".equals(type)) {
                dataEntity.set(entityType.getBillStatus(), "B");
            } else if ("audit".equals(type)) {
                dataEntity.set(entityType.getBillStatus(), "C");
            }
            fillBillNo(entityType, dataEntity);
            MemoryStore.save(dataEntity);
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }

    private static void fillBillNo(BillEntityType entityType, DynamicObject dataEntity) {
        String billNo = entityType.getBillNo();
        if (billNo == null || !dataEntity.containsProperty(billNo)) {
            return;
        }
        String value = dataEntity.getString(billNo);
        if (value == null || value.trim().isEmpty()) {
            // An empty bill number gets the upper-case entity name and a six-digit counter kept in
            // memory per entity, for example "BILL-000001". The counter restarts with the JVM,
            // whereas the platform takes numbers from the bill's configured coding rule.
            long seq = BILL_NO_SEQUENCES.computeIfAbsent(entityType.getName(), key -> new AtomicLong()).incrementAndGet();
            dataEntity.set(billNo, String.format("%s-%06d", entityType.getName().toUpperCase(), seq));
        }
    }

    private static AbstractValidator newValidator(String className) {
        try {
            return (AbstractValidator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建校验器" + className, e);
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }
}
