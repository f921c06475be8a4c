/*
 * Request that logs one operation, giving the method name and its request parameters as a single
 * String beside the common fields.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 操作日志请求：操作方法及请求参数
 */
public class SendLogRequest extends RequestBody {

    private String method;

    /**
     * The parameters arrive already turned into one String; no format is enforced here.
     */
    private String requestParam;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public void setRequestParam(String requestParam) {
        this.requestParam = requestParam;
    }
}
