// Stands in for the Kingdee Cosmic platform: the context of the current request (user, trace id, language), one per thread.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * The request context of the current thread, made on first use: user 1, language zh_CN and a trace id of its own.
 * {@link #setUserId(String)} makes another user the current one.
 */
public class RequestContext {

    /** the user of a context nobody set a user on */
    private static final String DEFAULT_USER_ID = "1";

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId = DEFAULT_USER_ID;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");
    private final Lang lang = Lang.zh_CN;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * The current user's id; 0 when the user id was set empty.
     */
    public long getCurrUserId() {
        return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    /**
     * Makes the user the current one of this context.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }
}
