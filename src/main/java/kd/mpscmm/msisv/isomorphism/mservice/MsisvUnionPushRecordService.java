/*
 * Answers questions about push records, which link an upstream related bill to the target bills
 * generated from it, by reading the records through UnionPushRecordService and the msisv_unionpush
 * configurations. Both public lookups by related bill load the records and group them by
 * configuration id. For each configuration they read the target bill rows through
 * loadTgtBillDataSet, then map each target bill and entry pair back to its related bill. One
 * lookup reports whether a related bill has a target row with a non-zero quantity. The other
 * collects target bill ids and numbers, and falls back to a split bill's source bill when the bill
 * has no records of its own. A third query starts from target entry ids and returns every record
 * that shares their upstream lines.
 */
package kd.mpscmm.msisv.isomorphism.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @describe 查询推送记录
 */
public class MsisvUnionPushRecordService {

    /**
     * Returns one flag per requested bill id. A bill is true once any target row reached through
     * any configuration has a non-zero quantity.
     */
    public Map<Long, Boolean> existUnionPushRecordByRelationObj(String entityType, Collection<Long> relBillIdList) {

        List<UnionPushRecordObject> unionPushRecordObjectList = UnionPushRecordService.loadUnionPushRecordsByRel(entityType, relBillIdList);

        // With no records at all, every requested bill is answered false without querying
        // configurations.
        if (ObjectUtils.isEmpty(unionPushRecordObjectList)) {
            Map<Long, Boolean> resultMap = new HashMap<>(relBillIdList.size());
            for (Long billId : relBillIdList) {
                resultMap.put(billId, Boolean.FALSE);
            }
            return resultMap;
        }

        // Grouping by configuration id lets each group be read with the quantity field named by
        // its own configuration.
        Map<Long, List<UnionPushRecordObject>> groupUnionPushRecord = unionPushRecordObjectList.stream().collect(
                Collectors.groupingBy(UnionPushRecordObject::getUnionPushId, Collectors.toList()));

        QFilter qFilter = new QFilter("id", "in", groupUnionPushRecord.keySet());

        // 读取单据转换配置信息
        DynamicObjectCollection configDymList = QueryServiceHelper.query("msisv_unionpush", "id,relateobjmainfieldkey,tarbillmainfieldkey,tarbillfilterformula_tag", qFilter.toArray());

        Map<Long, Boolean> resultMap = new HashMap<>(relBillIdList.size());
        MultiKeyMap<Long, Long> targetIdMap = new MultiKeyMap<>();

        for (DynamicObject configDym : configDymList) {
            List<UnionPushRecordObject> subUnionPushRecords = groupUnionPushRecord.get(configDym.getLong("id"));
            // Drops records of related bills already proven true, so a later configuration cannot
            // reset them or repeat the read.
            subUnionPushRecords = subUnionPushRecords.stream().filter(item -> {
                Boolean isPushed = resultMap.get(item.getRelObj().getBillId());
                return BooleanUtils.isNotTrue(isPushed);
            }).collect(Collectors.toList());

            if (subUnionPushRecords.isEmpty()) {
                continue;
            }

            for (UnionPushRecordObject subUnionPushRecord : subUnionPushRecords) {
                // Maps a target bill and entry pair back to its related bill. The map is shared
                // across configurations, so a later configuration overwrites the same pair.
                targetIdMap.put(subUnionPushRecord.getTgtObj().getBillId(), subUnionPushRecord.getTgtObj().getEntryId(), subUnionPushRecord.getRelObj().getBillId());
            }

            // 数量字段标识
            String tgtQtyField = configDym.getString("tarbillmainfieldkey");

            try (DataSet dataSet = UnionPushRecordService.loadTgtBillDataSet(tgtQtyField, subUnionPushRecords, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long targetBillId = row.getLong("id");
                    Long targetEntryId = row.getLong("entryid");
                    BigDecimal qty = row.getBigDecimal("qty");
                    Long relBillId = targetIdMap.get(targetBillId, targetEntryId);
                    // A true flag is never overwritten. A false one can still become true on a
                    // later row, so the order of rows does not matter.
                    if (BooleanUtils.isTrue(resultMap.get(relBillId))) {
                        continue;
                    }
                    // The sign is ignored: a quantity of -3 gives abs 3, which is greater than
                    // zero, so the result is true. Only an exact zero counts as not pushed.
                    resultMap.put(relBillId, qty.abs().compareTo(BigDecimal.ZERO) > 0);
                }
            }
        }
        // 无下推记录的单据为FALSE
        relBillIdList.forEach(billId -> resultMap.putIfAbsent(billId, Boolean.FALSE));
        return resultMap;
    }

