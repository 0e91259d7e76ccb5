// Stands in for the Kingdee Cosmic platform: the base of an EC (eventual consistency) service, idempotent when asked.
package kd.bos.kdtx.sdk.ext.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * An EC service: {@code ECGlobalSession} calls {@link #execute} when the transaction it was registered in commits;
 * code may also call {@link #execute} itself.
 * <p>
 * When the service is an {@link IdempotentService} with a key, {@link #doExecute} runs once per key (and route):
 * its response is kept (in memory, for the alived time) and a later call with the key gets that response without
 * running again. A failed run keeps nothing, so the next call runs again. A call made while the first one with the
 * key is still running is answered by the key's {@link ConcurrentPolicyEnum}: QUICK_RETURN returns null at once,
 * COPY_EXECUTE_RESULT waits for the running call and returns its response (the same thread calling itself with the
 * key cannot wait and gets a KDBizException).
 */
public abstract class BaseECService {

    private static final Log log = LogFactory.getLog(BaseECService.class);

    /** kept responses by route + key; also the monitor that running calls wait on */
    private static final Map<String, Execution> EXECUTIONS = new HashMap<>();

    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        IdempotentProperties properties = this instanceof IdempotentService
                ? ((IdempotentService) this).getIdempotentProperties(param, lastReturn) : null;
        if (properties == null || properties.getIdempotentKey() == null || properties.getIdempotentKey().trim().isEmpty()) {
            return doExecute(param, lastReturn);
        }
        String key = (properties.getDbRoute() == null ? "" : properties.getDbRoute().getRouteKey()) + "#"
                + properties.getIdempotentKey();
        Execution mine;
        synchronized (EXECUTIONS) {
            while (true) {
                Execution existing = EXECUTIONS.get(key);
                if (existing != null && existing.done && existing.expiresAt <= System.currentTimeMillis()) {
                    EXECUTIONS.remove(key);
                    existing = null;
                }
                if (existing == null) {
                    mine = new Execution(Thread.currentThread());
                    EXECUTIONS.put(key, mine);
                    break;
                }
                if (existing.done) {
                    log.info("{} repeated with idempotent key {}: the kept response is returned", getClass().getName(), key);
                    return existing.response;
                }
                if (properties.getConcurrentPolicy() != ConcurrentPolicyEnum.COPY_EXECUTE_RESULT) {
                    log.warn("{} called while the call with idempotent key {} is running: quick return", getClass().getName(), key);
                    return null;
                }
                if (existing.runner == Thread.currentThread()) {
                    throw new KDBizException(getClass().getName() + " called itself with the running idempotent key " + key);
                }
                EXECUTIONS.wait();
            }
        }
        boolean success = false;
        try {
            DtxResponse response = doExecute(param, lastReturn);
            synchronized (EXECUTIONS) {
                mine.done = true;
                mine.response = response;
                mine.expiresAt = properties.getAlivedTime() > 0
                        ? System.currentTimeMillis() + properties.getAlivedTime() : Long.MAX_VALUE;
                EXECUTIONS.notifyAll();
            }
            success = true;
            return response;
        } finally {
            if (!success) {
                synchronized (EXECUTIONS) {
                    EXECUTIONS.remove(key, mine);
                    EXECUTIONS.notifyAll();
                }
            }
        }
    }

    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;

    /**
     * One call with an idempotent key: running, or done with its response.
     */
    private static final class Execution {
        final Thread runner;
        boolean done;
        DtxResponse response;
        long expiresAt;

        Execution(Thread runner) {
            this.runner = runner;
        }
    }
}
