/*
 * Wraps the calls to the DCS collaborative development server. Each public method builds a
 * request, sends it through DcsApiRequestUtil, checks the answer with getData and parses the data
 * text into the model classes. Most methods go through call, which starts from the common body
 * given by MetaDataOperationUtil.getRequestBody and lays the method's own fields over it. The
 * ladder methods fill a PushLadder in the same way but use their own request methods, and
 * checkGitLabAccount fills its body with initRequest. A failed answer becomes a DcsplatException,
 * except in askFlag and getReportListByProjectId, which log it and return false or null.
 */
package kd.dcs.dcsplat.business.api;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.CheckOutHistory;
import kd.dcs.dcsplat.common.model.testreport.CheckInfo;
import kd.dcs.dcsplat.common.model.testreport.ProjectRequireModel;
import kd.dcs.dcsplat.common.model.testreport.ReportHistory;
import kd.dcs.dcsplat.common.model.testreport.TestReport;
import kd.dcs.dcsplat.common.request.PushLadder;
import kd.dcs.dcsplat.common.request.RequestBody;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.response.BuildPatchVO;
import kd.dcs.dcsplat.common.response.DbRelatedProject;
import kd.dcs.dcsplat.common.response.LadderRelationRecord;
import kd.dcs.dcsplat.common.response.PrivatePushRecord;
import kd.dcs.dcsplat.common.response.PublicPushRecord;
import kd.dcs.dcsplat.common.response.PushLadderResult;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;

/**
 * 协同开发平台接口：填充请求公共信息，校验返回结果并解析数据（项目、构建、补丁、推送、签出及评审报告）
 */
public final class DcsApiHelper {

    /**
     * Receives the failures that askFlag and getReportListByProjectId catch instead of passing on.
     */
    private static final Log logger = LogFactory.getLog(DcsApiHelper.class);

    private DcsApiHelper() {
    }

    /**
     * Fills the common request fields in place: the current data center (when it is found), the
     * current user, tenant and domain, the data center's unique id and the product type.
     */
    public static void initRequest(RequestBody requestBody) {
        RequestContext rc = RequestContext.get();
        Account currentCenter = AppCacheUtil.getCurrentCenter();
        // Without a current data center the three db fields are left as the caller set them, so
        // callers must not assume they are filled.
        if (currentCenter != null) {
            requestBody.setDbNumber(currentCenter.getAccountNumber());
            requestBody.setDbId(currentCenter.getAccountId());
            requestBody.setDbName(currentCenter.getAccountName());
        }
        requestBody.setUserId(rc.getCurrUserId());
        requestBody.setUserName(rc.getUserName());
        requestBody.setTenant(rc.getTenantId());
        requestBody.setDomain(rc.getClientUrl());
        // This is set whether or not a data center was found, and it can be null while no unique
        // id has been stored yet.
        requestBody.setDbUniqueId(SysParamsUtil.getDbIdUniqueId());
        requestBody.setProductType(AppCacheUtil.getProductType());
    }

    /**
     * Checks a GitLab account and password on the DCS server.
     *
     * @throws DcsplatException with the server's code and message when it refuses them
     */
    public static void checkGitLabAccount(String gitAccount, String gitPassword) throws DcsplatException {
        RequestBody requestBody = new RequestBody();
        requestBody.setGitAccount(gitAccount);
        requestBody.setGitPassword(gitPassword);
        initRequest(requestBody);
        // The answer's data is not used; the call only throws through getData when the server
        // refuses the account.
        getData(DcsApiRequestUtil.checkGitLabAccount(requestBody));
    }

    /** The projects linked to this data center, for choosing one. */
    public static List<DbRelatedProject> getDbRelatedProjects() throws DcsplatException {
        // An empty object means only the common request fields are sent.
        return parseList(call("getDbRelatedProjects", new JSONObject()), DbRelatedProject.class);
    }

    /**
     * The builds of the project created in [start, end) (a null bound leaves that side open),
     * with buildResult "1" the successful ones only, newest first.
     */
    public static List<BuildPatchVO> getPatchList(Long projectId, Date start, Date end, String buildResult) throws DcsplatException {
        // range sends both bounds as epoch milliseconds, so a null Date gives a null value rather
        // than a number.
        JSONObject fields = range(projectId, start, end);
        fields.put("buildResult", buildResult);
        return parseList(call("getPatchList", fields), BuildPatchVO.class);
    }

