// Stands in for the Kingdee Cosmic platform: what the TCC and EC global sessions share (xid, branches, transaction end).
package kd.bos.kdtx.sdk.session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A global session of the stand-in, one process, no server (not platform API; ECSession and TCCSession extend it).
 * <p>
 * {@code begin} inside a transaction binds the session to that transaction: the branches registered in it are held
 * and completed when the transaction ends ({@link TX#afterOuterClose}), in registration order when it committed, in
 * reverse order when it was marked for rollback (see the subclasses for what completing means). A second {@code begin}
 * of the same kind in the same transaction joins the session already begun (one xid, the branches combined).
 * <p>
 * {@code begin} outside of a transaction makes a session that is not held: each branch is completed as committed at
 * once when it is registered, failures thrown to the caller. It stays the thread's session of its kind outside of a
 * transaction until the next {@code begin} there.
 * <p>
 * Completion runs on the ending thread right after the transaction's outer handle closed. A failing branch is logged
 * and the others still run; then, when the session is not async, the first failure is thrown from the handle's close
 * (an async session's failures are only logged, as a queued platform job would not reach the caller).
 * While a service runs, {@link #currentXid()} is the session's xid.
 */
public abstract class DtxSession {

    private static final Log log = LogFactory.getLog(DtxSession.class);

    /** kind of the EC sessions */
    public static final String EC = "EC";
    /** kind of the TCC sessions */
    public static final String TCC = "TCC";

    private static final String RESOURCE_PREFIX = "kdtx.session.";

    /** xids of the sessions whose services run now on the thread, innermost first */
    private static final ThreadLocal<Deque<String>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    /** sessions begun outside of a transaction, by kind */
    private static final ThreadLocal<Map<String, DtxSession>> DETACHED = ThreadLocal.withInitial(HashMap::new);

    private final String kind;
    private final String xid = UUID.randomUUID().toString().replace("-", "");
    private final String scenesCode;
    private final DBRoute dbRoute;
    private final boolean held;
    private boolean async;
    private final List<Branch> branches = new ArrayList<>();

    protected DtxSession(String kind, String scenesCode, DBRoute dbRoute) {
        this.kind = kind;
        this.scenesCode = scenesCode;
        this.dbRoute = dbRoute;
        this.held = TX.inTX();
    }

    /**
     * The session of the kind the thread works in now: the one bound to the current transaction, or outside of a
     * transaction the one begun there; null when there is none.
     */
    public static <S extends DtxSession> S current(String kind, Class<S> type) {
        Object found = TX.inTX() ? TX.getResource(RESOURCE_PREFIX + kind) : DETACHED.get().get(kind);
        return type.cast(found);
    }

    /**
     * Joins the current session of the kind or begins one with the factory.
     */
    public static <S extends DtxSession> S begin(String kind, Class<S> type, Supplier<S> factory) {
        S joined = current(kind, type);
        if (joined != null && ((DtxSession) joined).held) {
            log.info("KDTX {} session {} joined", kind, ((DtxSession) joined).xid);
            return joined;
        }
        S made = factory.get();
        DtxSession session = made;
        if (session.held) {
            TX.bindResource(RESOURCE_PREFIX + kind, session);
            TX.afterOuterClose(session::end);
        } else {
            DETACHED.get().put(kind, session);
        }
        log.info("KDTX {} session {} begun ({})", kind, session.xid,
                session.held ? "held until the transaction ends" : "no transaction: branches run at once");
        return made;
    }

    /**
     * The xid the thread works under: the session whose service runs now, else the EC session, else the TCC session of
     * the current transaction (outside of one: begun outside of one); null when there is none.
     */
    public static String currentXid() {
        String running = RUNNING.get().peek();
        if (running != null) {
            return running;
        }
        for (String kind : new String[]{EC, TCC}) {
            DtxSession session = current(kind, DtxSession.class);
            if (session != null) {
                return session.xid;
            }
        }
        return null;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Runs a service call of this session with its xid as the thread's current one.
     */
    protected <T> T runAs(Callable<T> call) throws Exception {
        Deque<String> running = RUNNING.get();
        running.push(xid);
        try {
            return call.call();
        } finally {
            running.pop();
        }
    }

    /**
     * Holds the branch until the transaction ends, or completes it at once when the session is not held.
     */
    protected void addBranch(Branch branch) {
        if (held) {
            branches.add(branch);
            return;
        }
        try {
            branch.complete(true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(branch, e);
        }
    }

    private void end(boolean committed) {
        log.info("KDTX {} session {} ends: transaction {}, {} branch(es)", kind, xid, committed ? "committed" : "rolled back", branches.size());
        List<Branch> order = new ArrayList<>(branches);
        if (!committed) {
            Collections.reverse(order);
        }
        RuntimeException first = null;
        for (Branch branch : order) {
            try {
                branch.complete(committed);
            } catch (Exception e) {
                log.error("KDTX {} session {} ({}): {} failed", kind, xid, describe(), branch, e);
                RuntimeException failure = e instanceof RuntimeException ? (RuntimeException) e : failure(branch, e);
                if (first == null) {
                    first = failure;
                } else {
                    first.addSuppressed(failure);
                }
            }
        }
        branches.clear();
        if (first != null && !async) {
            throw first;
        }
    }

    private KDBizException failure(Branch branch, Exception e) {
        return new KDBizException(e, new ErrorCode("kdtx.branch.failed", branch + ": " + e.getMessage()));
    }

    /**
     * The session for messages: scene, route and what the subclass adds.
     */
    protected String describe() {
        return "scene " + scenesCode + ", route " + (dbRoute == null ? null : dbRoute.getRouteKey());
    }

    /**
     * One service call registered in the session, completed when the session ends.
     */
    protected abstract static class Branch {

        private final String description;

        protected Branch(String description) {
            this.description = description;
        }

        /**
         * @param committed whether the transaction of the session committed
         */
        protected abstract void complete(boolean committed) throws Exception;

        @Override
        public String toString() {
            return description;
        }
    }
}
