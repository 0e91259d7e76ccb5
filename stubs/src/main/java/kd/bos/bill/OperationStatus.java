// Stands in for the Kingdee Cosmic platform: the status a bill form is open in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
