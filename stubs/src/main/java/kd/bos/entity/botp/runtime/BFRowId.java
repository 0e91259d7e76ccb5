// Stands in for the Kingdee Cosmic platform: a row of a BOTP link (table id, bill id, entry row id; bill id again for a header).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return tableId + "/" + billId + "/" + entryId;
    }
}
