/*
 * Supplies the localized check content and failure description of a review report's preset package
 * check items, keyed by check item id. Both lookups know the ids 1, 3 and 4, and give an empty
 * string for id 2 and for any other id.
 */
package kd.dcs.dcsplat.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评审报告工具：预置安装包检查项（检查项id 1、3、4）的检查内容及事件描述
 */
public final class TestReportUtil {

    private TestReportUtil() {
    }

    /** The check content of a preset check item; empty for any other id. */
    public static String getCheckcontentByCheckId(int checkId) {
        // Texts come from ResManager under keys TestReportUtil_0 to TestReportUtil_2 of
        // dcs-dcsplat-common; a new preset item needs a case here and in getEventdescByCheckId.
        switch (checkId) {
            case 1:
                return ResManager.loadKDString("制品包在测试环境安装成功，安装过程无报错。", "TestReportUtil_0", "dcs-dcsplat-common");
            case 3:
                return ResManager.loadKDString("制品包中的升级脚本在测试环境执行成功，可重复执行。", "TestReportUtil_1", "dcs-dcsplat-common");
            case 4:
                return ResManager.loadKDString("需求清单中的需求已在测试环境验证通过。", "TestReportUtil_2", "dcs-dcsplat-common");
            default:
                return "";
        }
    }

    /** What failing a preset check item means for the release; empty for any other id. */
    public static String getEventdescByCheckId(int checkId) {
        switch (checkId) {
            case 1:
                return ResManager.loadKDString("安装失败的制品包推送到租户环境后将导致部署失败。", "TestReportUtil_3", "dcs-dcsplat-common");
            case 3:
                return ResManager.loadKDString("升级脚本执行失败将导致租户环境数据不完整。", "TestReportUtil_4", "dcs-dcsplat-common");
            case 4:
                return ResManager.loadKDString("未经验证的需求发布后可能影响租户业务。", "TestReportUtil_5", "dcs-dcsplat-common");
            default:
                return "";
        }
    }
}
