/*
 * Switches the current request context to a given user, e.g. to restore the user who triggered a
 * listener when the work runs asynchronously.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 请求上下文工具类
 */
public class ContextHolderUtils {

    private static final Log log = LogFactory.getLog(ContextHolderUtils.class);

    /**
     * 设置当前用户（异步执行时还原触发监听的用户）
     *
     * @param userId 用户ID
     */
    public static void initUserId(Long userId) {
        // A null or zero id means no user was recorded, and the context is left as it is.
        if (null == userId || 0L == userId) {
            return;
        }
        RequestContext requestContext = RequestContext.get();
        // When the id is already the current user, both the switch and the log line are skipped.
        if (userId.equals(requestContext.getCurrUserId())) {
            return;
        }
        log.info("切换当前用户:{}", userId);
        requestContext.setUserId(String.valueOf(userId));
    }
}
