/*
 * Gathers the helpers that the metadata screens share around linked DCS projects. The
 * linked-project list comes from the app cache or, on demand, from the DCS server, and the lookup
 * methods filter it by id, number, control scope or GitLab membership. getRequestBody fills the
 * common fields every DCS request needs. The remaining methods pull Git working copies, compare
 * item versions with the repository, load the scripts and rules a user changed in a time span, and
 * convert between time text and epoch milliseconds.
 */
package kd.dcs.dcsplat.common.utils;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dom4j.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ISVInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.model.CrDataInfo;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.request.QueryRelateProject;
import kd.dcs.dcsplat.common.request.RequestBody;

/**
 * 元数据操作工具：已关联项目、请求公共信息、Git同步及日期转换
 */
public final class MetaDataOperationUtil {

    private static final Log logger = LogFactory.getLog(MetaDataOperationUtil.class);

    /**
     * The 62 letters and digits that random strings draw from.
     */
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each use builds a new SimpleDateFormat, since one instance must not be shared across
     * threads.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private MetaDataOperationUtil() {
    }

    /**
     * A random alphanumeric text of the given length, used as a page id.
     */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position draws one of the 62 characters evenly; a length of 0 gives an empty
            // text.
            builder.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    /**
     * The projects linked to this data center whose link is approved ("related"). With fromDcs, or
     * when nothing is cached yet, the DCS server is asked for the projects of the local links and
     * its answer is cached as AppCacheUtil.LINK_PROJECT_LIST; otherwise the cached answer is read. Never null:
     * no login, no link or a failed query give an empty list.
     */
    public static List<RelatedProjectInfo> getProjectInfoList(boolean fromDcs) {
        String projects = AppCacheUtil.getValue(AppCacheUtil.LINK_PROJECT_LIST, String.class);
        // An empty cached text is treated like no entry and triggers a server query.
        if (fromDcs || projects == null || projects.isEmpty()) {
            projects = queryRelatedProjects();
        }
        List<RelatedProjectInfo> projectInfoList = SerializationUtils.fromJsonStringToList(projects, RelatedProjectInfo.class);
        // Filtering happens on every read, so the cache keeps the unfiltered server answer.
        projectInfoList.removeIf(project -> !"related".equals(project.getLinkStatus()));
        return projectInfoList;
    }

    private static String queryRelatedProjects() {
        // All link rows are loaded with no filter; only their project ids are used.
        DynamicObject[] links = BusinessDataServiceHelper.load("dcsplat_linkproject", "id,project", new QFilter[0]);
        // Without links or a login, no query is made and nothing is cached.
        if (links.length == 0 || AppCacheUtil.getGitLabLoginInfo() == null) {
            return null;
        }
        QueryRelateProject request = getRequestBody(new QueryRelateProject());
        List<Long> projectIds = new ArrayList<>(links.length);
        for (DynamicObject link : links) {
            projectIds.add(link.getLong("project"));
        }
        request.setProjectIds(projectIds);
        CustomApiResult<String> result = DcsApiRequestUtil.getRelatedProjects(request);
        // Success is judged by errorCode "0", not by the status flag, and a failure leaves the
        // previous cache entry unchanged.
        if (!"0".equals(result.getErrorCode())) {
            logger.error("查询已关联项目信息失败{}", result.getMessage());
            return null;
        }
        // Cached under a key shared by every user, so one user's refresh serves everyone.
        AppCacheUtil.setValue(AppCacheUtil.LINK_PROJECT_LIST, result.getData());
        return result.getData();
    }

