// Stands in for the Kingdee Cosmic platform: the kind of a TCC global session.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    /** several begin / Try pairs in one transaction are combined in one session */
    COMBINATION
}