    /** Whether this public-cloud project is also bound to a private cloud; false when it cannot be told. */
    public static boolean getPrivateLink(String projectId) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text, and askFlag does
        // not catch that, because it only catches DcsplatException.
        return askFlag("getPrivateLink", Long.valueOf(projectId));
    }

    /** Whether an approved review report is needed before a build of the project is pushed; false when it cannot be told. */
    public static boolean testReportSwitch(Long projectId) {
        return askFlag("testReportSwitch", projectId);
    }

    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case, so null,
     * "false" or any other data all read as false. A failed call is also logged and read as false,
     * so a caller cannot tell a refusal from a real no.
     */
    private static boolean askFlag(String api, Long projectId) {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        try {
            return Boolean.parseBoolean(call(api, fields));
        } catch (DcsplatException e) {
            logger.error("请求协同开发平台失败：" + api, e);
            return false;
        }
    }

    /** The tenant environments linked to the project. */
    public static List<LadderRelationRecord> queryLadderRelation(Long projectId) throws DcsplatException {
        // The project id is set on the body that getRequestBody returns, after that step, so the
        // step cannot overwrite it.
        PushLadder pushLadder = MetaDataOperationUtil.getRequestBody(new PushLadder());
        pushLadder.setProjectId(projectId);
        return parseList(getData(DcsApiRequestUtil.queryLadderRelation(pushLadder)), LadderRelationRecord.class);
    }

    /** Pushes the build of the project to the tenant environment with this domain. */
    public static PushLadderResult pushLadder(Long projectId, Long buildId, String domain) throws DcsplatException {
        PushLadder pushLadder = MetaDataOperationUtil.getRequestBody(new PushLadder());
        pushLadder.setProjectId(projectId);
        pushLadder.setBuildId(buildId);
        pushLadder.setPushDomain(domain);
        // The data text is parsed as one object, not as a list.
        return JSON.parseObject(getData(DcsApiRequestUtil.pushLadder(pushLadder)), PushLadderResult.class);
    }

    /** Pushes the build of the project to its private cloud. */
    public static PushLadderResult pushPrivateCloud(Long projectId, Long buildId) throws DcsplatException {
        PushLadder pushLadder = MetaDataOperationUtil.getRequestBody(new PushLadder());
        pushLadder.setProjectId(projectId);
        pushLadder.setBuildId(buildId);
        return JSON.parseObject(getData(DcsApiRequestUtil.pushPrivateCloud(pushLadder)), PushLadderResult.class);
    }

    /** The download address of the build's package; empty when it has none. */
    public static String getPatchUrl(Long projectId, Long buildId) throws DcsplatException {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        fields.put("buildId", buildId);
        // The data is JSON text, so parsing it as a String removes the quotes of a JSON string;
        // for example, the data "\"abc\"" gives abc.
        return JSON.parseObject(call("getPatchUrl", fields), String.class);
    }

    /** The review report of the build, or null when none was written yet. */
    public static TestReport getTestReport(Long projectId, Long buildResultId) throws DcsplatException {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        fields.put("buildResultId", buildResultId);
        return JSON.parseObject(call("getTestReport", fields), TestReport.class);
    }

    /**
     * The requirement list of the project's last report before this one (any, when reportId is
     * null); null when there is no earlier report.
     */
    public static List<CheckInfo> getLastRequireList(Long projectId, Long reportId) throws DcsplatException {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        fields.put("reportId", reportId);
        String data = call("getLastRequireList", fields);
        // Both a null reference and the JSON literal text "null" give null before any parsing is
        // tried. Any other text, such as "[]", is handed to parseList.
        return data == null || "null".equals(data) ? null : parseList(data, CheckInfo.class);
    }

    /** The project's earlier reports other than the build's own, newest first; null when they cannot be read. */
    public static List<ReportHistory> getReportListByProjectId(Long projectId, String buildResultId) {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        // The build result id goes out as the String it is given, whereas getTestReport sends the
        // same key as a Long.
        fields.put("buildResultId", buildResultId);
        try {
            // Unlike most methods here, a failure is logged and returns null, so callers must
            // check for null and cannot catch an exception.
            return parseList(call("getReportListByProjectId", fields), ReportHistory.class);
        } catch (DcsplatException e) {
            logger.error("查询评审报告历史失败", e);
            return null;
        }
    }

    /** The requirements of the PCS projects in these statuses, created between the two "yyyy-MM-dd HH:mm:ss" times. */
    public static List<ProjectRequireModel> getProjectRequireList(List<Long> pcsProjectIds, List<String> statuses, String startTime, String endTime)
            throws DcsplatException {
        JSONObject fields = new JSONObject();
        fields.put("pcsProjectIds", pcsProjectIds);
        fields.put("statuses", statuses);
        // These times go out as text, whereas the other queries send epoch milliseconds built by
        // range.
        fields.put("startTime", startTime);
        fields.put("endTime", endTime);
        return parseList(call("getProjectRequireList", fields), ProjectRequireModel.class);
    }

    /** The check-outs and check-ins of the project's metadata. */
    public static List<CheckOutHistory> getCheckHistoryByProjectId(Long projectId) throws DcsplatException {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        return parseList(call("getCheckHistoryByProjectId", fields), CheckOutHistory.class);
    }

    /** The log of the project's last build, as JSON object text. */
    public static String getLastBuildLog(Long projectId) throws DcsplatException {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        // The data text is returned as it arrives and is not parsed.
        return call("getLastBuildLog", fields);
    }

    /** The pushes of the project's builds to its private cloud in [start, end), pushResult "" for all. */
    public static List<PrivatePushRecord> getPrivateRecord(Long projectId, Date start, Date end, String pushResult) throws DcsplatException {
        JSONObject fields = range(projectId, start, end);
        // The filter goes to the server as given; only the empty text is documented here as
        // meaning all pushes.
        fields.put("pushResult", pushResult);
        return parseList(call("getPrivateRecord", fields), PrivatePushRecord.class);
    }

    /** The pushes of the project's builds to tenant environments in [start, end), pushResult "" for all. */
    public static List<PublicPushRecord> getPublicRecord(Long projectId, Date start, Date end, String pushResult) throws DcsplatException {
        JSONObject fields = range(projectId, start, end);
        fields.put("pushResult", pushResult);
        return parseList(call("getPublicRecord", fields), PublicPushRecord.class);
    }

    /**
     * Dates become epoch milliseconds; for example, a Date 1000 ms after the epoch is sent as
     * 1000. A null bound is put as a null value, not left out.
     */
    private static JSONObject range(Long projectId, Date start, Date end) {
        JSONObject fields = new JSONObject();
        fields.put("projectId", projectId);
        fields.put("startTime", start == null ? null : start.getTime());
        fields.put("endTime", end == null ? null : end.getTime());
        return fields;
    }

    /** Posts the common request fields with these to the API and gives the answer's data. */
    private static String call(String api, JSONObject fields) throws DcsplatException {
        // JSON.toJSON turns the common request bean into a JSONObject of its properties, which is
        // why the cast holds. putAll then lays the method's fields over it, so when a key is in
        // both, the method's value wins.
        JSONObject request = (JSONObject) JSON.toJSON(MetaDataOperationUtil.getRequestBody(new RequestBody()));
        request.putAll(fields);
        return getData(DcsApiRequestUtil.post(api, request));
    }

    private static <T> List<T> parseList(String data, Class<T> type) {
        // Turns JSON array text into a list of the given type through the platform's
        // SerializationUtils.
        return SerializationUtils.fromJsonStringToList(data, type);
    }

    /** The data of a successful result; a failed one throws with the server's code and message. */
    private static String getData(CustomApiResult<String> result) throws DcsplatException {
        // When isStatus is false the server's code and message go into the exception unchanged. On
        // success the data is returned even when it is null.
        if (!result.isStatus()) {
            throw new DcsplatException(result.getErrorCode(), result.getMessage());
        }
        return result.getData();
    }
}
