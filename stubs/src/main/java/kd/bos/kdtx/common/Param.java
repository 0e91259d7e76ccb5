// Stands in for the Kingdee Cosmic platform: the parameter handed to a KDTX service.
package kd.bos.kdtx.common;

import java.io.Serializable;

/**
 * A KDTX service's parameter; it is kept with the global session until the service runs.
 */
public interface Param extends Serializable {
}