    /**
     * Returns, per related bill, a map with the target entitytype and parallel billid and billno
     * lists. Bills with no target rows are absent from the result.
     */
    public Map<Long, Map<String, Object>> findUnionPushRecordByRelationObj(String entityType, Collection<Long> relBillIdList) {

        List<UnionPushRecordObject> unionPushRecordObjectList = UnionPushRecordService.loadUnionPushRecordsByRel(entityType, relBillIdList);

        Map trackMap = null;
        // Fallback for bills with no records: their split source bills are looked up and the
        // records are loaded for those source ids instead.
        if (ObjectUtils.isEmpty(unionPushRecordObjectList)) {
            trackMap = getTrackMap(entityType, relBillIdList);
            if (ObjectUtils.isNotEmpty(trackMap)) {
                String srcEntityType = MapUtils.getString(trackMap, entityType);
                // The tracking map also holds the entity type under its name key. It is removed so
                // that values() passes only source bill ids.
                trackMap.remove(entityType);
                unionPushRecordObjectList = UnionPushRecordService.loadUnionPushRecordsByRel(srcEntityType, trackMap.values());
            }
        }

        if (ObjectUtils.isEmpty(unionPushRecordObjectList)) {
            return Collections.emptyMap();
        }

        Map<Long, List<UnionPushRecordObject>> groupUnionPushRecord = unionPushRecordObjectList.stream().collect(
                Collectors.groupingBy(UnionPushRecordObject::getUnionPushId, Collectors.toList()));

        QFilter qFilter = new QFilter("id", "in", groupUnionPushRecord.keySet());

        // 读取单据转换配置信息
        DynamicObjectCollection configDymList = QueryServiceHelper.query("msisv_unionpush", "id,relateobjmainfieldkey,tarbillmainfieldkey,tarbillfilterformula_tag", qFilter.toArray());

        Map<Long, Map<String, Object>> resultMap = new HashMap<>(relBillIdList.size());
        MultiKeyMap<Long, Long> targetIdMap = new MultiKeyMap<>();

        for (DynamicObject configDym : configDymList) {
            List<UnionPushRecordObject> subUnionPushRecords = groupUnionPushRecord.get(configDym.getLong("id"));
            Map<Long, Map<String, Object>> finalResultMap = resultMap;
            // Once a related bill has a result from one configuration, records of later
            // configurations for it are skipped, so the first configuration with rows wins.
            subUnionPushRecords = subUnionPushRecords.stream().filter(item -> !finalResultMap.containsKey(item.getRelObj().getBillId()))
                    .collect(Collectors.toList());

            if (subUnionPushRecords.isEmpty()) {
                continue;
            }

            for (UnionPushRecordObject subUnionPushRecord : subUnionPushRecords) {
                targetIdMap.put(subUnionPushRecord.getTgtObj().getBillId(), subUnionPushRecord.getTgtObj().getEntryId(), subUnionPushRecord.getRelObj().getBillId());
            }
            // The entity type is taken from the group's first record and applied to every related
            // bill this group fills.
            String targetEntityType = subUnionPushRecords.get(0).getTgtObj().getEntityType();
            // 数量字段标识
            String tgtQtyField = configDym.getString("tarbillmainfieldkey");

            try (DataSet dataSet = UnionPushRecordService.loadTgtBillDataSet(tgtQtyField, subUnionPushRecords, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long targetBillId = row.getLong("id");
                    String billno = row.getString("billno");
                    Long targetEntryId = row.getLong("entryid");
                    Long relBillId = targetIdMap.get(targetBillId, targetEntryId);
                    Map<String, Object> targetBillMap = resultMap.get(relBillId);
                    if (null == targetBillMap) {
                        targetBillMap = new HashMap<>(2);
                        targetBillMap.put("entitytype", targetEntityType);
                        targetBillMap.put("billno", new ArrayList<>(2));
                        targetBillMap.put("billid", new ArrayList<>(2));
                        resultMap.put(relBillId, targetBillMap);
                    }
                    // Both lists are appended in the same step, so index i of billid and billno
                    // describe the same target row.
                    List<Long> billIdList = (List<Long>) targetBillMap.get("billid");
                    billIdList.add(targetBillId);

                    List<String> billNoList = (List<String>) targetBillMap.get("billno");
                    billNoList.add(billno);
                }
            }
        }
        // Results were keyed by source bill id, so they are re-keyed to the requested ids. For
        // example, if bill 10 was split from source 5, the entry under 5 is stored under 10. An id
        // missing from the tracking map is looked up as itself.
        if (MapUtils.isNotEmpty(trackMap)) {
            Map<Long, Map<String, Object>> newMap = new HashMap<>(relBillIdList.size());
            for (Long relBillId : relBillIdList) {
                Long srcBillId = MapUtils.getLong(trackMap, relBillId, relBillId);
                if (resultMap.containsKey(srcBillId)) {
                    // Two requested bills split from the same source receive the same inner map
                    // object, not separate copies.
                    newMap.put(relBillId, resultMap.get(srcBillId));
                }
            }
            resultMap = newMap;
        }
        return resultMap;
    }

