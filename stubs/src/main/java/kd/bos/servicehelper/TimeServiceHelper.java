package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host platform's time service: the server's clock, here this machine's, or the
 * time the seed's "now" fixes ("yyyy-MM-dd HH:mm:ss").
 */
public class TimeServiceHelper {

    private static Date fixed;

    /** Stand-in only: fixes the clock at the time given (null: this machine's clock). */
    public static void load(String now) {
        try {
            fixed = now == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(now);
        } catch (ParseException e) {
            throw new IllegalArgumentException("now: " + now, e);
        }
    }

    public static Date now() {
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }
}
