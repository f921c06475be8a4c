package kd.dcs.dcsplat.common.utils;

import kd.bos.form.IFormView;

/**
 * 元数据操作工具
 */
public final class MetaOperationUtil {

    private MetaOperationUtil() {
    }

    /**
     * The value of a parameter the view was opened with, or null when it has none.
     */
    public static String getExpParamValue(IFormView view, String name) {
        Object value = view.getFormShowParameter().getCustomParam(name);
        return value == null ? null : value.toString();
    }
}
