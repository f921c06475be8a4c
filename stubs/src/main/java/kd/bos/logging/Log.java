package kd.bos.logging;

/** Stand-in for the host platform's logger. */
public interface Log {

    void info(String format, Object... args);

    void error(String message);

    void warn(String format, Object... args);

    boolean isInfoEnabled();

    void error(String message, Throwable t);
}
