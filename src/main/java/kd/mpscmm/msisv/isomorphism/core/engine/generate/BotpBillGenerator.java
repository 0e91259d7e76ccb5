/*
 * Pushes source integration objects through a BOTP conversion rule and returns the generated
 * target bills as integration objects, together with their attachment panel info. generateBill
 * builds the push arguments with buildArgs and buildSelectedRows, calls ConvertServiceHelper.push,
 * and turns failures into KDBizException. It then loads the target data objects and runs fillPkIds
 * before wrapping them. fillPkIds reads the bill metadata to learn which entry collections hang
 * under each entity, then recursively gives every bill and entry row without a key a global id.
 * The only shared state is the static logger.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.generate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ConvertResult;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections.CollectionUtils;

public class BotpBillGenerator {
    private static final Log log = LogFactory.getLog(BotpBillGenerator.class);

    /**
     * An empty or null source list returns an empty ConvertResult without calling push, so callers
     * must handle a result with no objects.
     */
    public static ConvertResult generateBill(BotpConfig botpConfig, List<IntegrationObject> srcObjects) {
        if (CollectionUtils.isEmpty(srcObjects)) {
            log.info("botp source is empty");
            return new ConvertResult();
        }
        log.info("botp[{}] src[{}] -> tgt[{}]", botpConfig.getBotpRuleId(),
                botpConfig.getSourceBizObjectConfig().getBillNumber(),
                botpConfig.getTargetBizObjectConfig().getBillNumber());
        ConvertOperationResult convertOperationResult;
        try {
            PushArgs args = buildArgs(botpConfig, srcObjects);
            convertOperationResult = ConvertServiceHelper.push(args);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getBotpExceptionMsg());
        }
        if (Objects.isNull(convertOperationResult)) {
            throw new KDBizException(MonitorResultLogConst.getBotpExceptionMsg());
        }
        // On failure, the toString of every source bill report is concatenated into one string
        // that becomes the message of the MONITOR_LOG_BOTP_EXCEPTION error code.
        if (!convertOperationResult.isSuccess()) {
            log.info("botp失败:{}", convertOperationResult.getBillReports());
            StringBuilder reports = new StringBuilder();
            for (SourceBillReport billReport : convertOperationResult.getBillReports()) {
                reports.append(billReport.toString());
            }
            throw new KDBizException(new ErrorCode("MONITOR_LOG_BOTP_EXCEPTION", reports.toString()));
        }
        //解析目标单据
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(botpConfig.getTargetBizObjectConfig().getBillNumber());
        // Target objects are loaded against the target bill's main entity type, with
        // BusinessDataServiceHelper::loadRefence used to resolve references.
        List<DynamicObject> dynamicObjectList = convertOperationResult.loadTargetDataObjects(
                BusinessDataServiceHelper::loadRefence, mainType);
        // Keys must be filled before IntegrationObject.create, so that create receives a bill and
        // entry rows that all carry nonzero ids.
        fillPkIds(dynamicObjectList);
        List<IntegrationObject> integrationObjects = IntegrationObject.create(dynamicObjectList,
                botpConfig.getTargetBizObjectConfig().getEntryNumber());
        //附件信息
        Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap = convertOperationResult.getBillAttachmentPanelInfos();
        return new ConvertResult(integrationObjects, attachmentInfoMap);
    }

    /**
     * 生成分录Id，确保能串上分录
     */
    private static void fillPkIds(List<DynamicObject> dymList) {
        if (CollectionUtils.isEmpty(dymList)) {
            return;
        }
        // Metadata comes from the first object only, so every object in the list must share one
        // bill type, and that type must be a BillEntityType or the cast fails.
        BillEntityType billEntityType = (BillEntityType) dymList.get(0).getDataEntityType();
        Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
        Map<String, Set<String>> subMap = new HashMap<>(entityTypeMap.size());
        for (Map.Entry<String, EntityType> entry : entityTypeMap.entrySet()) {
            EntityType entityType = entry.getValue();
            // Only plain entry types are mapped, as parent entity name to child entry keys, and
            // link entries are skipped. Because the parent may itself be an entry, sub-entries are
            // found too. For example, bill → entry → subentry yields two map keys.
            if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType)) {
                Set<String> subSet = subMap.get(entityType.getParent().getName());
                if (null == subSet) {
                    subSet = new HashSet<>(2);
                    subMap.put(entityType.getParent().getName(), subSet);
                }
                subSet.add(entry.getKey());
            }
        }
        for (DynamicObject dynamicObject : dymList) {
            fillPkId(dynamicObject, subMap);
        }
    }

    private static void fillPkId(DynamicObject dym, Map<String, Set<String>> subMap) {
        // The primary key is assumed to be a Long. A null or 0 key gets a new global id, while an
        // existing nonzero key is kept.
        Long pkId = (Long) dym.getPkValue();
        if (null == pkId || 0L == pkId) {
            dym.set("id", DB.genGlobalLongId());
        }
        // Entities with no mapped children, such as leaf entries, end the recursion here.
        Set<String> subEntityNames = subMap.get(dym.getDataEntityType().getName());
        if (CollectionUtils.isEmpty(subEntityNames)) {
            return;
        }
        for (String subEntityName : subEntityNames) {
            DynamicObjectCollection rows = dym.getDynamicObjectCollection(subEntityName);
            for (DynamicObject row : rows) {
                // Each row is handled by the same method, so keys are filled at every depth of
                // nesting.
                fillPkId(row, subMap);
            }
        }
    }

    /**
     * 构建botp参数
     *
     * @param botpConfig 中间对象转换配置
     */
    private static PushArgs buildArgs(BotpConfig botpConfig, List<IntegrationObject> integrationObjectList) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(botpConfig.getSourceBizObjectConfig().getBillNumber());
        pushArgs.setTargetEntityNumber(botpConfig.getTargetBizObjectConfig().getBillNumber());
        // The source bill, target bill and rule id all come from the config, so the rule must
        // convert exactly this pair of bills.
        pushArgs.setRuleId(botpConfig.getBotpRuleId());
        //设置源单选中行
        pushArgs.setSelectedRows(buildSelectedRows(botpConfig, integrationObjectList));
        return pushArgs;
    }

    private static List<ListSelectedRow> buildSelectedRows(BotpConfig botpConfig,
                                                           List<IntegrationObject> integrationObjectList) {
        // Each integration object becomes one selected row, in list order. An object with an entry
        // selects only that source entry row, identified by the source entry key and the entry's
        // key; otherwise the whole bill is selected.
        return integrationObjectList.stream()
                .map(integrationObject -> {
                    ListSelectedRow row = new ListSelectedRow(integrationObject.getBillPkValue(), Boolean.TRUE);
                    if (integrationObject.hasEntry()) {
                        row.setEntryEntityKey(botpConfig.getSourceBizObjectConfig().getEntryNumber());
                        row.setEntryPrimaryKeyValue(integrationObject.getEntryPkValue());
                    }
                    return row;
                })
                .collect(Collectors.toList());
    }
}
