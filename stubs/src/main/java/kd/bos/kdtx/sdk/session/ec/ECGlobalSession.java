// Stands in for the Kingdee Cosmic platform: begins an EC global session and registers EC services in it.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.kdtx.sdk.ext.provider.KdtxServiceRegistry;
import kd.bos.kdtx.sdk.session.DtxSession;

/**
 * The EC session of the current transaction (see DtxSession and ECSession). Business type and info set before
 * {@link #begin} go to the session begun next; set while a session is open they go to it.
 */
public class ECGlobalSession {

    private static final ThreadLocal<String> PENDING_TYPE = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> PENDING_INFO = new ThreadLocal<>();

    private ECGlobalSession() {
    }

    public static void setBusinessType(String businessType) {
        ECSession session = DtxSession.current(DtxSession.EC, ECSession.class);
        if (session != null) {
            session.setBusinessType(businessType);
        } else {
            PENDING_TYPE.set(businessType);
        }
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        ECSession session = DtxSession.current(DtxSession.EC, ECSession.class);
        if (session != null) {
            session.setBusinessInfo(businessInfo);
        } else {
            PENDING_INFO.set(businessInfo);
        }
    }

    /**
     * Begins the EC session of the current transaction, or joins the one already begun in it.
     */
    public static void begin(String scenesCode, DBRoute dbRoute) {
        ECSession session = DtxSession.begin(DtxSession.EC, ECSession.class, () -> new ECSession(scenesCode, dbRoute));
        if (PENDING_TYPE.get() != null) {
            session.setBusinessType(PENDING_TYPE.get());
            PENDING_TYPE.remove();
        }
        if (PENDING_INFO.get() != null) {
            session.setBusinessInfo(PENDING_INFO.get());
            PENDING_INFO.remove();
        }
    }

    /**
     * Registers the EC service cloud / app / serviceName with its param in the current session.
     *
     * @throws IllegalStateException when no session was begun, or no such EC service is registered
     */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
        ECSession session = currentOrFail();
        BaseECService service = KdtxServiceRegistry.lookup(cloudId, appId, serviceName, BaseECService.class);
        session.register(cloudId + "/" + appId + "/" + serviceName, service, param, branchScenesCode, bizId);
    }

    /**
     * Whether a failure of the session's services stays away from the caller (see DtxSession).
     */
    public static void setAsync(boolean async) {
        currentOrFail().setAsync(async);
    }

    private static ECSession currentOrFail() {
        ECSession session = DtxSession.current(DtxSession.EC, ECSession.class);
        if (session == null) {
            throw new IllegalStateException("no EC global session: call ECGlobalSession.begin first");
        }
        return session;
    }
}
