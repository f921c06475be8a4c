package kd.dcs.dcsplat.common.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.common.request.RequestBody;

/**
 * 协同开发平台接口请求：请求对象以JSON提交，返回状态、错误码、提示信息及数据
 */
public final class DcsApiRequestUtil {

    private static final Log logger = LogFactory.getLog(DcsApiRequestUtil.class);

    /** The system parameter that holds the DCS server's base address. */
    private static final String DCS_API_URL = "dcsApiUrl";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private DcsApiRequestUtil() {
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
    private static CustomApiResult<String> post(String api, Object request) {
        CustomApiResult<String> result = new CustomApiResult<>();
        try {
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(SysParamsUtil.getValue(DCS_API_URL) + "/" + api))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(request), StandardCharsets.UTF_8))
                .build();
            String body = CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
            JSONObject answer = JSON.parseObject(body);
            result.setStatus(answer.getBooleanValue("status"));
            result.setErrorCode(answer.getString("errorCode"));
            result.setMessage(answer.getString("message"));
            result.setData(answer.getString("data"));
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("请求协同开发平台失败：" + api, e);
            result.setStatus(false);
            result.setErrorCode("-1");
            result.setMessage(ResManager.loadKDString("连接协同开发平台失败，请稍后重试。", "DcsApiRequestUtil_0", "dcs-dcsplat-common"));
        }
        return result;
    }
}
