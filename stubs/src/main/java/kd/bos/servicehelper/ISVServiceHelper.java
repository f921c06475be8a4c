package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

/**
 * Stand-in for the host platform's developer (ISV) service. The identifier comes from the seed's
 * "isv" and can be set while the platform runs, as an administrator does on bos_isv_register.
 */
public class ISVServiceHelper {

    private static ISVInfo isvInfo;

    public static ISVInfo getISVInfo() {
        return isvInfo;
    }

    /** Stand-in only: configures the developer identifier (null: none). */
    public static void setISVInfo(ISVInfo info) {
        isvInfo = info;
    }
}
