// Stands in for the Kingdee Cosmic platform: the response of a KDTX service.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * A KDTX service's response; it is kept as the idempotent result and may travel serialized.
 */
public interface DtxResponse extends Serializable {
}
