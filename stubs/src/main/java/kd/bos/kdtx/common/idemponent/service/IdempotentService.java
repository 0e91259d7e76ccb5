// Stands in for the Kingdee Cosmic platform: a KDTX service that runs once per idempotent key.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * Implemented by a KDTX service (BaseECService subclass) that must run once per idempotent key; a null result or a
 * blank key means the call is not idempotent.
 */
public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object lastReturn);
}
