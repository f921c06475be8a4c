/*
 * Reads and writes this platform's settings through SystemParamServiceHelper: the data center's
 * unique id, which is set to its account id, and the environment type, which is the platform's
 * product type. Reads go through getValue and give null for a setting that was never stored.
 */
package kd.dcs.dcsplat.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 协同开发平台的系统参数：数据中心唯一标识及其他平台设置
 */
public final class SysParamsUtil {

    private static final Log logger = LogFactory.getLog(SysParamsUtil.class);

    /** The system parameter that holds the data center's unique id. */
    private static final String DB_UNIQUE_ID = "dbUniqueId";

    /** The system parameter that holds the environment type, e.g. "galaxy_cg". */
    private static final String ENV_TYPE = "envType";

    private SysParamsUtil() {
    }

    /**
     * Stores the current data center's account id as its unique id.
     *
     * @return false when the parameter could not be stored
     */
    public static boolean setDbUniqueId(String accountId) {
        // Only runtime failures of the store are caught; they are logged and turned into false, so
        // callers must check the result.
        try {
            SystemParamServiceHelper.setParameter(DB_UNIQUE_ID, accountId);
            return true;
        } catch (RuntimeException e) {
            logger.error("保存数据中心唯一标识失败", e);
            return false;
        }
    }

    public static String getDbIdUniqueId() {
        // Returns what setDbUniqueId stored, read like any other setting.
        return getValue(DB_UNIQUE_ID);
    }

    /** The stored environment type, or null before {@link #initEnvType()} ran. */
    public static String getEnvType() {
        return getValue(ENV_TYPE);
    }

    /**
     * Detects the environment type, which is the product type of this platform, stores it and
     * returns it.
     */
    public static String initEnvType() {
        // Each call detects the type again and overwrites the stored value.
        String envType = AppCacheUtil.getProductType();
        SystemParamServiceHelper.setParameter(ENV_TYPE, envType);
        return envType;
    }

    /** A named platform setting, or null when it is not set. */
    public static String getValue(String key) {
        return SystemParamServiceHelper.getParameter(key);
    }
}
