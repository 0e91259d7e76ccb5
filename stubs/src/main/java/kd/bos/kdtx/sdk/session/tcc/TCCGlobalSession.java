// Stands in for the Kingdee Cosmic platform: begins a TCC global session and calls Try on TCC services in it.
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.ext.provider.KdtxServiceRegistry;
import kd.bos.kdtx.sdk.session.DtxSession;
import kd.bos.kdtx.sdk.ext.provider.TCCService;

/**
 * The TCC session of the current transaction (see DtxSession and TCCSession).
 */
public class TCCGlobalSession {

    private TCCGlobalSession() {
    }

    /**
     * Begins the TCC session of the current transaction, or joins the one already begun in it (COMBINATION: the
     * branches of several begin / Try pairs are combined in one session).
     */
    public static void begin(String scenesCode, DBRoute dbRoute, GlobalSessionType type) {
        DtxSession.begin(DtxSession.TCC, TCCSession.class, () -> new TCCSession(scenesCode, dbRoute, type));
    }

    /**
     * Finds the TCC service cloud / app / serviceName, runs its Try with the param and holds it for confirm / cancel
     * (at once confirmed when the session was begun outside of a transaction).
     *
     * @throws TCCTryException when the service is not registered or its Try failed (it is then not held)
     * @throws IllegalStateException when no session was begun
     */
    public static void Try(String cloudId, String appId, String serviceName, Param param, String branchScenesCode) throws TCCTryException {
        TCCSession session = currentOrFail();
        String service = cloudId + "/" + appId + "/" + serviceName;
        TCCService tccService;
        try {
            tccService = KdtxServiceRegistry.lookup(cloudId, appId, serviceName, TCCService.class);
        } catch (IllegalStateException e) {
            throw new TCCTryException("TCC service " + service + " not found: " + e.getMessage(), e);
        }
        try {
            session.tryAndRegister(service, tccService, param, branchScenesCode);
        } catch (TCCTryException e) {
            throw e;
        } catch (Exception e) {
            throw new TCCTryException("Try of TCC service " + service + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Whether a failure of the session's confirm / cancel stays away from the caller (see DtxSession).
     */
    public static void setAsync(boolean async) {
        currentOrFail().setAsync(async);
    }

    private static TCCSession currentOrFail() {
        TCCSession session = DtxSession.current(DtxSession.TCC, TCCSession.class);
        if (session == null) {
            throw new IllegalStateException("no TCC global session: call TCCGlobalSession.begin first");
        }
        return session;
    }
}
