// Stands in for the Kingdee Cosmic platform: the contract of a TCC service that TCCGlobalSession calls.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * A TCC service, found by cloud / app / service name (see KdtxServiceRegistry). {@code TCCGlobalSession.Try} calls
 * {@link #Try} at once; when the transaction the session was begun in ends, the session calls {@link #confirm} if it
 * committed or {@link #cancel} if it was marked for rollback, each with the param given to Try and Try's response as
 * {@code preReturn}.
 */
public interface TCCService {

    DtxResponse Try(Object param, Object lastReturn) throws Exception;

    DtxResponse confirm(Object param, Object preReturn) throws Exception;

    DtxResponse cancel(Object param, Object preReturn) throws Exception;
}
