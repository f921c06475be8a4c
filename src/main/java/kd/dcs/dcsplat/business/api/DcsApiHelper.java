package kd.dcs.dcsplat.business.api;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.request.RequestBody;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;

/**
 * 协同开发平台接口：填充请求公共信息，校验返回结果并解析数据
 */
public final class DcsApiHelper {

    private DcsApiHelper() {
    }

    /**
     * Fills the common request fields in place: the current data center (when it is found), the
     * current user, tenant and domain, the data center's unique id and the product type.
     */
    public static void initRequest(RequestBody requestBody) {
        RequestContext rc = RequestContext.get();
        Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(), rc.getTenantCode());
        if (currentCenter != null) {
            requestBody.setDbNumber(currentCenter.getAccountNumber());
            requestBody.setDbId(currentCenter.getAccountId());
            requestBody.setDbName(currentCenter.getAccountName());
        }
        requestBody.setUserId(rc.getCurrUserId());
        requestBody.setUserName(rc.getUserName());
        requestBody.setTenant(rc.getTenantId());
        requestBody.setDomain(rc.getClientUrl());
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
        getData(DcsApiRequestUtil.checkGitLabAccount(requestBody));
    }

    /** The data of a successful result; a failed one throws with the server's code and message. */
    private static String getData(CustomApiResult<String> result) throws DcsplatException {
        if (!result.isStatus()) {
            throw new DcsplatException(result.getErrorCode(), result.getMessage());
        }
        return result.getData();
    }
}
