// Stands in for the Kingdee Cosmic platform: BOTP push, building target bills from source bills by a stored botp_crlist rule.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

public class ConvertServiceHelper {

    static final String RULE_ENTITY = "botp_crlist";
    static final String HEAD_LINK = "billhead_lk";

    /**
     * 下推：每张源单一张目标单；选了分录行时每个源分录行一个目标分录行，只选单据时带上源单同名分录的全部行。
     * 同名字段照搬（基础资料按引用），填关联行（_lk）与主键，源单附件带到结果里。
     */
    public static ConvertOperationResult push(PushArgs args) {
        // The rule is only checked for existence, enabled state and its source and target
        // entities. Its field mappings, filter conditions, split and merge strategies and
        // conversion plugins play no part here, so each source bill always gives exactly one
        // target and fields are matched by name alone. The platform applies all of these, so one
        // push can split or merge bills and fill fields by formula.
        Map<Object, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), key -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        Map<Object, Map<String, List<AttachmentItemInfo>>> attachments = new HashMap<>();
        String ruleError = checkRule(args);
        for (Map.Entry<Object, List<ListSelectedRow>> entry : rowsByBill.entrySet()) {
            DynamicObject source = ruleError == null ? MemoryStore.get(args.getSourceEntityNumber(), entry.getKey()) : null;
            if (source == null) {
                reports.add(new SourceBillReport(entry.getKey(), null, ruleError != null ? ruleError : "源单不存在"));
                continue;
            }
            DynamicObject target = convert(source, entry.getValue(), args.getTargetEntityNumber());
            targets.add(target);
            Map<String, List<AttachmentItemInfo>> panels = AttachmentInfoPackage.load(args.getSourceEntityNumber(), source.getPkValue());
            if (!panels.isEmpty()) {
                attachments.put(target.getPkValue().toString(), panels);
            }
        }
        return new ConvertOperationResult(targets, reports, attachments);
    }

    /** 规则（主键或编码）存在、启用，且源单与目标单与推送参数一致；否则返回失败原因 */
    private static String checkRule(PushArgs args) {
        String ruleId = args.getRuleId();
        DynamicObject rule = ruleId == null ? null : BusinessDataServiceHelper.loadSingle(ruleId, RULE_ENTITY);
        if (rule == null && ruleId != null) {
            DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id", new QFilter("number", "=", ruleId).toArray());
            rule = rules.length > 0 ? rules[0] : null;
        }
        if (rule == null) {
            return "转换规则[" + ruleId + "]不存在";
        }
        if (!rule.getBoolean("enabled")) {
            return "转换规则[" + ruleId + "]未启用";
        }
        if (!args.getSourceEntityNumber().equals(rule.getString("sourceentitynumber.number"))
            || !args.getTargetEntityNumber().equals(rule.getString("targetentitynumber.number"))) {
            return "转换规则[" + ruleId + "]不是从" + args.getSourceEntityNumber() + "到" + args.getTargetEntityNumber() + "的规则";
        }
        return null;
    }

    private static DynamicObject convert(DynamicObject source, List<ListSelectedRow> selectedRows, String targetEntityNumber) {
        BillEntityType targetType = (BillEntityType) EntityMetadataCache.getDataEntityType(targetEntityNumber);
        String sourceEntity = source.getDataEntityType().getName();
        DynamicObject target = new DynamicObject(targetType);
        target.set("id", DB.genGlobalLongId());
        copyFields(source, target, false, targetType.getBillNo(), targetType.getBillStatus());
        if (targetType.getBillStatus() != null) {
            // 新单为暂存状态
            target.set(targetType.getBillStatus(), "A");
        }
        if (target.containsProperty(HEAD_LINK)) {
            addLink(target.getDynamicObjectCollection(HEAD_LINK), HEAD_LINK, sourceEntity, sourceEntity, source, source);
        }
        String entryKey = selectedRows.get(0).getEntryEntityKey();
        if (entryKey != null) {
            List<Object> entryIds = new ArrayList<>();
            selectedRows.forEach(row -> entryIds.add(row.getEntryPrimaryKeyValue()));
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : rowsOf(source, entryKey)) {
                if (entryIds.contains(row.getPkValue())) {
                    rows.add(row);
                }
            }
            String targetEntry = target.containsProperty(entryKey) ? entryKey : firstEntry(targetType);
            if (targetEntry != null) {
                copyRows(source, entryKey, rows, target.getDynamicObjectCollection(targetEntry));
            }
        } else {
            for (String entry : entryNames(source.getDataEntityType())) {
                if (target.containsProperty(entry)) {
                    copyRows(source, entry, source.getDynamicObjectCollection(entry), target.getDynamicObjectCollection(entry));
                }
            }
        }
        return target;
    }

    private static void copyRows(DynamicObject sourceBill, String sourceEntry, List<DynamicObject> sourceRows,
                                 DynamicObjectCollection targetRows) {
        String link = targetRows.getDynamicObjectType().getName() + "_lk";
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            targetRow.set("id", DB.genGlobalLongId());
            targetRow.set("seq", targetRows.size());
            copyFields(sourceRow, targetRow, true);
            if (targetRow.containsProperty(link)) {
                addLink(targetRow.getDynamicObjectCollection(link), link, sourceBill.getDataEntityType().getName(),
                    sourceEntry, sourceBill, sourceRow);
            }
        }
    }

    private static void addLink(DynamicObjectCollection links, String link, String sourceEntity, String sourceEntry,
                                DynamicObject sourceBill, DynamicObject sourceRow) {
        DynamicObject linkRow = links.addNew();
        linkRow.set("id", DB.genGlobalLongId());
        linkRow.set("seq", links.size());
        linkRow.set(link + "_stableid", ConvertMetaServiceHelper.loadTableDefine(sourceEntity, sourceEntry).getTableId());
        linkRow.set(link + "_sbillid", sourceBill.getPkValue());
        linkRow.set(link + "_sid", sourceRow.getPkValue());
    }

    /** 同名字段照搬：基础资料须同一基础资料实体、按引用；简单值须类型相容（数值之间可转换） */
    private static void copyFields(DynamicObject source, DynamicObject target, boolean withSubEntries, String... skipped) {
        List<String> skip = new ArrayList<>(Arrays.asList(skipped));
        skip.add("id");
        skip.add("seq");
        for (DynamicProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            DynamicProperty sourceProperty = source.getDataEntityType().getProperty(name);
            if (sourceProperty == null || skip.contains(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                if (withSubEntries && isEntry(property) && sourceProperty instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                    for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                        DynamicObject targetRow = targetRows.addNew();
                        targetRow.set("id", DB.genGlobalLongId());
                        targetRow.set("seq", targetRows.size());
                        copyFields(sourceRow, targetRow, true);
                    }
                }
            } else if (property instanceof BasedataProp || sourceProperty instanceof BasedataProp) {
                if (property instanceof BasedataProp && sourceProperty instanceof BasedataProp
                    && ((BasedataProp) property).getBaseEntityId().equals(((BasedataProp) sourceProperty).getBaseEntityId())) {
                    target.set(name, source.get(name));
                }
            } else if (!(sourceProperty instanceof DynamicCollectionProperty)) {
                Object value = source.get(name);
                if (value instanceof LocaleString && !(property instanceof MuliLangTextProp)) {
                    value = ((LocaleString) value).getLocaleValue();
                }
                Class<?> type = property.getPropertyType();
                if (value != null && (type == null || type.isInstance(value) || type == Object.class
                    || value instanceof Number && Number.class.isAssignableFrom(type) || property instanceof MuliLangTextProp)) {
                    target.set(name, value);
                }
            }
        }
    }

    private static boolean isEntry(DynamicProperty property) {
        return !(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() instanceof LinkEntryType);
    }

    /** 实体下的分录（不含关联行） */
    private static List<String> entryNames(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && isEntry(property)) {
                names.add(property.getName());
            }
        }
        return names;
    }

    private static String firstEntry(DynamicObjectType type) {
        List<String> names = entryNames(type);
        return names.isEmpty() ? null : names.get(0);
    }

    /** 单据中某实体的全部行：单据头为单据本身，分录（含子分录）逐级展开 */
    static List<DynamicObject> rowsOf(DynamicObject bill, String entityKey) {
        List<DynamicObject> rows = new ArrayList<>();
        if (bill.getDataEntityType().getName().equals(entityKey)) {
            rows.add(bill);
            return rows;
        }
        for (String entry : entryNames(bill.getDataEntityType())) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                rows.addAll(rowsOf(row, entityKey));
            }
        }
        return rows;
    }
}