    /**
     * Builds a mixed-key map: the entity number maps to the source entity type, and each bill id
     * maps to its split source bill id.
     */
    private Map getTrackMap(String entityNumber, Collection<Long> billIdList) {
        QFilter qFilter = new QFilter("id", "in", billIdList);
        DynamicObjectCollection resultBills = QueryServiceHelper.query(entityNumber, "id,splitbatchentity.m_srcentitynumber AS m_srcentitynumber,splitbatchentity.m_srcbillid AS m_srcbillid,splitbatchentity.m_srcbillentryid AS m_srcbillentryid", qFilter.toArray());
        if (CollectionUtils.isEmpty(resultBills)) {
            return Collections.emptyMap();
        }
        Map<Object, Object> resultMap = new HashMap<>(billIdList.size());
        // The source entity type is read from the first row only, so all bills are treated as
        // split from one source type.
        String srcEntityType = resultBills.get(0).getString("m_srcentitynumber");
        resultMap.put(entityNumber, srcEntityType);
        for (DynamicObject resultBill : resultBills) {
            // When several rows share a bill id, the last row's source bill id remains.
            resultMap.put(resultBill.getLong("id"), resultBill.getLong("m_srcbillid"));
        }
        return resultMap;
    }

    /**
     * 根据目标单分录ID，查询全部上游单据数据
     */
    public List<Map<String, Object>> queryAllRelationUnionPushRecord(String targetEntityKey, List<Long> targetEntryIdList, String relEntityKey) {

        // Any blank key or empty id list returns an empty list before any query runs.
        if (StringUtils.isBlank(targetEntityKey) || ObjectUtils.isEmpty(targetEntryIdList) || StringUtils.isBlank(relEntityKey)) {
            return Collections.emptyList();
        }

        // 存放关联的上游单据、单据行ID集合
        Set<Long> relBillIdSet = new HashSet<>(16);
        Set<Long> relEntryIdSet = new HashSet<>(16);

        // First pass: finds the upstream bills and lines linked to the given target lines of the
        // given upstream entity type.
        QFilter qFilter = new QFilter("tgtentity", "=", targetEntityKey);
        qFilter.and("tgtentryid", "in", targetEntryIdList);
        qFilter.and("relentity", "=", relEntityKey);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MsisvUnionPushRecordService", "msisv_unionpush_record",
                "relbillid,relentryid",
                qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                relBillIdSet.add(row.getLong("relbillid"));
                relEntryIdSet.add(row.getLong("relentryid"));
            }
        }

        if (ObjectUtils.isEmpty(relBillIdSet) || ObjectUtils.isEmpty(relEntryIdSet)) {
            return Collections.emptyList();
        }

        // Second pass: fetches every record from those upstream bills and lines into the same
        // target entity. Records for target lines other than the requested ones are included. Bill
        // ids and entry ids are matched as two independent sets.
        QFilter queryFilter = new QFilter("tgtentity", "=", targetEntityKey);
        queryFilter.and("relentity", "=", relEntityKey);
        queryFilter.and("relbillid", "in", relBillIdSet);
        queryFilter.and("relentryid", "in", relEntryIdSet);
        List<Map<String, Object>> relationList = new ArrayList<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MsisvUnionPushRecordService", "msisv_unionpush_record",
                "relentity,relbillid,relentryid,tgtentity,tgtbillid,tgtentryid",
                queryFilter.toArray(), null)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> relationMap = new HashMap<>(8);
                // Each row becomes a map keyed by the six selected field names, so callers read
                // values by those names.
                for (String fieldName : rowMeta.getFieldNames()) {
                    relationMap.put(fieldName, row.get(fieldName));
                }
                relationList.add(relationMap);
            }
        }

        return relationList;
    }
}
