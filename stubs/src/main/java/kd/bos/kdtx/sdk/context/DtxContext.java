// Stands in for the Kingdee Cosmic platform: the KDTX session the current transaction works in.
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.DtxSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxContext {

    private DtxContext() {
    }

    /**
     * The EC session begun in the current transaction (outside of one: begun outside of one), null when there is none.
     */
    public static ECSession getDtxSession() {
        return DtxSession.current(DtxSession.EC, ECSession.class);
    }
}
