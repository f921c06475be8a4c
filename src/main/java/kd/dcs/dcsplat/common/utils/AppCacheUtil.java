package kd.dcs.dcsplat.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;

/**
 * 协同开发平台的应用缓存（"dcs"）：GitLab登录信息按用户保存
 */
public final class AppCacheUtil {

    private static final String GITLAB_LOGIN_INFO = "gitlab_login_info_";

    private AppCacheUtil() {
    }

    private static IAppCache getCache() {
        return AppCache.get("dcs");
    }

    private static String getLoginKey() {
        return GITLAB_LOGIN_INFO + RequestContext.get().getCurrUserId();
    }

    /** The current user's GitLab login, or null when not logged in. */
    public static GitLabLoginInfo getGitLabLoginInfo() {
        return getCache().get(getLoginKey(), GitLabLoginInfo.class);
    }

    public static void setGitLabLoginInfo(GitLabLoginInfo gitLabLoginInfo) {
        getCache().put(getLoginKey(), gitLabLoginInfo);
    }

    public static String getProductType() {
        return getCache().get("productType", String.class);
    }
}
