package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the host platform's time service: the server's clock, here this machine's. */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
