// Stands in for the Kingdee Cosmic platform: a logger ({} placeholders filled in order, a trailing Throwable printed).
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
