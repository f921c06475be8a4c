package kd.bos.logging;

/** Stand-in for the host platform's logger; "{}" in a message takes the next argument, a last Throwable is printed. */
public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String message);

    boolean isInfoEnabled();

    void error(String message, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);
}
