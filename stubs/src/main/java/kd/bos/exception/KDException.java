// Stands in for the Kingdee Cosmic platform: the platform's runtime exception carrying an ErrorCode.
package kd.bos.exception;

/**
 * An exception with an {@link ErrorCode}; its message is the error code's message.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode) {
        super(errorCode == null ? null : errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode == null ? null : errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        String code = errorCode == null ? null : errorCode.getCode();
        String text = getClass().getName();
        if (code != null && !code.isEmpty()) {
            text += " [" + code + "]";
        }
        return getMessage() == null ? text : text + ": " + getMessage();
    }
}
