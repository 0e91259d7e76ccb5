// Stands in for the Kingdee Cosmic platform: the KDTX side of the current request (the global transaction id).
package kd.bos.context;

import kd.bos.kdtx.sdk.session.DtxSession;

/**
 * What KDTX knows of the current request. {@link #getXid()} is the id of the global transaction the thread works in:
 * while a service's Try / confirm / cancel / execute runs, the xid of the session that called it; otherwise the xid of
 * the session begun in the current transaction (EC first, then TCC); null when there is none.
 */
public class KdtxRequestContext {

    private static final KdtxRequestContext INSTANCE = new KdtxRequestContext();

    private KdtxRequestContext() {
    }

    public static KdtxRequestContext get() {
        return INSTANCE;
    }

    public String getXid() {
        return DtxSession.currentXid();
    }
}
