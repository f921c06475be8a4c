package kd.bos.logging;

/** Stand-in for the host platform's log factory: writes to standard error, "{}" taking each argument. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                System.err.println("INFO  " + name + " " + format(format, args));
            }

            @Override
            public void warn(String format, Object... args) {
                System.err.println("WARN  " + name + " " + format(format, args));
            }

            @Override
            public boolean isInfoEnabled() {
                // isInfoEnabled always answers true in this stub, whereas the platform's log
                // answers by the level its logging configuration sets.
                return true;
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + " " + message + ": " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + name + " " + t);
            }

            @Override
            public void error(String format, Object... args) {
                System.err.println("ERROR " + name + " " + format(format, args));
            }
        };
    }

    private static String format(String format, Object... args) {
        String text = String.valueOf(format);
        for (Object arg : args) {
            text = text.contains("{}") ? text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)))
                : text + " " + arg;
        }
        return text;
    }
}