    /** The linked projects where the GitLab user is an active member; empty when not logged in. */
    public static List<RelatedProjectInfo> filterPartInProject(boolean fromDcs) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo == null) {
            return new ArrayList<>();
        }
        // Membership is matched by comparing the login name with the member's e-mail, ignoring
        // case.
        return getProjectInfoList(fromDcs).stream().filter(project -> isActiveMember(project, gitLabLoginInfo.getUser()))
            .collect(Collectors.toList());
    }

    private static boolean isActiveMember(RelatedProjectInfo project, String user) {
        // A project without a member list counts as having no active members.
        return project.getMemberInfoList() != null && project.getMemberInfoList().stream()
            .anyMatch(member -> member.getMemberEMail().equalsIgnoreCase(user) && "1".equals(member.getUserCheckStatus()));
    }

    /** The project with this id in the list (the cached linked projects when null), or null. */
    public static RelatedProjectInfo getProjectByProjectId(List<RelatedProjectInfo> projectInfoList, Long projectId) {
        // A null list means the cached linked projects, which may query the server if nothing is
        // cached yet.
        List<RelatedProjectInfo> projects = projectInfoList == null ? getProjectInfoList(false) : projectInfoList;
        return projects.stream().filter(project -> project.getProjectId().equals(projectId)).findFirst().orElse(null);
    }

    /** The project with this number in the list, or null. */
    public static RelatedProjectInfo getProjectByProjectNumber(List<RelatedProjectInfo> projectInfoList, String projectNumber) {
        if (projectNumber == null) {
            return null;
        }
        // If numbers repeat, the first match wins.
        return projectInfoList.stream().filter(project -> projectNumber.equals(project.getProjectNumber())).findFirst().orElse(null);
    }

    /**
     * The first project of the list (the cached linked projects when null) whose control scope
     * covers the cloud and where the GitLab user is an active member, or null.
     */
    public static RelatedProjectInfo getProjectByControlScope(List<RelatedProjectInfo> projectInfoList, String cloudNumber, String appNumber) {
        // The login is read once, before filtering; when nobody is logged in, no project passes
        // and the result is null.
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        List<RelatedProjectInfo> projects = projectInfoList == null ? getProjectInfoList(false) : projectInfoList;
        return projects.stream().filter(project -> coversCloud(project, cloudNumber)
            && gitLabLoginInfo != null && isActiveMember(project, gitLabLoginInfo.getUser())).findFirst().orElse(null);
    }

    /** The first project of the list whose control scope covers the cloud, or null. */
    public static RelatedProjectInfo getProjectByControlScopeUncheckUser(List<RelatedProjectInfo> projectInfoList, String cloudNumber, String appNumber) {
        return projectInfoList.stream().filter(project -> coversCloud(project, cloudNumber)).findFirst().orElse(null);
    }

    /** Every project of the list whose control scope covers the cloud, or null when none does. */
    public static List<RelatedProjectInfo> getProjectByCloudProject(List<RelatedProjectInfo> projectInfoList, String cloudNumber) {
        List<RelatedProjectInfo> projects = projectInfoList.stream().filter(project -> coversCloud(project, cloudNumber))
            .collect(Collectors.toList());
        // Callers must check for null rather than for an empty list.
        return projects.isEmpty() ? null : projects;
    }

    /** A project of scope "all" covers every cloud; one of scope "part" the clouds it is limited to. */
    private static boolean coversCloud(RelatedProjectInfo project, String cloudNumber) {
        // Scopes other than "all" and "part", or no scope at all, cover no cloud.
        if ("all".equals(project.getControlScope())) {
            return true;
        }
        List<Map<String, String>> limitClouds = project.getLimitClouds();
        // Example: scope "part" with limitClouds [{limitCloudNumber: "c1"}] covers cloud "c1" but
        // not "c2".
        return "part".equals(project.getControlScope()) && limitClouds != null
            && limitClouds.stream().anyMatch(cloud -> cloud.get("limitCloudNumber").equals(cloudNumber));
    }

    /** The default branch of the linked project with this id, or null when unknown. */
    public static String getBranchByProjectId(Long projectId) {
        // A null id skips the lookup.
        RelatedProjectInfo project = projectId == null ? null : getProjectByProjectId(null, projectId);
        // An empty branch name is reported as null too.
        return project == null || project.getBranchName() == null || project.getBranchName().isEmpty() ? null : project.getBranchName();
    }

    /** The default branch of the linked project with this number, or null when unknown. */
    public static String getBranchByProjectNumber(String projectNumber) {
        RelatedProjectInfo project = getProjectByProjectNumber(getProjectInfoList(false), projectNumber);
        // The lookup by id that follows reads the cached list a second time.
        return project == null ? null : getBranchByProjectId(project.getProjectId());
    }

    /** The developer (ISV) code configured on this platform, or null. */
    public static String getIsv() {
        // Asks the platform for its developer info on every call; nothing is kept.
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        return isvInfo == null ? null : isvInfo.getId();
    }

    /** Whether Qing extension metadata is kept from pushing: the "checkQingExt" setting is "true". */
    public static boolean isCheckQingExt() {
        return "true".equals(SysParamsUtil.getValue("checkQingExt"));
    }

    /**
     * Fills the request in place with what every DCS request carries: the data center, current
     * user, tenant and domain (see DcsApiHelper.initRequest), the GitLab login (when logged in) and
     * the developer code.
     *
     * @return the same request
     */
    public static <T extends RequestBody> T getRequestBody(T requestBody) {
        DcsApiHelper.initRequest(requestBody);
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        // With no login, the Git fields of the request are left as they are.
        if (gitLabLoginInfo != null) {
            requestBody.setGitAccount(gitLabLoginInfo.getUser());
            requestBody.setGitPassword(gitLabLoginInfo.getPwd());
        }
        // Receives null when the platform has no developer info.
        requestBody.setIsvCode(getIsv());
        return requestBody;
    }

    /**
     * Pulls the branch of the linked project into its local working copy with the GitLab login.
     *
     * @return null when pulled, otherwise the text to show
     */
    public static String pullGit(String branch, String projectNumber) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo == null) {
            return ResManager.loadKDString("请先登录GitLab账号。", "MetaDataOperationUtil_0", "dcs-dcsplat-common");
        }
        // Reads the cached list; a project missing from it gets the unlinked message below.
        RelatedProjectInfo project = getProjectByProjectNumber(getProjectInfoList(false), projectNumber);
        if (project == null) {
            return ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "MetaDataOperationUtil_1", "dcs-dcsplat-common");
        }
        try {
            // The repository address comes from the project, and the GitLab login authenticates
            // the pull.
            MetaOperationUtil.pullGitByProject(projectNumber, branch, project.getWarehouseUrl(), gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd());
            return null;
        } catch (Exception e) {
            logger.error("拉取Git仓库失败", e);
            // The exception's message fills the %s of the localized text.
            return String.format(ResManager.loadKDString("同步git信息失败：%s。", "MetaDataOperationUtil_2", "dcs-dcsplat-common"), e.getMessage());
        }
    }

    /**
     * Compares an item of the data center with the same item in the repository: "0" the same, "1"
     * their ids differ, "2" the repository's version is older, "4" the repository's is newer or
     * the data center does not hold the item.
     */
    public static String checkGitLabInfoStatus(String dbId, String gitId, long dbVersion, long gitVersion) {
        // A missing data-center id means the item exists only in the repository.
        if (dbId == null) {
            return "4";
        }
        if (!dbId.equals(gitId)) {
            return "1";
        }
        if (dbVersion == gitVersion) {
            return "0";
        }
        // Trace: ids "a" and "a" with dbVersion 5 and gitVersion 3 give "2"; with gitVersion 7
        // they give "4".
        return gitVersion < dbVersion ? "2" : "4";
    }

    /** The app numbers the cloud's datamodel.xml lists (Package/apps/app); none when there is no such file. */
    public static List<String> getAppNumberListFromDatamodel(File datamodelXml) {
        List<String> appNumbers = new ArrayList<>();
        // A missing file or a directory gives an empty list rather than an error.
        if (datamodelXml.isFile()) {
            // Each app node's text is taken as an app number, in file order.
            for (Node app : MetaOperationUtil.readXml(datamodelXml).selectNodes("Package/apps/app")) {
                appNumbers.add(app.getText());
            }
        }
        return appNumbers;
    }

    /**
     * The name of the first row but a cloud's whose app is not in the repository ("appingit" "0")
     * while the grid holds no row of that app; null when there is none.
     */
    public static String checkAppinfoInEntry(DynamicObjectCollection entrys) {
        // Example: a form row with appnumber "a1" and appingit "0" is returned unless some row has
        // metatype "app" and number "a1". Each candidate row rescans the whole grid.
        return entrys.stream().filter(row -> !"cloud".equals(row.getString("metatype")) && "0".equals(row.getString("appingit")) && entrys.stream()
                .noneMatch(app -> "app".equals(app.getString("metatype")) && app.getString("number").equals(row.getString("appnumber"))))
            .map(row -> row.getString("name")).findFirst().orElse(null);
    }

    /**
     * The name of the first app row whose cloud is not in the repository ("cloudingit" "0") while
     * the grid holds no row of that cloud; null when there is none.
     */
    public static String checkCloudInfoInEntry(DynamicObjectCollection entrys) {
        // The same check one level up: an app row whose cloudnumber has no cloud row in the grid.
        return entrys.stream().filter(row -> "app".equals(row.getString("metatype")) && "0".equals(row.getString("cloudingit")) && entrys.stream()
                .noneMatch(cloud -> "cloud".equals(cloud.getString("metatype")) && cloud.getString("number").equals(row.getString("cloudnumber"))))
            .map(row -> row.getString("name")).findFirst().orElse(null);
    }

    /** The developer's scripts (KSC) that the user changed in [start, end) ("yyyy-MM-dd HH:mm:ss"). */
    public static DynamicObject[] getKingdeeScript(String modifierId, String start, String end, String isv) {
        // The filters come from MetaPushQueryHelper.changedBy, built on the modifier, modify-time
        // and developer fields.
        return BusinessDataServiceHelper.load("bos_devportal_script", "id,number,name,bizappid,version,modifydate,modifier",
            MetaPushQueryHelper.changedBy("modifier", "modifydate", modifierId, start, end, isv).toArray());
    }

    /** The developer's balance update rules that the user changed in [start, end). */
    public static DynamicObject[] getBurData(String modifierId, String start, String end, String isv) {
        return BusinessDataServiceHelper.load("bal_balanceupdaterule", "id,number,name,bizappid,modifytime,modifier",
            MetaPushQueryHelper.changedBy("modifier", "modifytime", modifierId, start, end, isv).toArray());
    }

    /** The developer's bill conversion rules that the user changed in [start, end). */
    public static CrDataInfo[] getCrData(String modifierId, String start, String end, String isv) {
        // Bill conversion rules are read straight from the metadata database, with the values
        // bound as parameters.
        String sql = "SELECT FId, FNumber, FVersion, FBizAppId, FModifierId FROM T_BOTP_ConvertRule"
            + " WHERE FModifierId = ? AND FModifyTime >= ? AND FModifyTime < ? AND FISV = ?";
        // Timestamp.valueOf needs the "yyyy-MM-dd HH:mm:ss" form and throws
        // IllegalArgumentException otherwise; the end time is excluded.
        return DB.query(DBRoute.meta, sql, new Object[]{modifierId, Timestamp.valueOf(start), Timestamp.valueOf(end), isv}, rs -> {
            List<CrDataInfo> rules = new ArrayList<>();
            while (rs.next()) {
                CrDataInfo rule = new CrDataInfo();
                rule.setId(rs.getString("FId"));
                rule.setNumber(rs.getString("FNumber"));
                rule.setVersion(rs.getLong("FVersion"));
                rule.setBizAppId(rs.getString("FBizAppId"));
                rule.setModifierId(rs.getString("FModifierId"));
                rules.add(rule);
            }
            // No matching rows give an empty array, never null.
            return rules.toArray(new CrDataInfo[0]);
        });
    }

    /** Whether the whole text matches the regex; no regex lets every text pass. */
    public static boolean checkSqlByRegex(String text, String regex) {
        // The regex is compiled on every call, and matches needs the whole text to fit, so a regex
        // that matches only part of the text returns false.
        return regex == null || Pattern.compile(regex).matcher(text).matches();
    }

    /**
     * One day later through DateUtils, keeping the time of day.
     */
    public static Date addDay(Date date) {
        return DateUtils.addDays(date, 1);
    }

    /** The epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" time, milliseconds after a dot ignored. */
    public static long convertToTimestamp(String dateText) throws ParseException {
        // Milliseconds are stripped first because the pattern has none; parsing uses the default
        // time zone.
        return new SimpleDateFormat(DATE_TIME).parse(removeMilliseconds(dateText)).getTime();
    }

    /** The epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" time. */
    public static long getTimeStampByDatetime(String dateTime) throws ParseException {
        return convertToTimestamp(dateTime);
    }

    /** The "yyyy-MM-dd HH:mm:ss" text of epoch milliseconds. */
    public static String getDateTimeByVersion(long version) {
        // Formats in the default time zone.
        return new SimpleDateFormat(DATE_TIME).format(new Date(version));
    }

    /** Now, as a time stamp for file names: "yyyyMMddHHmmss". */
    public static String getTimeStampFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** The time text without its ".SSS" part. */
    public static String removeMilliseconds(String dateText) {
        // Everything from the first dot on is dropped, so "12:30:45.123" becomes "12:30:45"; null
        // passes through unchanged.
        return dateText == null || dateText.indexOf('.') < 0 ? dateText : dateText.substring(0, dateText.indexOf('.'));
    }

    /** The value as a Long: numbers and number texts convert, anything else gives null. */
    public static Long getAsLong(Object value) {
        // Fractions are truncated, so 3.9 becomes 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Whitespace is trimmed, so " 42 " gives 42, while "abc" or "4.2" gives null.
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
