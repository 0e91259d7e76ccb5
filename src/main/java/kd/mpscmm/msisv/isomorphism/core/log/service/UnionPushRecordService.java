/*
 * Records which target bill entry was pushed from which source entry and relation entry, in
 * msisv_unionpush_record, and reads those links back to find how much quantity is still free to
 * push. saveUnionPushRecord writes the links in a separate transaction. loadUnionPushRecord and
 * queryPushedRemainQty read them for the listener or relation push pipeline. They match on the
 * source columns or on the relation columns, depending on the pipeline class. getEntryQtyMap is
 * the shared step that fetches live entry quantities, skipping charged-off bills where the entity
 * has ischargeoffed. queryPushedRemainQty subtracts the summed target quantities from each
 * relation entry's quantity.
 */
package kd.mpscmm.msisv.isomorphism.core.log.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.EntityHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述：关联下推记录服务
 */
public class UnionPushRecordService {

    /**
     * Matches only on relation entity and relation bill ids, with no entry, pipeline or target
     * filter, so every record hanging off those bills is returned, each wrapped in a
     * UnionPushRecordObject.
     */
    public static List<UnionPushRecordObject> loadUnionPushRecordsByRel(String entityNumber, Collection<Long> billIdList){
        QFilter qFilter = new QFilter("relentity", QCP.equals, entityNumber);
        qFilter.and("relbillid", QCP.in,billIdList);
        String selectPro = "unionpush,srcentity,srcbillid,srcentryid,relentity,relbillid,relentryid,tgtentity,tgtbillid,tgtentryid";
        DynamicObjectCollection collection = QueryServiceHelper.query("msisv_unionpush_record", selectPro, qFilter.toArray());
        return collection.stream().map(UnionPushRecordObject::new).collect(Collectors.toList());
    }

    /**
     * Each record must carry a target object. Bill ids and entry ids go into two separate IN sets,
     * so the filter accepts any listed entry of any listed bill, not just the exact pairs held by
     * the records.
     */
    private static QFilter buildTgtFilter(List<UnionPushRecordObject> unionPushRecordObjectList, String entryType){
        Set<Object> billIds = unionPushRecordObjectList.stream().map(item -> item.getTgtObj().getBillId()).collect(Collectors.toSet());
        Set<Object> entryIds = unionPushRecordObjectList.stream().map(item -> item.getTgtObj().getEntryId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", QCP.in,billIds);
        return qFilter.and(entryType + ".id", QCP.in, entryIds);
    }

    /**
     * 加载已下推目标单单据的DataSet
     * @param tgtQtyField
     * @param unionPushRecordObjectList
     * @param targetFilterFormula
     * @return
     */
    public static DataSet loadTgtBillDataSet( String tgtQtyField, List<UnionPushRecordObject> unionPushRecordObjectList, String targetFilterFormula){
        // Takes the target entity from the first record, so the list must not be empty and all
        // records are assumed to point at the same target entity.
        String entityType = unionPushRecordObjectList.get(0).getTgtObj().getEntityType();
        // The entry type is the entry that owns tgtQtyField; it prefixes the entry id in both the
        // filter and the select list.
        String entryType = EntityHelper.findEntryType(entityType, tgtQtyField);
        QFilter tgtQFilter = buildTgtFilter(unionPushRecordObjectList, entryType);
        if(StringUtils.isNotBlank(targetFilterFormula)){
            tgtQFilter.and(QFilter.of(targetFilterFormula));
        }
        addChargeOffFilter(tgtQFilter, entityType); // 只查询未核销的目标单
        // Returns one row per matching target entry, with the entry id aliased to entryid and the
        // quantity aliased to qty; the class name is passed as the DataSet's algo key.
        return QueryServiceHelper.queryDataSet(UnionPushRecordService.class.getName(), entityType, "id,billno," + entryType + ".id as entryid," + tgtQtyField + " as qty", tgtQFilter.toArray(), null);
    }


    /**
     * 添加核销过滤，只查询未核销的目标单
     * @param entityType
     */
    private static void addChargeOffFilter(QFilter qFilter, String entityType){
        // Reads metadata on each call; the ischargeoffed condition is added only when the entity
        // declares that field, so entities without it are queried unfiltered rather than failing.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        if(mainEntityType.getFields().containsKey("ischargeoffed")){
            qFilter.and("ischargeoffed", QCP.equals, Boolean.FALSE); // 只查询未核销的目标单
        }
    }

