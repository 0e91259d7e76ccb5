// Stands in for the Kingdee Cosmic platform: how an idempotent service answers a call whose key is already running.
package kd.bos.kdtx.common.idemponent.properties;

/**
 * What a call gets while the first call with the same idempotent key is still running (a repeat after the first call
 * finished gets the first call's response in both cases, see BaseECService).
 */
public enum ConcurrentPolicyEnum {
    /** returns at once with no response (null), without running the service */
    QUICK_RETURN,
    /** waits for the running call and returns its response (runs the service itself when that call failed) */
    COPY_EXECUTE_RESULT
}
