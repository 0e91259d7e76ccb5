/*
 * Pairs a source position with a target position, each held in the nested SnInfo as an entity key,
 * a bill id, an entry key and an entry id. Both classes are Serializable and their setters return
 * the same instance, so a value can be built by chained calls such as new
 * SnInfo().setEntityKey(k).setBillId(1L).
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.io.Serializable;

public class CarrySnInfo implements Serializable {

    private SnInfo sourceSnInfo;
    private SnInfo targetSnInfo;

    /**
     * Stores both references as given, with no null check and no copy, so either side may be null
     * and later changes to a passed SnInfo show through this pair.
     */
    public CarrySnInfo(SnInfo sourceSnInfo, SnInfo targetSnInfo) {
        this.sourceSnInfo = sourceSnInfo;
        this.targetSnInfo = targetSnInfo;
    }


    public SnInfo getSourceSnInfo() {
        return sourceSnInfo;
    }

    public CarrySnInfo setSourceSnInfo(SnInfo sourceSnInfo) {
        this.sourceSnInfo = sourceSnInfo;
        return this;
    }

    public SnInfo getTargetSnInfo() {
        return targetSnInfo;
    }

    public CarrySnInfo setTargetSnInfo(SnInfo targetSnInfo) {
        this.targetSnInfo = targetSnInfo;
        return this;
    }


    /**
     * Every field is a String or wrapper type and stays null until its setter is called, so
     * readers must allow for any of the four being unset.
     */
    public static class SnInfo implements Serializable {
        private String entityKey;
        private Long billId;
        private String entryKey;
        private Long entryId;

        public String getEntityKey() {
            return entityKey;
        }

        public SnInfo setEntityKey(String entityKey) {
            this.entityKey = entityKey;
            return this;
        }

        public Long getBillId() {
            return billId;
        }

        public SnInfo setBillId(Long billId) {
            this.billId = billId;
            return this;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public SnInfo setEntryKey(String entryKey) {
            this.entryKey = entryKey;
            return this;
        }

        public Long getEntryId() {
            return entryId;
        }

        public SnInfo setEntryId(Long entryId) {
            this.entryId = entryId;
            return this;
        }
    }


}