    /**
     * 保存下推关联记录
     * @param pipelineConfig
     * @param unionPushRecordObjectList
     */
    public static void saveUnionPushRecord(PipelineConfig pipelineConfig, List<UnionPushRecordObject> unionPushRecordObjectList, Long targetBillId){
        // Only push pipeline configs keep these records; any other config, or a null or empty
        // list, saves nothing.
        if(!(pipelineConfig instanceof PushPipelineConfig) || CollectionUtils.isEmpty(unionPushRecordObjectList)){
            return;
        }
        // 只保存目标单为targetBillId的记录
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        String traceId = RequestContext.get().getTraceId();
        // targetBillId must not be null, since equals is called on it. Records for other target
        // bills are dropped, and if none match, an empty array is passed to save.
        List<UnionPushRecordObject> filterRecords = unionPushRecordObjectList.stream().filter(item -> targetBillId.equals(item.getTgtObj().getBillId())).collect(Collectors.toList());
        DynamicObject[] unionPushRecordDyms = new DynamicObject[filterRecords.size()];
        for (int i = 0; i < filterRecords.size(); i++) {
            UnionPushRecordObject unionPushRecordObject = filterRecords.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("msisv_unionpush_record");
            dynamicObject.set("unionpush", pipelineConfig.getPipelineId());
            dynamicObject.set("traceid", traceId);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createdate", now);
            UnionPushRecordObject.UnionPushEntity srcObj = unionPushRecordObject.getSrcObj();
            // Each of the three sides is optional; a null side leaves its four columns unset. Such
            // a row cannot match the entity-equality filters used by the loaders on that side.
            if(null!=srcObj){
                dynamicObject.set("srcentity", srcObj.getEntityType());
                dynamicObject.set("srcbillno", srcObj.getBillNo());
                dynamicObject.set("srcbillid", srcObj.getBillId());
                dynamicObject.set("srcentryid", srcObj.getEntryId());
            }
            UnionPushRecordObject.UnionPushEntity relObj = unionPushRecordObject.getRelObj();
            if(null!=relObj) {
                dynamicObject.set("relentity", relObj.getEntityType());
                dynamicObject.set("relbillno", relObj.getBillNo());
                dynamicObject.set("relbillid", relObj.getBillId());
                dynamicObject.set("relentryid", relObj.getEntryId());
            }
            UnionPushRecordObject.UnionPushEntity tgtObj = unionPushRecordObject.getTgtObj();
            if(null!=tgtObj) {
                dynamicObject.set("tgtentity", tgtObj.getEntityType());
                dynamicObject.set("tgtbillno", tgtObj.getBillNo());
                dynamicObject.set("tgtbillid", tgtObj.getBillId());
                dynamicObject.set("tgtentryid", tgtObj.getEntryId());
            }
            unionPushRecordDyms[i] = dynamicObject;
        }

        // requiresNew runs the save in its own transaction, so the records commit or fail apart
        // from the caller's transaction; any exception is passed on unchanged.
        try(TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(unionPushRecordDyms);
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * 加载已存在的关联下推记录
     *
     * @param pipelineConfig
     * @param entityNumber
     * @param bizObjects
     * @return
     */
    public static List<UnionPushRecordObject> loadUnionPushRecord(PipelineConfig pipelineConfig, String entityNumber, List<IntegrationObject> bizObjects) {
        // The pipeline is identified by its class name string, so only configs whose pipeline is
        // exactly one of these two classes proceed.
        String className = pipelineConfig.getPipeline();
        String[] pushPipelineList = new String[]{ListenerPushPipeline.class.getName(), RelationPushPipeline.class.getName()};
        if(!ArrayUtils.contains(pushPipelineList, className)) {  // 只有这两种下推管道使用下推关联记录功能
            return Collections.emptyList();
        }

        // The cast relies on both accepted pipelines being configured with a PushPipelineConfig.
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        MasterQtyPropConfig masterQtyPropConfig = pushPipelineConfig.getRelationObjectConfig().getMasterQtyPropConfig();
        String tgtQtyField = masterQtyPropConfig.getTargetBillMasterQtyPropName(); // 目标单数量字段

        String srcEntity = pushPipelineConfig.getBotpConfig().getSourceBizObjectConfig().getBillNumber(); // 源单实体
        String tgtEntity = pushPipelineConfig.getBotpConfig().getTargetBizObjectConfig().getBillNumber(); // 目标单实体
        String relEntity = pushPipelineConfig.getRelationObjectConfig().getRelationBizObjectConfig().getBillNumber(); // 关联单实体
        // 根据单据主键及单据分录主键找出下推关联记录
        Set<Object> billIds = bizObjects.stream().map(IntegrationObject::getBillPkValue).collect(Collectors.toSet());
        Set<Object> entryIds = bizObjects.stream().map(IntegrationObject::getEntryPkValue).collect(Collectors.toSet());

        // The always-true 1 = 1 seed lets both branches just append conditions with and.
        QFilter qFilter = new QFilter("1", QCP.equals, 1);
        // For the listener pipeline the passed entity is the source side; for the relation
        // pipeline it is the relation side. In each case the other two sides are pinned to the
        // configured entities.
        if(ListenerPushPipeline.class.getName().equals(className)){
            qFilter.and("srcentity", QCP.equals, entityNumber);
            qFilter.and("srcbillid", QCP.in, billIds);
            qFilter.and("srcentryid", QCP.in, entryIds);
            qFilter.and("relentity", QCP.equals, relEntity);
            qFilter.and("tgtentity", QCP.equals, tgtEntity);
        }else if(RelationPushPipeline.class.getName().equals(className)){
            qFilter.and("relentity", QCP.equals, entityNumber);
            qFilter.and("relbillid", QCP.in, billIds);
            qFilter.and("relentryid", QCP.in, entryIds);
            qFilter.and("srcentity", QCP.equals, srcEntity);
            qFilter.and("tgtentity", QCP.equals, tgtEntity);
        }

        // Source columns are not selected, so objects built from these rows carry only the
        // pipeline, relation and target parts.
        DynamicObjectCollection unionPushRecords = QueryServiceHelper.query("msisv_unionpush_record",
                "unionpush,relentity,relbillid,relentryid,tgtentity,tgtbillid,tgtentryid", qFilter.toArray());

        if (CollectionUtils.isEmpty(unionPushRecords)) {
            return Collections.emptyList();
        }
        // 过滤目标单分录已不存在的下推关联记录
        Map<Long, BigDecimal> tgtQtyMap = getEntryQtyMap(tgtEntity, tgtQtyField, unionPushRecords,
                "tgtbillid", "tgtentryid", null);

        // Removing through the iterator keeps the loop valid while shrinking the collection. A
        // record whose target entry 7 is absent from the quantity map is dropped.
        Iterator<DynamicObject> iterator = unionPushRecords.iterator();
        while (iterator.hasNext()) {
            DynamicObject dym = iterator.next();
            Long tgtentryid = dym.getLong("tgtentryid");
            if (!tgtQtyMap.containsKey(tgtentryid)) { // 目标单分录已不存在
                iterator.remove();
            }
        }
        return unionPushRecords.stream().map(UnionPushRecordObject::new).collect(Collectors.toList());
    }

    /**
     * 获取分录数量
     *
     * @param entityType
     * @param qtyField
     * @param unionPushRecords
     * @param billIdField
     * @param entryIdField
     * @param filterFormula
     * @return
     */
    public static Map<Long, BigDecimal> getEntryQtyMap(String entityType, String qtyField, List<DynamicObject> unionPushRecords, String billIdField, String entryIdField, String filterFormula) {
        // When the entry type is blank, the quantity lives on the bill header: only the bill id is
        // filtered, and the bill id itself serves as entryid.
        String entryType = EntityHelper.findEntryType(entityType, qtyField);
        QFilter qfilter = buildFilter(unionPushRecords, billIdField, entryIdField, entryType);
        if (StringUtils.isNotBlank(filterFormula)) {
            qfilter.and(QFilter.of(filterFormula));
        }
        // This runs after the optional formula, so charged-off bills drop out even when the
        // formula would accept them.
        addChargeOffFilter(qfilter, entityType); // 只查询未核销的单据
        String selectFields = "id," + qtyField;
        if (StringUtils.isNotBlank(entryType)) {
            selectFields += "," + entryType + ".id as entryid";
        } else {
            selectFields += ",id as entryid";
        }

        DynamicObjectCollection bills = QueryServiceHelper.query(entityType, selectFields, qfilter.toArray());
        if (CollectionUtils.isEmpty(bills)) {
            return Collections.emptyMap();
        }
        // Returns an empty map rather than null when no bill row matches, so callers can call
        // containsKey or get directly.
        Map<Long, BigDecimal> qtyMap = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            // Keyed by entry id, with the absolute quantity stored, so a quantity of -5 is
            // recorded as 5. A bill or entry the query no longer returns has no key at all.
            qtyMap.put(bill.getLong("entryid"), bill.getBigDecimal(qtyField).abs());
        }
        return qtyMap;
    }

    private static QFilter buildFilter(List<DynamicObject> unionPushRecords, String idField, String entryIdField, String entryType) {
        // Reads ids with getLong, so the record columns must hold numeric ids. As in
        // buildTgtFilter, bill and entry ids form independent IN sets.
        Set<Object> billIds = unionPushRecords.stream().map(item -> item.getLong(idField)).collect(Collectors.toSet());
        Set<Object> entryIds = unionPushRecords.stream().map(item -> item.getLong(entryIdField)).collect(Collectors.toSet());

        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        if (StringUtils.isNotBlank(entryType)) {
            qFilter.and(entryType + ".id", QCP.in, entryIds);
        }
        return qFilter;
    }

    /**
     * 查询已下推未使用数量
     *
     * @param pipelineConfig
     * @param entityNumber
     * @param integrationObjectList
     * @return
     */
    public static Map<Long, BigDecimal> queryPushedRemainQty(PipelineConfig pipelineConfig, String entityNumber, List<IntegrationObject> integrationObjectList, boolean returnRelQty) {
        // Groups entry ids under their bill id. Pk values must be Long or the casts fail. For
        // example, (1, 11), (1, 12) and (2, 21) become {1: [11, 12], 2: [21]}.
        Map<Long, Collection<Long>> billIdMap = new HashMap<>(2);
        for (IntegrationObject integrationObject : integrationObjectList) {
            Long billId = (Long) integrationObject.getBillPkValue();
            // The cast to Set holds because this loop only ever stores HashSet values in the map.
            Set<Long> entryIds = (Set<Long>) billIdMap.get(billId);
            if (null == entryIds) {
                entryIds = new HashSet<>(2);
                billIdMap.put(billId, entryIds);
            }
            entryIds.add((Long) integrationObject.getEntryPkValue());
        }

        return queryPushedRemainQty(pipelineConfig, entityNumber, billIdMap, returnRelQty);
    }

    /**
     * 查询已下推未使用数量
     *
     * @param pipelineConfig
     * @param entityNumber
     * @param billIdMap
     * @return
     */
    public static Map<Long, BigDecimal> queryPushedRemainQty(PipelineConfig pipelineConfig, String entityNumber, Map<Long, Collection<Long>> billIdMap, boolean returnRelQty) {
        // The same class-name gate as loadUnionPushRecord: any other pipeline yields an empty map.
        String className = pipelineConfig.getPipeline();
        String[] pushPipelineList = new String[]{ListenerPushPipeline.class.getName(), RelationPushPipeline.class.getName()};
        if(!ArrayUtils.contains(pushPipelineList, className)) {  // 只有这两种下推管道使用下推关联记录功能
            return Collections.emptyMap();
        }

        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        MasterQtyPropConfig masterQtyPropConfig = pushPipelineConfig.getRelationObjectConfig().getMasterQtyPropConfig();

        String srcEntity = pushPipelineConfig.getBotpConfig().getSourceBizObjectConfig().getBillNumber(); // 源单实体
        String tgtEntity = pushPipelineConfig.getBotpConfig().getTargetBizObjectConfig().getBillNumber(); // 目标单实体
        String tgtQtyField = masterQtyPropConfig.getTargetBillMasterQtyPropName(); // 目标单数量字段
        String relEntity = pushPipelineConfig.getRelationObjectConfig().getRelationBizObjectConfig().getBillNumber(); // 关联单实体
        String relQtyField = masterQtyPropConfig.getRelationBillMasterQtyPropName(); // 关联单数量字段

        // Flattens all entry ids into one set, so the filter below again matches bill and entry
        // ids independently.
        Set<Long> billIds = billIdMap.keySet();
        Set<Long> entryIds = new HashSet<>(billIds.size());
        for(Map.Entry<Long, Collection<Long>> mapEntry : billIdMap.entrySet()){
            entryIds.addAll(mapEntry.getValue());
        }

        // Decides later whether results are keyed by relation entry id or by source entry id.
        boolean isRel = RelationPushPipeline.class.getName().equals(className);
        QFilter qFilter = new QFilter("1", QCP.equals, 1);
        if (ListenerPushPipeline.class.getName().equals(className)) {
            qFilter.and("srcentity", QCP.equals, entityNumber);
            qFilter.and("srcbillid", QCP.in, billIds);
            qFilter.and("srcentryid", QCP.in, entryIds);
            qFilter.and("relentity", QCP.equals, relEntity);
            qFilter.and("tgtentity", QCP.equals, tgtEntity);
        } else if (RelationPushPipeline.class.getName().equals(className)) {
            qFilter.and("relentity", QCP.equals, entityNumber);
            qFilter.and("relbillid", QCP.in, billIds);
            qFilter.and("relentryid", QCP.in, entryIds);
            qFilter.and("srcentity", QCP.equals, srcEntity);
            qFilter.and("tgtentity", QCP.equals, tgtEntity);
        }

        // Records written by other pipelines are counted only when their three quantity field keys
        // equal this config's. The current pipeline id is accepted without that check.
        Set<Long> validateUnionPushIds = new HashSet<>(2);
        validateUnionPushIds.add(pipelineConfig.getPipelineId()); // 默认当前下推记录对应的下推关系
        // 还要再查出来其他有效的下推关系（如果数量字段在多个关联关系中配置相同）
        List<DynamicObject> unionPushRecords = QueryServiceHelper.query("msisv_unionpush_record",
                "unionpush,srcentity,srcbillid,srcentryid,relentity,relbillid,relentryid,tgtentity,tgtbillid,tgtentryid", qFilter.toArray());

        if (CollectionUtils.isEmpty(unionPushRecords)) {
            return Collections.emptyMap();
        }

        Set<Long> unionPushIds = unionPushRecords.stream().map(item -> item.getLong("unionpush")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", QCP.in, unionPushIds);
        // Loads the push-relation configs referenced by the found records, keyed by their primary
        // key, which is cast to Long below.
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("msisv_unionpush", "srcbillmainfieldkey,relateobjmainfieldkey,tarbillmainfieldkey", idFilter.toArray());
        MultiKeyMap<String, String> qtyMap = new MultiKeyMap<>();
        // The MultiKeyMap holds only this config's source, relation and target quantity field
        // triple; only containsKey is used, and the stored value is never read.
        qtyMap.put(masterQtyPropConfig.getSourceBillMasterQtyPropName(), masterQtyPropConfig.getRelationBillMasterQtyPropName(), masterQtyPropConfig.getTargetBillMasterQtyPropName(), "1");
        for(Map.Entry<Object, DynamicObject> entry : configMap.entrySet()){
            DynamicObject configDym = entry.getValue();
            // All three keys must be equal. A config that shares the source and target fields but
            // uses a different relation field is not added, and its records are discarded below.
            if(qtyMap.containsKey(configDym.getString("srcbillmainfieldkey")
                , configDym.getString("relateobjmainfieldkey")
                , configDym.getString("tarbillmainfieldkey"))){
                validateUnionPushIds.add((Long)entry.getKey()); // 数量字段配置与当前下推关系相同的下推关系有效
            }
        }
        // 只保留有效的下推关联关系
        unionPushRecords = unionPushRecords.stream().filter(item -> validateUnionPushIds.contains(item.getLong("unionpush"))).collect(Collectors.toList());

        // The target filter formula applies only to target quantities, so a target entry failing
        // it is missing from tgtQtyMap and counts as zero pushed.
        String targetFormula = pushPipelineConfig.getBotpConfig().getTargetBillFilterExpression();
        // Relation quantities are read without a formula, but charged-off relation bills are still
        // excluded, leaving their relation quantity at zero.
        Map<Long, BigDecimal> relQtyMap = getEntryQtyMap(relEntity, relQtyField, unionPushRecords, "relbillid", "relentryid", null);
        Map<Long, BigDecimal> tgtQtyMap = getEntryQtyMap(tgtEntity, tgtQtyField, unionPushRecords, "tgtbillid", "tgtentryid", targetFormula);

        // Sums the absolute target quantities pushed from each relation entry. For relation entry
        // 100 linked to targets of 3 and -2, the total is 5.
        Map<Long, BigDecimal> relCalQtyMap = new HashMap<>(unionPushRecords.size());
        for (DynamicObject dym : unionPushRecords) {
            Long relentryid = dym.getLong("relentryid");
            Long tgtentryid = dym.getLong("tgtentryid");
            BigDecimal tgtQty = tgtQtyMap.get(tgtentryid);
            // A target that is deleted, charged off or filtered out contributes zero, so its
            // quantity becomes free to push again.
            tgtQty = ObjectUtils.defaultIfNull(tgtQty, BigDecimal.ZERO);
            BigDecimal relCalQty = relCalQtyMap.get(relentryid);
            relCalQty = ObjectUtils.defaultIfNull(relCalQty, BigDecimal.ZERO);
            relCalQtyMap.put(relentryid, relCalQty.abs().add(tgtQty.abs()));
        }

        // The relation pipeline keys the result by relation entry id; the listener pipeline keys
        // it by source entry id.
        String entryIdField = isRel ? "relentryid" : "srcentryid"; // 两个管道取值不一样
        Map<Long, BigDecimal> remainAbsQtyMap = new HashMap<>(unionPushRecords.size());
        for (DynamicObject unionPushRecord : unionPushRecords) {
            Long relentryid = unionPushRecord.getLong("relentryid");
            BigDecimal relQty = relQtyMap.get(relentryid);
            relQty = ObjectUtils.defaultIfNull(relQty, BigDecimal.ZERO);
            // Never null here, because the previous loop stored every relentryid found in
            // unionPushRecords.
            BigDecimal relCalQty = relCalQtyMap.get(relentryid);

            // With returnRelQty, results are always keyed by relation entry, and the remainder is
            // |relation qty| minus pushed. For example, 10 - 5 = 5; the value can go negative when
            // more was pushed than the relation entry holds.
            if(returnRelQty){
                remainAbsQtyMap.put(relentryid, relQty.abs().subtract(relCalQty));
                continue;
            }

            // 根据管道的不同返回不同的key，已有剩余数量大于0的记录不再覆盖
            BigDecimal remainQty = remainAbsQtyMap.get(unionPushRecord.getLong(entryIdField));
            // For the listener pipeline, one source entry may link to several relation entries. A
            // positive remainder already stored is kept, and a zero or negative one is
            // overwritten. For example, remainders 0 then 4 give 4, and 4 then 0 also give 4.
            if(null!=remainQty && remainQty.compareTo(BigDecimal.ZERO)>0){
                continue;
            }
            remainAbsQtyMap.put(unionPushRecord.getLong(entryIdField), relQty.abs().subtract(relCalQty));
        }

        // Entries with no surviving record do not appear in the map, so callers see null rather
        // than zero for them.
        return remainAbsQtyMap;
    }
}
