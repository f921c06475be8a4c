/*
 * When a new bill is created, checks that the projects linked in dcsplat_linkproject belong to the
 * current environment's developer (ISV), then stores the current data center's account id as a
 * system parameter. checkEnv runs only when an ISV id is present. It collects the linked project
 * ids, packs them with data center, GitLab login, user, tenant and domain details into a
 * QueryRelateProject, and asks the platform for the related projects. The first project whose
 * isvCodeBack differs from the ISV id raises an error and, unless the user is already on it, opens
 * the project management form in a new main tab. A non-"0" error code, an empty JSON array or a
 * thrown exception each end in an error notification; a null or empty data string ends silently.
 */
package kd.dcs.dcsplat.formplugin.project;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.request.QueryRelateProject;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;
import kd.dcs.dcsplat.formplugin.home.AppHomePlugin;

public class IsvCheckPlugin extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(AppHomePlugin.class);

    public static final String ISV_CODE_CONFIRM_CLOSE_CALLBACK = "isv_code_confirm_close_callback";

    public static final String CAN_NOT_USE_DCS_CLOSE_CALLBACK = "can_not_use_dcs_close_callback";

    public static final String KEY_CALLBACK_ISV = "key_callback_isv_import";

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if (isvInfo == null || isvInfo.getId() == null) {
            logger.info("获取到开发商为空");
        } else {
            logger.info("获取到开发商为：{}", isvInfo.getId());
            this.checkEnv(isvInfo);
        }

        // 数据中心唯一标识
        final RequestContext rc = RequestContext.get();
        // Without a request context, nothing is saved and no message is shown.
        if (rc != null) {
            final String tenantCode = rc.getTenantCode();
            // The account is resolved from the context's account id and tenant code; a null result
            // skips the save without a message.
            final Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(), tenantCode);
            if (currentCenter != null) {
                // 保存数据中心唯一标识
                final boolean saved = SysParamsUtil.setDbUniqueId(currentCenter.getAccountId());
                // A failed save only notifies the user; creation of the bill is not stopped.
                if (!saved) {
                    logger.error("保存数据中心唯一标识失败");
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("保存数据中心唯一标识失败。",
                                    "IsvCheckPlugin_8", "dcs-dcsplat-formplugin"
                            ));
                }
            }
        }
    }

    private void checkEnv(final ISVInfo isvInfo) {
        // The empty filter array loads every row of dcsplat_linkproject, reading just the id,
        // creator and project fields.
        final DynamicObject[] linkProjects = BusinessDataServiceHelper.load("dcsplat_linkproject",
                "id,creator,project", new QFilter[]{}
        );

        if (linkProjects != null && linkProjects.length > 0) {
            final List<Long> projectIds = new ArrayList<>(8);
            for (final DynamicObject project : linkProjects) {
                // Each row adds its project id in load order; repeated ids are kept as they are.
                projectIds.add(project.getLong("project"));
            }

            final QueryRelateProject queryRelateProject = new QueryRelateProject();
            final Account currentCenter = AppCacheUtil.getCurrentCenter();
            final GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            // Without a cached GitLab login, the whole check is skipped silently.
            if (gitLabLoginInfo == null) {
                return;
            }

            queryRelateProject.setDbNumber(currentCenter.getAccountNumber());
            queryRelateProject.setDbId(currentCenter.getAccountId());
            queryRelateProject.setDbName(currentCenter.getAccountName());
            queryRelateProject.setGitAccount(gitLabLoginInfo.getUser());
            queryRelateProject.setGitPassword(gitLabLoginInfo.getPwd());
            queryRelateProject.setIsvCode(isvInfo.getId());
            queryRelateProject.setUserId(RequestContext.get().getCurrUserId());
            queryRelateProject.setUserName(RequestContext.get().getUserName());
            queryRelateProject.setTenant(RequestContext.get().getTenantId());
            queryRelateProject.setDomain(RequestContext.get().getClientUrl());
            queryRelateProject.setDbUniqueId(SysParamsUtil.getDbIdUniqueId());
            queryRelateProject.setProjectIds(projectIds);
            try {
                final CustomApiResult<String> customApiResult = DcsApiRequestUtil.getRelatedProjects(queryRelateProject);

                // "0" marks success. Any other code logs the response message and shows a generic
                // failure notice.
                if ("0".equals(customApiResult.getErrorCode())) {
                    final String data = customApiResult.getData();
                    // A null or empty data string returns without a message, unlike an empty
                    // array, which is reported as no related projects found.
                    if (data == null || "".equals(data)) {
                        return;
                    }

                    final JSONArray jsonArray = JSON.parseArray(data);
                    if (jsonArray.size() > 0) {
                        // 任一已关联项目的开发商标识与当前不一致时提示并跳转到项目管理
                        for (final Object projectObj : jsonArray) {
                            final JSONObject jsonObject = (JSONObject) projectObj;
                            final String isvCode = jsonObject.getString("isvCodeBack");
                            // For example, with ISV id "A" and results
                            // [{isvCodeBack:"A"},{isvCodeBack:"B",projectNumber:"P2"}], the first
                            // item passes. The second shows the error naming P2 and ends the loop.
                            if (!StringUtils.equals(isvInfo.getId(), isvCode)) {
                                logger.error("开发商标识不一致");
                                this.getView().showErrorNotification(
                                    String.format(ResManager.loadKDString("已关联的项目“%s”的开发商标识与数据中心的开发商标识不一致，请先解除关联，重新选择其他项目进行关联。",
                                            "IsvCheckPlugin_9", "dcs-dcsplat-formplugin"
                                    ), jsonObject.getString("projectNumber")));
                                final String formId = this.getView().getFormShowParameter().getFormId();
                                // The redirect is skipped when the current form is already
                                // dcsplat_projectmgr, so the page does not open a new tab of
                                // itself.
                                if (!"dcsplat_projectmgr".equals(formId)) {
                                    final FormShowParameter showParameter = new FormShowParameter();
                                    showParameter.setFormId("dcsplat_projectmgr");
                                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                    final StyleCss styleCss = new StyleCss();
                                    showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                                    this.getView().showForm(showParameter);
                                }
                                // Only the first mismatching project is reported and redirected
                                // for.
                                break;
                            }
                        }
                    } else {
                        logger.error("DCS上未查询到已关联项目信息{}", customApiResult.getMessage());
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("未查询到已关联项目信息。",
                                        "IsvCheckPlugin_10", "dcs-dcsplat-formplugin"
                                ));
                    }
                } else {
                    logger.error("查询已关联项目信息失败{}", customApiResult.getMessage());
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("查询已关联项目信息失败。",
                                    "IsvCheckPlugin_11", "dcs-dcsplat-formplugin"
                            ));
                }
            } catch (final Exception exception) {
                // Failures in the request, in JSON parsing or in the JSONObject cast all land
                // here, and the exception message is shown in the notice.
                logger.error("查询已关联项目信息异常", exception);
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("请求协同开发平台错误，详情：%s。",
                                "IsvCheckPlugin_12", "dcs-dcsplat-formplugin"
                        ), exception.getMessage()));
            }
        }
    }
}
