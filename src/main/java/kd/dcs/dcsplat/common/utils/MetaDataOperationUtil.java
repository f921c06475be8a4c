package kd.dcs.dcsplat.common.utils;

import java.security.SecureRandom;

/**
 * 元数据操作工具
 */
public final class MetaDataOperationUtil {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private MetaDataOperationUtil() {
    }

    /**
     * A random alphanumeric text of the given length, used as a page id.
     */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }
}
