// Stands in for the Kingdee Cosmic platform: one BOTP link, from a row (id) to its source row (sId).
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }

    @Override
    public String toString() {
        return id + "<-" + sId;
    }
}
