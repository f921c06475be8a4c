/*
 * Logs a user into GitLab for this plugin. The account is first checked on the server, then
 * optionally stored in the dcsplat_gitlabaccount entity with an encrypted password. Only after
 * that is it cached as the current user's login, which later requests read back.
 */
package kd.dcs.dcsplat.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;

/**
 * GitLab登录
 */
public final class DcsModelUtil {

    private static final Log logger = LogFactory.getLog(DcsModelUtil.class);

    private static final String DCSPLAT_GITLABACCOUNT = "dcsplat_gitlabaccount";

    private DcsModelUtil() {
    }

    /**
     * Checks the GitLab account on the DCS server. On success the login is cached for the
     * current user and, with isSaveAccount, the account is kept with its password encrypted.
     *
     * @return null on success, otherwise the text to show
     */
    public static String login(String gitUser, String gitPwd, boolean isSaveAccount) {
        try {
            // A rejected account surfaces as a DcsplatException, whose message is returned as the
            // text to show.
            DcsApiHelper.checkGitLabAccount(gitUser, gitPwd);
            // Saving comes after the check, so an account the server rejects is never stored.
            if (isSaveAccount) {
                saveAccount(gitUser, gitPwd);
            }
        } catch (DcsplatException e) {
            return e.getMessage();
        } catch (Exception e) {
            logger.error("保存GitLab账号失败", e);
            return ResManager.loadKDString("保存GitLab账号失败，请联系管理员。", "DcsModelUtil_0", "dcs-dcsplat-common");
        }
        // Reached only when both the check and the save passed; any failure above returns before
        // the cache is touched.
        GitLabLoginInfo gitLabLoginInfo = new GitLabLoginInfo();
        gitLabLoginInfo.setUser(gitUser);
        // The password is cached as typed, because getRequestBody sends it with every request.
        gitLabLoginInfo.setPwd(gitPwd);
        AppCacheUtil.setGitLabLoginInfo(gitLabLoginInfo);
        return null;
    }

    /**
     * Keeps the current user's GitLab account, one row a user, the password AES-encrypted with
     * the "secret_key" system parameter.
     */
    private static void saveAccount(String gitUser, String gitPwd) throws Exception {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] accounts = BusinessDataServiceHelper.load(DCSPLAT_GITLABACCOUNT, "id,creator,gituser,gitpwd",
            new QFilter[] {new QFilter("creator", "=", userId)});
        // Reuses the user's first row, so saving again updates that row rather than adding one.
        DynamicObject account = accounts.length > 0 ? accounts[0] : BusinessDataServiceHelper.newDynamicObject(DCSPLAT_GITLABACCOUNT);
        account.set("creator", userId);
        account.set("gituser", gitUser);
        account.set("gitpwd", AesUtil.encrypt(gitPwd, SysParamsUtil.getValue("secret_key")));
        SaveServiceHelper.save(new DynamicObject[] {account});
    }
}
