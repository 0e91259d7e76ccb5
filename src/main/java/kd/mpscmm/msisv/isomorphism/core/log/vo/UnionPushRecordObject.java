/*
 * Serializable record that links the three bills of one union push, the source, the relation bill
 * and the target, together with the union push config ID. Each side is a UnionPushEntity holding
 * the entity type, bill ID, entry ID and bill number. A record is either built empty and filled
 * with chaining setters, or read from a query row whose columns carry the prefixes src, rel and
 * tgt. Only the columns the row contains are read, so a query that selects fewer columns gives a
 * partly filled record rather than an error from a missing column. The nested type can also be
 * built straight from an IntegrationObject.
 */
package kd.mpscmm.msisv.isomorphism.core.log.vo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 关联下推记录：来源对象、关联对象、目标对象
 */
public class UnionPushRecordObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 联合下推配置ID
     */
    private Long unionPushId;

    /**
     * 来源对象
     */
    private UnionPushEntity srcObj;

    /**
     * 关联对象
     */
    private UnionPushEntity relObj;

    /**
     * 目标对象
     */
    private UnionPushEntity tgtObj;

    /**
     * Builds an empty record; every field is null until a setter runs, and unionPushId stays null
     * because it has no setter.
     */
    public UnionPushRecordObject() {
    }

    /**
     * 由关联下推记录（msisv_unionpush_record）查询行构建，只读取查询行包含的列
     *
     * @param row 查询行
     */
    public UnionPushRecordObject(DynamicObject row) {
        // Checked first so that a query that did not select unionpush leaves unionPushId null.
        if (row.containsProperty("unionpush")) {
            this.unionPushId = row.getLong("unionpush");
        }
        // Each side is null when the row lacks its entity column, e.g. a row with srcentity and
        // tgtentity but no relentity gives a null relObj.
        this.srcObj = UnionPushEntity.of(row, "src");
        this.relObj = UnionPushEntity.of(row, "rel");
        this.tgtObj = UnionPushEntity.of(row, "tgt");
    }

    public Long getUnionPushId() {
        return unionPushId;
    }

    public UnionPushEntity getSrcObj() {
        return srcObj;
    }

    public UnionPushRecordObject setSrcObj(UnionPushEntity srcObj) {
        this.srcObj = srcObj;
        return this;
    }

    public UnionPushEntity getRelObj() {
        return relObj;
    }

    public UnionPushRecordObject setRelObj(UnionPushEntity relObj) {
        this.relObj = relObj;
        return this;
    }

    public UnionPushEntity getTgtObj() {
        return tgtObj;
    }

    public UnionPushRecordObject setTgtObj(UnionPushEntity tgtObj) {
        this.tgtObj = tgtObj;
        return this;
    }

    /**
     * 下推记录中的单据对象
     */
    public static class UnionPushEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 单据实体
         */
        private String entityType;

        /**
         * 单据ID
         */
        private Long billId;

        /**
         * 分录ID（单据头层级时为单据ID）
         */
        private Long entryId;

        /**
         * 单据编号
         */
        private String billNo;

        /**
         * Empty constructor for filling by chained setters; the query-row path also starts from
         * it.
         */
        public UnionPushEntity() {
        }

        /**
         * Entity type comes from getBillNumber, and both primary key values are cast to Long, so a
         * key of another type throws ClassCastException.
         */
        public UnionPushEntity(IntegrationObject integrationObject) {
            this.entityType = integrationObject.getBillNumber();
            this.billId = (Long) integrationObject.getBillPkValue();
            this.entryId = (Long) integrationObject.getEntryPkValue();
            this.billNo = integrationObject.getBillNo();
        }

        /**
         * 按列前缀（src、rel、tgt）读取查询行，行中没有该对象的列时返回null
         */
        private static UnionPushEntity of(DynamicObject row, String prefix) {
            // Column names are the prefix plus a fixed suffix, e.g. prefix tgt reads tgtentity,
            // tgtbillid, tgtentryid and tgtbillno.
            String entityField = prefix + "entity";
            // Only the entity column decides whether this side exists; the other three columns are
            // optional and their fields stay null when absent.
            if (!row.containsProperty(entityField)) {
                return null;
            }
            UnionPushEntity unionPushEntity = new UnionPushEntity();
            unionPushEntity.setEntityType(row.getString(entityField));
            if (row.containsProperty(prefix + "billid")) {
                unionPushEntity.setBillId(row.getLong(prefix + "billid"));
            }
            if (row.containsProperty(prefix + "entryid")) {
                unionPushEntity.setEntryId(row.getLong(prefix + "entryid"));
            }
            if (row.containsProperty(prefix + "billno")) {
                unionPushEntity.setBillNo(row.getString(prefix + "billno"));
            }
            return unionPushEntity;
        }

        public String getEntityType() {
            return entityType;
        }

        public UnionPushEntity setEntityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        public Long getBillId() {
            return billId;
        }

        public UnionPushEntity setBillId(Long billId) {
            this.billId = billId;
            return this;
        }

        public Long getEntryId() {
            return entryId;
        }

        public UnionPushEntity setEntryId(Long entryId) {
            this.entryId = entryId;
            return this;
        }

        public String getBillNo() {
            return billNo;
        }

        public UnionPushEntity setBillNo(String billNo) {
            this.billNo = billNo;
            return this;
        }
    }
}
