/*
 * Builds serial-number relation records that carry serial numbers from source bill rows over to
 * the target bill rows produced by a split. buildSnInfo first checks that the relation bill's
 * quantity field is linked to an inventory material whose serial numbers are enabled. It then
 * pairs relation rows with target rows by position and groups the pairs by target bill id. saveSn
 * takes such pairs and loads the existing sbs_billsnrelation records for the source rows. It
 * clones each one, re-points the clone at its target row and saves the clones in a transaction of
 * their own. enableSnCfg reports whether an enabled sbs_snbillconfig entry exists for a source
 * bill object.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.CarrySnInfo;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class SnHelper {


    /**
     * 组装sn信息
     *
     * @param splitResultObjectList
     * @param relationObjectConfig
     * @return 单据id，单据行号，sn
     */
    public static Map<Long, List<CarrySnInfo>> buildSnInfo(List<SplitResultObject> splitResultObjectList, RelationObjectConfig relationObjectConfig) {

        // When the relation config does not carry serial numbers, no metadata is read and callers
        // get the shared immutable empty map.
        if (!relationObjectConfig.isCarrySn()) {
            return Collections.emptyMap();
        }

        MasterQtyPropConfig masterQtyPropConfig = relationObjectConfig.getMasterQtyPropConfig();
        //2.校验relationObjectConfig基础资料是否启用序列号相关参数
        String relQtyField = masterQtyPropConfig.getRelationBillMasterQtyPropName();
        String entityKey = relationObjectConfig.getRelationBizObjectConfig().getBillNumber();

        // The quantity field is looked up on the relation bill's metadata, not on the target
        // bill's metadata.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        IDataEntityProperty qtyPro = RowDataModel.findProperty(mainEntityType, relQtyField);
        // Three gates must all pass before any data is read: the quantity field is a QtyProp, it
        // names a related material field, and that field refers to bd_materialinventoryinfo.
        // Failing any one returns an empty map.
        if (qtyPro instanceof QtyProp) {
            //1.获取单据数量字段，获取关联的存货字段
            if (StringUtils.isNotBlank(((QtyProp) qtyPro).getRelatedMaterielKey())) {
                String materielField = ((QtyProp) qtyPro).getRelatedMaterielKey();
                MaterielProp materielProp = (MaterielProp) RowDataModel.findProperty(mainEntityType, materielField);
                if (!"bd_materialinventoryinfo".equals(materielProp.getBaseEntityId())) {//数量对应的存货字段不是物料存货对象
                    return Collections.emptyMap();
                }
            } else {
                return Collections.emptyMap();
            }
        } else {
            return Collections.emptyMap();
        }

        // Read again here, this value is known to be non-blank because of the gates above.
        String materielField = ((QtyProp) qtyPro).getRelatedMaterielKey();
        //3.收集存货
        List<Object> materielIds = new ArrayList<>();
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            for (IntegrationObject relObj : splitResultObject.getRelationObjectList()) {
                // Every relation row must carry a material value here, because its primary key is
                // read directly.
                DynamicObject dynamicObject = (DynamicObject) relObj.getPropValue(materielField);
                materielIds.add(dynamicObject.getPkValue());
            }
        }
        //4.过滤存货
        QFilter qFilter = new QFilter("id", "in", materielIds);
        qFilter.and("enableserial", "=", Boolean.TRUE); // 启用序列号才需要计算
        // Only materials with enableserial set to true come back, so later membership in this map
        // means the material uses serial numbers. Duplicate ids in the list only repeat values in
        // the in filter.
        Map<Object, DynamicObject> materielMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id", qFilter.toArray());
        //5.组装关联关系
        //目标单据id和sn 拆单会拆出多张单据，所以单据id为key
        Map<Long, List<CarrySnInfo>> snMap = new HashMap<>(splitResultObjectList.size());
        //6.循环
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            int relationSize = CollectionUtils.size(splitResultObject.getRelationObjectList());
            int targetSize = CollectionUtils.size(splitResultObject.getTargetObjectList());
            // Relation and target rows are paired by index, and rows beyond the shorter list are
            // ignored. For example, with 3 relation rows and 2 target rows, only indexes 0 and 1
            // are paired.
            int length = Math.min(relationSize, targetSize);
            for (int idx = 0; idx < length; idx++) {
                IntegrationObject relationObject = splitResultObject.getRelationObjectList().get(idx);
                IntegrationObject targetObject = splitResultObject.getTargetObjectList().get(idx);
                if (null != relationObject) {
                    DynamicObject materielDym = (DynamicObject) relationObject.getPropValue(materielField);
                    // Rows whose material is missing from the map, because serial numbers are off
                    // or the material was not found, produce no pair.
                    if (materielMap.containsKey(materielDym.getPkValue())) {
                        CarrySnInfo.SnInfo sourceSnInfo = buildSnInfo(relationObject);
                        CarrySnInfo.SnInfo targetSnInfo = buildSnInfo(targetObject);

                        // Pairs are grouped under the target bill's primary key, which must be a
                        // Long because of the cast when storing.
                        List<CarrySnInfo> carrySnInfos = snMap.get(targetObject.getBillPkValue());
                        if (null == carrySnInfos) {
                            //目标单据一般不会规则会拆单拆出非常多张，默认分配较小次数
                            carrySnInfos = new ArrayList<>(4);
                            snMap.put((Long) targetObject.getBillPkValue(), carrySnInfos);
                        }
                        carrySnInfos.add(new CarrySnInfo(sourceSnInfo, targetSnInfo));
                    }
                }
            }
        }
        return snMap;
    }

    /**
     * Copies the bill number, bill id, entry key and entry id of one row, and both primary keys
     * must be Long values.
     */
    private static CarrySnInfo.SnInfo buildSnInfo(IntegrationObject object) {
        CarrySnInfo.SnInfo snInfo = new CarrySnInfo.SnInfo();
        snInfo.setEntityKey(object.getBillNumber());
        snInfo.setBillId((Long) object.getBillPkValue());
        snInfo.setEntryKey(object.getEntryNumber());
        snInfo.setEntryId((Long) object.getEntryPkValue());
        return snInfo;
    }

    /**
     * Expects pairs built by buildSnInfo; an empty or null list returns before any query or
     * transaction.
     */
    public static void saveSn(List<CarrySnInfo> carrySnInfoList) {
        if (CollectionUtils.isEmpty(carrySnInfoList)) {
            return;
        }
        List<DynamicObject> snList = new ArrayList<>(carrySnInfoList.size());
        Set<Long> billIdSet = new HashSet<>(carrySnInfoList.size());
        Set<Long> entryIdSet = new HashSet<>(carrySnInfoList.size());
        // The map is keyed by source bill id and source entry id. If two pairs share the same
        // source row, the later put overwrites the earlier one, so only the last target receives
        // the copy.
        MultiKeyMap<Long, CarrySnInfo.SnInfo> snKeyMap = new MultiKeyMap<>();

        for (CarrySnInfo carrySnInfo : carrySnInfoList) {
            //源头数据赋值
            CarrySnInfo.SnInfo sourceSnInfo = carrySnInfo.getSourceSnInfo();
            //目标数据赋值
            CarrySnInfo.SnInfo targetSnInfo = carrySnInfo.getTargetSnInfo();

            //收集sn 上级单据
            billIdSet.add(sourceSnInfo.getBillId());
            entryIdSet.add(sourceSnInfo.getEntryId());
            //sn key
            snKeyMap.put(sourceSnInfo.getBillId(), sourceSnInfo.getEntryId(), targetSnInfo);
        }

        //2.过滤sn
        CarrySnInfo.SnInfo snInfo = carrySnInfoList.get(0).getSourceSnInfo();
        // The bill type and entry key come from the first pair only, so all pairs must share one
        // source bill type and entry key. At most 10000 primary keys are fetched by the query
        // below.
        QFilter sourceSnFilter = new QFilter("billtype", "=", snInfo.getEntityKey())
                .and("billid", "in", billIdSet)
                .and("entrykey", "=", snInfo.getEntryKey())
                .and("entryid", "in", entryIdSet);

        //3.查询出来了序列号
        List<Object> snIds = QueryServiceHelper.queryPrimaryKeys("sbs_billsnrelation", sourceSnFilter.toArray(),
                null, 10000);
        //4.赋值序列号到目标单据中
        DynamicObject[] snDynList = BusinessDataServiceHelper.load(snIds.toArray(), EntityMetadataCache.getDataEntityType("sbs_billsnrelation"));

        // When nothing matches, snList stays empty and the save below still runs, with an empty
        // array.
        if (ArrayUtils.isNotEmpty(snDynList)) {
            for (DynamicObject snDyn : snDynList) {
                Long billid = snDyn.getLong("billid");
                Long entryid = snDyn.getLong("entryid");
                // The billid and entryid in filters match their cross product, so a record for
                // bill 1 entry 20 can load even when the pairs were (1,10) and (2,20). Such
                // records find no target here and are skipped.
                CarrySnInfo.SnInfo targetSnInfo = snKeyMap.get(billid, entryid);
                if (null != targetSnInfo) {
                    DynamicObjectCollection collection = snDyn.getDynamicObjectCollection("entryentity");
                    //源头sn
                    DynamicObject newSnRecord = (DynamicObject) OrmUtils.clone(snDyn, false, true);
                    newSnRecord.set("srcbilltype", snDyn.getString("billtype"));
                    newSnRecord.set("srcbillid", billid);
                    newSnRecord.set("srcentrykey", snDyn.getString("entrykey"));
                    newSnRecord.set("srcentryid", entryid);
                    //目标sn
                    newSnRecord.set("billtype", targetSnInfo.getEntityKey());
                    newSnRecord.set("billid", targetSnInfo.getBillId());
                    newSnRecord.set("entrykey", targetSnInfo.getEntryKey());
                    newSnRecord.set("entryid", targetSnInfo.getEntryId());
                    //处理数量
                    newSnRecord.set("qty", CollectionUtils.size(collection));
                    snList.add(newSnRecord);
                }
            }
        }
        //3.执行保存
        try (TXHandle h = TX.requiresNew()) {
            // The save runs in a new transaction independent of the caller's. Any exception,
            // including the one raised for an unsuccessful result, marks that transaction for
            // rollback and is rethrown.
            try {
                OperationResult result = SaveServiceHelper.saveOperate("sbs_billsnrelation", snList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!result.isSuccess()) {
                    // The error text joins the operation's message with all of its error and
                    // validation details.
                    throw new KDBizException(result.getMessage() + result.getAllErrorOrValidateInfo());
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 序列号是否启用相关配置
     *
     * @param entityKey
     * @return
     */
    public static boolean enableSnCfg(String entityKey) {
        // Returns true when at least one sbs_snbillconfig row has srcbillobj equal to entityKey
        // and enable set to true.
        QFilter qFilter = new QFilter("srcbillobj", "=", entityKey);
        qFilter.and("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("sbs_snbillconfig", qFilter.toArray());
    }

}
