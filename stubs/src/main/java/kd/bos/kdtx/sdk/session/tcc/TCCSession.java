// Stands in for the Kingdee Cosmic platform: a TCC global session.
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.ext.provider.TCCService;
import kd.bos.kdtx.sdk.session.DtxSession;

/**
 * A TCC session (see DtxSession for when it ends): a service's Try runs when it is registered; its confirm runs when
 * the transaction commits, its cancel when it rolls back, each with the param and Try's response.
 */
public class TCCSession extends DtxSession {

    private final GlobalSessionType type;

    TCCSession(String scenesCode, DBRoute dbRoute, GlobalSessionType type) {
        super(TCC, scenesCode, dbRoute);
        this.type = type;
    }

    /**
     * Runs the service's Try now and holds the branch for confirm / cancel.
     */
    void tryAndRegister(String service, TCCService tccService, Param param, String branchScenesCode) throws Exception {
        DtxResponse tryReturn = runAs(() -> tccService.Try(param, null));
        addBranch(new Branch("TCC " + service + " (branch scene " + branchScenesCode + ")") {
            @Override
            protected void complete(boolean committed) throws Exception {
                if (committed) {
                    runAs(() -> tccService.confirm(param, tryReturn));
                } else {
                    runAs(() -> tccService.cancel(param, tryReturn));
                }
            }
        });
    }

    @Override
    protected String describe() {
        return super.describe() + ", type " + type;
    }
}
