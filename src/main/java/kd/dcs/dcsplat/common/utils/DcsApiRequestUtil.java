/*
 * Sends requests to the DCS server as JSON POSTs and maps each answer into a CustomApiResult.
 * Every endpoint method passes its own name as the API path to post. That method reads the base
 * address from a system parameter, serializes the request with fastjson and copies status,
 * errorCode, message and data from the reply. A request goes out exactly as given, so its common
 * fields must be filled beforehand, as the two typed queries here do with
 * MetaDataOperationUtil.getRequestBody. Failures never throw: they come back as a result with
 * status false.
 */
package kd.dcs.dcsplat.common.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.common.model.testreport.TestReportRequest;
import kd.dcs.dcsplat.common.request.AcknowledgeApiRequest;
import kd.dcs.dcsplat.common.request.BuildVersionRequest;
import kd.dcs.dcsplat.common.request.CheckOutRequest;
import kd.dcs.dcsplat.common.request.GetCustomValueRequest;
import kd.dcs.dcsplat.common.request.ModifyProjectBranchRequst;
import kd.dcs.dcsplat.common.request.PartBuildParam;
import kd.dcs.dcsplat.common.request.PartBuildVersionParam;
import kd.dcs.dcsplat.common.request.PushLadder;
import kd.dcs.dcsplat.common.request.PushMetaDataRequest;
import kd.dcs.dcsplat.common.request.QueryRelateProject;
import kd.dcs.dcsplat.common.request.RelateProject;
import kd.dcs.dcsplat.common.request.RequestBody;
import kd.dcs.dcsplat.common.request.SendLogRequest;
import kd.dcs.dcsplat.common.request.TestReportStatusRequest;
import kd.dcs.dcsplat.common.response.CheckOutObject;

/**
 * 协同开发平台接口请求：请求对象以JSON提交，返回状态、错误码、提示信息及数据
 */
public final class DcsApiRequestUtil {

    private static final Log logger = LogFactory.getLog(DcsApiRequestUtil.class);

    /** The system parameter that holds the DCS server's base address. */
    private static final String DCS_API_URL = "dcsApiUrl";

    /**
     * One client is built once and shared by all calls; an HttpClient may be used from many
     * threads.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private DcsApiRequestUtil() {
    }

    /**
     * 查询已关联项目
     */
    public static CustomApiResult<String> getRelatedProjects(QueryRelateProject request) {
        // As with every wrapper below, the answer's data stays raw JSON text for the caller to
        // parse.
        return post("getRelatedProjects", request);
    }

    /**
     * 查询可关联项目
     */
    public static CustomApiResult<String> queryProject(QueryRelateProject request) {
        return post("queryProject", request);
    }

    /**
     * 申请关联项目
     */
    public static CustomApiResult<String> relateProject(RelateProject request) {
        return post("relateProject", request);
    }

    /**
     * 解除关联项目
     */
    public static CustomApiResult<String> cancelRelate(RelateProject request) {
        return post("cancelRelate", request);
    }

    /**
     * 切换项目默认分支
     */
    public static CustomApiResult<String> modifyBranch(ModifyProjectBranchRequst request) {
        return post("modifyBranch", request);
    }

    /**
     * 开始构建
     */
    public static CustomApiResult<String> startBuild(BuildVersionRequest request) {
        return post("startBuild", request);
    }

    /**
     * 推送补丁到天梯环境
     */
    public static CustomApiResult<String> pushLadder(PushLadder request) {
        // Takes the same request type as pushPrivateCloud and queryLadderRelation; only the API
        // path differs.
        return post("pushLadder", request);
    }

    /**
     * 推送补丁到私有云
     */
    public static CustomApiResult<String> pushPrivateCloud(PushLadder request) {
        return post("pushPrivateCloud", request);
    }

    /**
     * 查询项目关联的租户环境
     */
    public static CustomApiResult<String> queryLadderRelation(PushLadder request) {
        return post("queryLadderRelation", request);
    }

    /**
     * 查询项目的补丁
     */
    public static CustomApiResult<String> queryPatch(RelateProject request) {
        return post("queryPatch", request);
    }

    /**
     * 按Git文件部分构建
     */
    public static CustomApiResult<String> partBuild(PartBuildParam request) {
        return post("partBuild", request);
    }

    /**
     * 按元数据部分构建
     */
    public static CustomApiResult<String> partBuildVersion(PartBuildVersionParam request) {
        return post("partBuildVersion", request);
    }

    /**
     * 上报推送到Git的元数据
     */
    public static CustomApiResult<String> pushToGit(PushMetaDataRequest request) {
        return post("pushToGit", request);
    }

    /**
     * 查询平台设置
     */
    public static CustomApiResult<String> getCustomValue(GetCustomValueRequest request) {
        return post("getCustomValue", request);
    }

