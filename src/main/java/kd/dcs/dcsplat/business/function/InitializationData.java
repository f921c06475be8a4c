/*
 * Runs the checks a form needs before the collaborative development platform can be used, and
 * reports the first one that fails as an InitCheckInfo. The checks run in a fixed order and each
 * returns early. So later checks and their side effects, caching the ISV code and storing the data
 * center's unique id, happen only when the earlier checks pass. Any runtime error is logged and
 * turned into OtherError with its message instead of being thrown.
 */
package kd.dcs.dcsplat.business.function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.dcs.dcsplat.common.model.InitCheckInfo;
import kd.dcs.dcsplat.common.model.InitCheckInfo.InitStatusEnum;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;

/**
 * 协同开发平台初始化：检查运行环境并填充应用缓存（开发商标识等）
 */
public final class InitializationData {

    private static final Log logger = LogFactory.getLog(InitializationData.class);

    private InitializationData() {
    }

    /**
     * Checks, in this order, that the environment is not a production one (unless the page was
     * opened with "plmstart" or "bizext"="true"), that a developer (ISV) code is configured, that
     * the data center's unique id is stored, and that the user has logged in to GitLab. The ISV
     * code is cached as "isvCode" on the way.
     *
     * @return the first check that fails with its text, or Success
     */
    public static InitCheckInfo InitAppCacheData(AbstractFormPlugin plugin) {
        try {
            FormShowParameter parameter = plugin.getView().getFormShowParameter();
            // plmstart only needs to be present, whatever its value, while bizext must be exactly
            // the text "true"; either one lets a production environment through.
            if (EnvTypeHelper.isProductEnv() && parameter.getCustomParam("plmstart") == null
                    && !"true".equals(parameter.getCustomParam("bizext"))) {
                return new InitCheckInfo(InitStatusEnum.ProductEnvError, ResManager.loadKDString(
                        "生产环境禁止编辑元数据等定制开发操作，请使用非生产环境关联协同项目。", "InitializationData_0", "dcs-dcsplat-business"));
            }
            ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
            if (isvInfo == null || isvInfo.getId() == null) {
                return new InitCheckInfo(InitStatusEnum.NoImportIsv, ResManager.loadKDString(
                        "未配置开发商标识，", "InitializationData_1", "dcs-dcsplat-business"));
            }
            // The ISV code is cached before the later checks, so it stays cached even when one of
            // them fails.
            AppCache.get("dcs").put("isvCode", isvInfo.getId());
            Account account = AppCacheUtil.getCurrentCenter();
            // The unique id is stored from the current account only when none is stored yet. A
            // missing account, or false from setDbUniqueId, fails the check.
            if (SysParamsUtil.getDbIdUniqueId() == null && (account == null || !SysParamsUtil.setDbUniqueId(account.getAccountId()))) {
                return new InitCheckInfo(InitStatusEnum.DBInitError, ResManager.loadKDString(
                        "数据中心唯一标识初始化失败，", "InitializationData_2", "dcs-dcsplat-business"));
            }
            if (AppCacheUtil.getGitLabLoginInfo() == null) {
                return new InitCheckInfo(InitStatusEnum.NoLoginError, ResManager.loadKDString(
                        "未登录GitLab账号，", "InitializationData_3", "dcs-dcsplat-business"));
            }
            return new InitCheckInfo(InitStatusEnum.Success, null);
        } catch (RuntimeException e) {
            logger.error("初始化协同开发平台失败", e);
            return new InitCheckInfo(InitStatusEnum.OtherError, e.getMessage());
        }
    }
}
