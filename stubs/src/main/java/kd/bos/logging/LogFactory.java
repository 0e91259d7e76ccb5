// Stands in for the Kingdee Cosmic platform: loggers writing warn and error to stderr (info/debug with -Dkd.log.level).
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalTime;

/**
 * Loggers of the stand-in. They print to stderr from the level named by the system property {@code kd.log.level}
 * (debug, info, warn, error; default warn), so info and debug stay quiet unless asked for.
 */
public class LogFactory {

    private static final int DEBUG = 0;
    private static final int INFO = 1;
    private static final int WARN = 2;
    private static final int ERROR = 3;
    private static final String[] LEVEL_NAMES = {"DEBUG", "INFO", "WARN", "ERROR"};

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static int threshold() {
        String level = System.getProperty("kd.log.level", "warn").trim().toUpperCase();
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (LEVEL_NAMES[i].equals(level)) {
                return i;
            }
        }
        return WARN;
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isDebugEnabled() {
            return threshold() <= DEBUG;
        }

        @Override
        public void debug(String message, Object... args) {
            write(DEBUG, message, args);
        }

        @Override
        public void info(String message, Object... args) {
            write(INFO, message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            write(WARN, message, args);
        }

        @Override
        public void error(String message, Object... args) {
            write(ERROR, message, args);
        }

        private void write(int level, String message, Object[] args) {
            if (level < threshold()) {
                return;
            }
            Object[] values = args == null ? new Object[0] : args;
            StringBuilder text = new StringBuilder();
            int used = 0;
            int from = 0;
            String pattern = String.valueOf(message);
            int at;
            while ((at = pattern.indexOf("{}", from)) >= 0 && used < values.length) {
                text.append(pattern, from, at).append(values[used++]);
                from = at + 2;
            }
            text.append(pattern.substring(from));
            Throwable thrown = used < values.length && values[values.length - 1] instanceof Throwable
                    ? (Throwable) values[values.length - 1] : null;
            PrintStream err = System.err;
            synchronized (err) {
                err.println(LocalTime.now() + " " + LEVEL_NAMES[level] + " [" + Thread.currentThread().getName() + "] "
                        + name + " - " + text);
                if (thrown != null) {
                    thrown.printStackTrace(err);
                }
            }
        }
    }
}
