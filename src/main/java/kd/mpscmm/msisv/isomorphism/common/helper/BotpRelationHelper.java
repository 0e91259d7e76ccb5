/*
 * Maps each entry row of a batch of integration objects to the upstream row, reached through BOTP
 * conversion links, whose table belongs to the configured source business object. The public
 * method gathers bill and entry ids from the batch and hands them to the private method. That
 * method loads the source links, builds a current-to-source entry id map, walks the map upward
 * from each entry, and returns one single-field map per matched entry. An empty map comes back
 * when BOTP matching is off, no links exist, or no link points into the configured object.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 从botp关联数据根据候选条件过滤
 */
public class BotpRelationHelper {

    /**
     * 获取botp关联数据
     */
    public static Map<Long, Map<String, Object>> findBotpRelation(MatcherConfig matchConditionConfig, List<IntegrationObject> integrationObjectList) {

        // 不是botp过滤，直接返回
        if (!matchConditionConfig.isBotpMatch()) {
            return Collections.emptyMap();
        }

        // Bill and entry names are read only from the first element, so every element is treated
        // as sharing them, and an empty list throws IndexOutOfBoundsException here.
        String entityKey = integrationObjectList.get(0).getBillNumber();
        Set<Long> billIds = new HashSet<>(integrationObjectList.size());
        String entryKey = integrationObjectList.get(0).getEntryNumber();
        Set<Long> entryIds = new HashSet<>(integrationObjectList.size());
        for (IntegrationObject integrationObject : integrationObjectList) {
            // Primary keys are cast to Long, so any other key type throws ClassCastException. The
            // sets drop duplicate ids.
            billIds.add((Long) integrationObject.getBillPkValue());
            entryIds.add((Long) integrationObject.getEntryPkValue());
        }
        // 配置的botp业务对象标识
        String srcEntityKey = matchConditionConfig.getRelationBizObjectConfig().getBillNumber();
        return findBotpRelation(entityKey, entryKey, billIds, entryIds, srcEntityKey);
    }

    /**
     * 获取botp关联数据
     */
    private static Map<Long, Map<String, Object>> findBotpRelation(String entityKey, String entryKey, Set<Long> billIds, Set<Long> entryIds, String srcEntityKey) {
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(entityKey, entryKey,
                billIds.toArray(new Long[]{}), entryIds.toArray(new Long[]{}), OperateOption.create());
        if (CollectionUtils.isEmpty(bfRowList)) {
            return Collections.emptyMap();
        }
        // botp转换信息中属于配置业务对象的源行ID
        Set<Long> srcEntryIdSet = new HashSet<>(bfRowList.size());
        // 当前行ID和上级（botp源）行ID的映射关系
        Map<Long, Long> idMapping = new HashMap<>(bfRowList.size());
        for (BFRow bfRow : bfRowList) {
            // If two links share a current entry id, the later link overwrites the earlier one in
            // this map.
            idMapping.put(bfRow.getId().getEntryId(), bfRow.getSId().getEntryId());

            BFRowId sId = bfRow.getSId();
            // A table definition is loaded for every link, and only source rows whose table's
            // entity number equals the configured key are kept as targets.
            TableDefine entryTableDefine = ConvertMetaServiceHelper.loadTableDefine(sId.getTableId());
            if (entryTableDefine.getEntityNumber().equals(srcEntityKey)) {
                srcEntryIdSet.add(sId.getEntryId());
            }
        }
        if (CollectionUtils.isEmpty(srcEntryIdSet)) {
            return Collections.emptyMap();
        }

        // 全链路游走，追踪botp源单，（若A->B->C， 有C查B，有B查A）
        Map<Long, Long> startEndMap = new HashMap<>(entryIds.size());
        for (Long entryId : entryIds) {
            Long endId = entryId;
            // For links C->B and B->A where only A is in the target set, the walk from C checks B
            // (not kept), then A (kept, so C maps to A), and stops because A has no entry. When
            // several ancestors match, the one farthest up wins.
            while (idMapping.containsKey(endId)) {
                // 只取属于配置业务对象的源行
                if (srcEntryIdSet.contains(idMapping.get(endId))) {
                    startEndMap.put(entryId, idMapping.get(endId));
                }
                endId = idMapping.get(endId);
            }
        }

        String pkField;
        // The key names the row id on the current entity: "id" when the entry key equals the bill
        // key, otherwise for example "billentry.id".
        if (StringUtils.equals(entityKey, entryKey)) {
            pkField = "id";
        } else {
            pkField = entryKey + ".id";
        }

        // Keyed by the starting entry id, so entries with no matching ancestor are absent from the
        // result.
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(bfRowList.size());
        for (Map.Entry<Long, Long> entry : startEndMap.entrySet()) {
            Map<String, Object> fieldMap = new HashMap<>(2);
            fieldMap.put(pkField, entry.getValue());
            resultMap.put(entry.getKey(), fieldMap);
        }
        return resultMap;
    }
}
