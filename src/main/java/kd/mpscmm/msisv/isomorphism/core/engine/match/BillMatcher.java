/*
 * Finds related-bill entries for a group key, and separately pairs source and target entries
 * through link records. match turns each configured property's converted group value into an
 * equality QFilter and queries bill and entry ids. It then loads the full bills and keeps only the
 * IntegrationObjects whose entry id came back from the query. matchWithBotp and getSrcLink instead
 * read the link entity under the target's entry or bill head to find source bill and entry ids.
 * findLinkEntryType locates that link entity for both paths.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.helper.EntityHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BillMatcher {
    private static final Log log = LogFactory.getLog(BillMatcher.class);

    /**
     * KDException is rethrown unchanged, while any other exception is wrapped in a KDBizException
     * carrying the match-failure message. Matched bill numbers are logged as a set, so a bill with
     * several matched entries is listed once.
     */
    public static List<IntegrationObject> match(MatcherConfig matcherConfig, Map<String, Object> groupKey,
                                                List<IntegrationObject> srcObjects) {
        List<IntegrationObject> matchObjects;
        try {
            log.info("匹配条件:{}", groupKey);
            matchObjects = match(matcherConfig, groupKey);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getMatchFailMsg());
        }
        log.info("匹配单:{}", matchObjects.stream()
                .map(IntegrationObject::getBillNo)
                .collect(Collectors.toSet()));
        return matchObjects;
    }

    public static List<IntegrationObject> match(MatcherConfig matcherConfig,
                                                Map<String, Object> groupKey) {
        String relEntityType = matcherConfig.getRelationBizObjectConfig().getBillNumber();
        //构建查询过滤条件
        QFilter[] filters = buildFilter(relEntityType, matcherConfig.getMatcherPropConfigList(), groupKey);
        //构建查询字段
        String relationEntryNumber = matcherConfig.getRelationEntryNumber();
        // Example: with relation entry number "billentry" the select is "id,billentry.id as
        // entryId"; a blank entry number gives "id,id as entryId", making entryId the bill id.
        String selectFields = "id," + concat(relationEntryNumber, "id as entryId");
        String relationEntryPkName = "entryId";
        //执行查询
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(relEntityType, selectFields, filters);
        // No rows also covers the case where buildFilter added its always-false condition.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }
        //关联单据Id和关联分录Id
        Set<Object> pkIds = new HashSet<>();
        Set<Object> entryPkIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            pkIds.add(dynamicObject.get("id"));
            entryPkIds.add(dynamicObject.get(relationEntryPkName));
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(matcherConfig.getRelationBizObjectConfig().getBillNumber());
        // The query yields one row per matching entry, so pkIds removes duplicate bill ids before
        // the load. The load returns each bill with all its entries.
        DynamicObject[] relBills = BusinessDataServiceHelper.load(pkIds.toArray(), mainEntityType);
        List<IntegrationObject> relObjects = IntegrationObject.create(Arrays.asList(relBills), relationEntryNumber);
        // Loaded bills include entries that failed the filters, so only objects whose entry id was
        // among the queried rows are kept.
        return relObjects.stream()
                .filter(item -> entryPkIds.contains(item.getEntryPkValue()))
                .collect(Collectors.toList());
    }

    private static String concat(String entryNumber, String propName) {
        if (StringUtils.isBlank(entryNumber)) {
            return propName;
        }
        return entryNumber + "." + propName;
    }

    /**
     * 构建过滤条件
     *
     * @param entityType              单据类型
     * @param matcherPropConfigList   匹配字段
     * @param groupKey                分组条件值
     * @return QFilter[]
     */
    private static QFilter[] buildFilter(String entityType, List<MatcherPropConfig> matcherPropConfigList,
                                         Map<String, Object> groupKey) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        int size = matcherPropConfigList.size();
        List<QFilter> filterList = new ArrayList<>(size);
        for (MatcherPropConfig matcherPropConfig : matcherPropConfigList) {
            Object value = groupKey.get(matcherPropConfig.getGroupKey());
            // The config's conversion runs before the emptiness check, so emptiness is judged on
            // the converted value.
            Object convertValue = matcherPropConfig.convert(value);
            if (checkEmptyValue(convertValue)) {
                //如果是空值，则不查询数据
                log.info("匹配值为空，字段:{},值:{}", matcherPropConfig.getGroupKey(), value);
                // An empty value adds the impossible condition 1 != 1 and stops building filters.
                // The query then returns nothing instead of ignoring the empty field and matching
                // too broadly.
                filterList.add(new QFilter("1", "!=", 1));
                break;
            }
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, matcherPropConfig.getRelationPropName());
            // Material-info properties are compared on their masterid, matching the master id that
            // BillGroup.getPKValue places in group keys.
            if (property instanceof MaterielProp && EntityHelper.isMaterialInfoProp(((MaterielProp) property).getBaseEntityId())) {
                QFilter filter = new QFilter(matcherPropConfig.getRelationPropName() + ".masterid", "=", convertValue);
                filterList.add(filter);
            } else {
                QFilter filter = new QFilter(matcherPropConfig.getRelationPropName(), "=", convertValue);
                filterList.add(filter);
            }
        }
        return filterList.toArray(new QFilter[size]);
    }

    /**
     * Null, blank strings, and zero held as BigDecimal, Long or Integer all count as empty.
     * BigDecimal uses compareTo, so new BigDecimal("0.00") is empty too. Any other type, such as a
     * DynamicObject, counts as present.
     */
    private static boolean checkEmptyValue(Object value) {
        if (value != null) {
            if (value instanceof String) {
                return StringUtils.isBlank((String) value);
            } else if (value instanceof BigDecimal) {
                return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
            } else if (value instanceof Long) {
                return Objects.equals(0L, value);
            } else if (value instanceof Integer) {
                return Objects.equals(0, value);
            }
            //其他类型，暂不校验，默认返回false
            return false;
        }
        return true;
    }

    /**
     * botp匹配，根据目标单据上的关联记录找出各源单对应的目标单据
     * @param srcObjects     源单据集合
     * @param targetObjects  目标单据集合
     * @return List<IntegrationObject>
     */
    public static List<IntegrationObject> matchWithBotp(List<IntegrationObject> srcObjects,
                                                        List<IntegrationObject> targetObjects) {
        // Results follow srcObjects order, and a target linked to several sources is added once
        // per source.
        List<IntegrationObject> resultObjects = new ArrayList<>();
        for (IntegrationObject srcObject : srcObjects) {
            List<IntegrationObject>  matchTargetObjects = findBySourceObject(srcObject, targetObjects);
            if(CollectionUtils.isNotEmpty(matchTargetObjects)) {
                resultObjects.addAll(matchTargetObjects);
            }
        }
        return resultObjects;
    }

    private static List<IntegrationObject> findBySourceObject(IntegrationObject sourceObject,
                                                              List<IntegrationObject> targetIntegrationObjects) {
        if (CollectionUtils.isEmpty(targetIntegrationObjects)) {
            return Collections.emptyList();
        }
        Object srcBillId = sourceObject.getBillPkValue();
        Object srcEntryId = sourceObject.getEntryPkValue();
        // The link entity is resolved from the first target's bill type and entry number, so all
        // targets are expected to share that type and entry.
        BillEntityType targetBillType = (BillEntityType)targetIntegrationObjects.get(0).getBillObject().getDataEntityType();
        String entryNumber = targetIntegrationObjects.get(0).getEntryNumber();
        LinkEntryType linkEntryType = findLinkEntryType(targetBillType, entryNumber);
        // Without a link entity under that entry, no target can be matched.
        if(linkEntryType == null) {
            return Collections.emptyList();
        }

        String lkEntryName = linkEntryType.getName();
        // Link field names are built by suffixing the link entity name; for example, "x_lk" gives
        // "x_lk_sid" for the source entry id and "x_lk_sbillid" for the source bill id.
        String lkEntryId = lkEntryName + "_sid";
        String lkBillId = lkEntryName + "_sbillid";
        // A head-level link entity hangs off the bill, so its rows are read from the bill object;
        // otherwise they come from the entry object.
        boolean isHead = BILLHEAD_LK.equals(lkEntryName);
        return targetIntegrationObjects.stream().filter(item -> {
            DynamicObjectCollection links;
            if(isHead) {
                links = item.getBillObject().getDynamicObjectCollection(lkEntryName);
            }else {
                links = item.getEntryObject().getDynamicObjectCollection(lkEntryName);
            }
            // A target is kept if any link row carries the source bill id. When the source has an
            // entry, that row must also carry the source entry id. A source without an entry
            // matches on bill id alone.
            for(DynamicObject link : links) {
                boolean equals = true;
                if(sourceObject.hasEntry()) {
                    // Object.equals is used, so the source id and the stored link id must be of
                    // the same boxed type to match.
                    equals = srcEntryId.equals(link.get(lkEntryId));
                }
                if(equals) {
                    if (srcBillId.equals(link.get(lkBillId))) {
                        return true;
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    public static final String BILLHEAD_LK = "billhead_lk";

    /**
     * Returns the first LinkEntryType whose parent entity name equals entryNumber, or null if none
     * does.
     */
    private static LinkEntryType findLinkEntryType(BillEntityType billEntityType, String entryNumber) {
        LinkEntryType linkEntryType = null;
        for(EntityType entityType : billEntityType.getAllEntities().values()) {
            if(entityType instanceof LinkEntryType && entityType.getParent().getName().equals(entryNumber)) {
                linkEntryType = (LinkEntryType)entityType;
                break;
            }
        }
        return linkEntryType;
    }

    /**
     * Builds the source reference from the target's first link row only. It returns null when no
     * link entity is found or the target has no link rows.
     */
    public static UnionPushRecordObject.UnionPushEntity getSrcLink(String srcEntityType, IntegrationObject targetObj) {
        BillEntityType targetBillType = (BillEntityType)targetObj.getBillObject().getDataEntityType();
        String entryNumber = targetObj.getEntryNumber();
        LinkEntryType linkEntryType = findLinkEntryType(targetBillType, entryNumber);
        if(null == linkEntryType) {
            return null;
        }
        String lkEntryName = linkEntryType.getName();
        String lkEntryId = lkEntryName + "_sid";
        String lkBillId = lkEntryName + "_sbillid";
        boolean isHead = BILLHEAD_LK.equals(lkEntryName);
        DynamicObjectCollection links;
        if(isHead) {
            links = targetObj.getBillObject().getDynamicObjectCollection(lkEntryName);
        }else {
            links = targetObj.getEntryObject().getDynamicObjectCollection(lkEntryName);
        }
        if(CollectionUtils.isEmpty(links)) {
            return null;
        }
        DynamicObject link = links.get(0);
        UnionPushRecordObject.UnionPushEntity unionPushEntity = new UnionPushRecordObject.UnionPushEntity();
        unionPushEntity.setEntityType(srcEntityType);
        // Both ids are read with getLong from the same link row, so the returned bill and entry
        // always come from one link record.
        unionPushEntity.setBillId(link.getLong(lkBillId));
        unionPushEntity.setEntryId(link.getLong(lkEntryId));
        return unionPushEntity;
    }
}
