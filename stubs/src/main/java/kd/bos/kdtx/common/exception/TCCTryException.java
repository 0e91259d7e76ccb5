// Stands in for the Kingdee Cosmic platform: a TCC service's Try failed (or the service was not found).
package kd.bos.kdtx.common.exception;

public class TCCTryException extends Exception {

    private static final long serialVersionUID = 1L;

    public TCCTryException(String message, Throwable cause) {
        super(message, cause);
    }
}
