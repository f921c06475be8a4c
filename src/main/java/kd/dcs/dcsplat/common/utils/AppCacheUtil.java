/*
 * Wraps the platform app cache named "dcs" for this plugin. GitLab logins are kept per user under
 * a key built from the current user id, while shared entries such as the linked-project list and
 * product type are read and written by a plain key. Every call fetches the cache anew and reads
 * the user from the current RequestContext, so the login methods act on whoever is making the
 * request.
 */
package kd.dcs.dcsplat.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;

/**
 * 协同开发平台的应用缓存（"dcs"）：GitLab登录信息按用户保存，已关联项目列表及平台设置
 */
public final class AppCacheUtil {

    /**
     * Suffixed with the user id, so each user's login sits under its own key.
     */
    private static final String GITLAB_LOGIN_INFO = "gitlab_login_info_";

    /** The raw JSON array of the linked projects, as the DCS server last answered it. */
    static final String LINK_PROJECT_LIST = "link_project_list";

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

    /** A value of the cache, or null. */
    public static <T> T getValue(String key, Class<T> type) {
        return getCache().get(key, type);
    }

    /**
     * Keys without a user part, such as LINK_PROJECT_LIST, are shared by every user of the cache.
     */
    public static void setValue(String key, Object value) {
        getCache().put(key, value);
    }

    /** The data center of the current request. */
    public static Account getCurrentCenter() {
        RequestContext rc = RequestContext.get();
        return AccountUtils.getCorrectAccount(rc.getAccountId(), rc.getTenantCode());
    }

    /** Forgets the current user's GitLab login. */
    public static void logoutAccount() {
        getCache().remove(getLoginKey());
    }

    /** Removes the project from the cached list of linked projects. */
    public static void deleteLinkProjectList(Long projectId) {
        String projects = getValue(LINK_PROJECT_LIST, String.class);
        // Nothing cached means there is nothing to remove, and the cache is left unwritten.
        if (projects == null || projects.isEmpty()) {
            return;
        }
        JSONArray list = JSON.parseArray(projects);
        // Rows whose projectId is missing read as null and are kept.
        list.removeIf(project -> projectId.equals(((JSONObject) project).getLong("projectId")));
        // Writes the whole shortened array back, replacing the shared entry.
        setValue(LINK_PROJECT_LIST, list.toJSONString());
    }
}
