// Stands in for the Kingdee Cosmic platform: the report of a source bill that a BOTP push could not convert.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    @Override
    public String toString() {
        return "源单[" + (billNo == null ? String.valueOf(billId) : billNo) + "]:" + failMessage;
    }
}
