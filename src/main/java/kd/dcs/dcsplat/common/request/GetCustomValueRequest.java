/*
 * Request that carries only the key of a platform custom parameter beside the common fields.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 查询平台自定义参数请求：参数标识
 */
public class GetCustomValueRequest extends RequestBody {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
