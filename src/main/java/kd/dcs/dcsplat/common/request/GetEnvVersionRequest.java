/*
 * Adds nothing to RequestBody; its two constructors either leave all fields unset or copy the
 * common ones.
 */
package kd.dcs.dcsplat.common.request;

/**
 * 查询环境版本请求：仅携带公共请求信息
 */
public class GetEnvVersionRequest extends RequestBody {

    public GetEnvVersionRequest() {
    }

    /**
     * 复制公共请求信息，src为空时不复制
     */
    public GetEnvVersionRequest(RequestBody src) {
        super(src);
    }
}