    /**
     * 强制签入
     */
    public static CustomApiResult<String> checkInForce(CheckOutRequest request) {
        return post("checkInForce", request);
    }

    /**
     * 修改评审报告状态
     */
    public static CustomApiResult<String> changeTestReportStatus(TestReportStatusRequest request) {
        return post("changeTestReportStatus", request);
    }

    /**
     * 保存评审报告
     */
    public static CustomApiResult<String> saveReportById(TestReportRequest request) {
        return post("saveReportById", request);
    }

    /**
     * 查询评审系统提示
     */
    public static CustomApiResult<String> getSystemConfig(RelateProject request) {
        return post("getSystemConfig", request);
    }

    /**
     * 查询异常复检记录
     */
    public static CustomApiResult<String> getExceptionInfo(RelateProject request) {
        return post("getExceptionInfo", request);
    }

    /**
     * 确认异常复检记录
     */
    public static CustomApiResult<String> acknowledge(AcknowledgeApiRequest request) {
        return post("acknowledge", request);
    }

    /**
     * 查询全部复检记录
     */
    public static CustomApiResult<String> getAllReviewList(RelateProject request) {
        return post("getAllReviewList", request);
    }

    /**
     * 记录操作日志
     */
    public static CustomApiResult<String> sendLog(SendLogRequest request) {
        return post("sendLog", request);
    }

    /**
     * The items checked out on the server in these projects; a failed query gives an empty list.
     */
    public static List<CheckOutObject> getCheckOutListByProjectId(List<Long> projectIds) {
        // Adds the data center, user, GitLab login and developer code before the project ids are
        // set.
        QueryRelateProject request = MetaDataOperationUtil.getRequestBody(new QueryRelateProject());
        request.setProjectIds(projectIds);
        CustomApiResult<String> result = post("getCheckOutListByProjectId", request);
        // Only the status flag is checked here, unlike the errorCode test in
        // MetaDataOperationUtil.
        if (!result.isStatus()) {
            logger.error("查询签出列表失败{}", result.getMessage());
            // A new mutable list, so callers can add to it.
            return new ArrayList<>();
        }
        // Parses the data text as a JSON array of CheckOutObject.
        return SerializationUtils.fromJsonStringToList(result.getData(), CheckOutObject.class);
    }

    /**
     * The product versions a build of the project may target; null when the query fails.
     */
    public static List<String> getVersionList(Long projectId) {
        RelateProject request = MetaDataOperationUtil.getRequestBody(new RelateProject());
        request.setProjectId(projectId);
        CustomApiResult<String> result = post("getVersionList", request);
        // Failure gives null here rather than an empty list, so callers must check for null.
        if (!result.isStatus()) {
            logger.error("查询产品版本失败{}", result.getMessage());
            return null;
        }
        return SerializationUtils.fromJsonStringToList(result.getData(), String.class);
    }

    /**
     * 校验GitLab账号
     */
    public static CustomApiResult<String> checkGitLabAccount(RequestBody requestBody) {
        return post("checkGitLabAccount", requestBody);
    }

    /**
     * Posts the request to the API. A server that cannot be reached or answers no result gives
     * a failed result with error code "-1".
     */
    public static CustomApiResult<String> post(String api, Object request) {
        CustomApiResult<String> result = new CustomApiResult<>();
        try {
            // The base is read on every call, so a changed parameter applies at once. The path is
            // base + "/" + api, so a base ending in "/" yields a double slash.
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(SysParamsUtil.getValue(DCS_API_URL) + "/" + api))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(request), StandardCharsets.UTF_8))
                .build();
            // The HTTP status code is not looked at; any reply body is parsed the same way.
            String body = CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
            // A body that is not a JSON object makes parsing or the reads below throw, which ends
            // in the catch with error code "-1".
            JSONObject answer = JSON.parseObject(body);
            // A missing status reads as false, so such a reply counts as failed.
            result.setStatus(answer.getBooleanValue("status"));
            result.setErrorCode(answer.getString("errorCode"));
            result.setMessage(answer.getString("message"));
            // Data is kept as text, whatever JSON it holds, for the caller to deserialize.
            result.setData(answer.getString("data"));
        } catch (Exception e) {
            // Restores the interrupt flag that was cleared when send threw, so outer code still
            // sees the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("请求协同开发平台失败：" + api, e);
            result.setStatus(false);
            // Sets these local failures apart from the error codes the server sends.
            result.setErrorCode("-1");
            // A localized text from the resource bundle, meant to be shown to the user.
            result.setMessage(ResManager.loadKDString("连接协同开发平台失败，请稍后重试。", "DcsApiRequestUtil_0", "dcs-dcsplat-common"));
        }
        return result;
    }
}
