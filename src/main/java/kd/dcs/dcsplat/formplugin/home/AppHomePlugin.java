/*
 * Runs when the home form's data is created. It checks that a developer (ISV) identity is
 * configured, saves the current data center's account id through SysParamsUtil, and, when the form
 * was opened with a "code" parameter, opens the dcsplat_metadatapush form in a new main tab. A
 * missing identity starts a chain of callbacks: confirming the message box opens the
 * bos_isv_register modal, and closing that modal re-checks the identity. The re-check then either
 * shows a success notification or shows a second message whose confirm closes this view. The page
 * cache key "openpushData" keeps the push form's page id stable for this view.
 */
package kd.dcs.dcsplat.formplugin.home;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.util.StringUtils;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaOperationUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;

public class AppHomePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(AppHomePlugin.class);

    /**
     * These callback ids route each message box or modal back to its branch in confirmCallBack or
     * closedCallBack, so each value must stay distinct.
     */
    public static final String ISV_CODE_CONFIRM_CLOSE_CALLBACK ="isv_code_confirm_close_callback";

    public static final String CAN_NOT_USE_DCS_CLOSE_CALLBACK ="can_not_use_dcs_close_callback";

    public static final String KEY_CALLBACK_ISV = "key_callback_isv_import";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        logger.info("开发商：{}", isvInfo);
        // A null info and a null id both count as unconfigured. The method does not return after
        // showing the message, so the data center and push-form steps below still run.
        if (isvInfo == null || isvInfo.getId() == null) {
            ConfirmCallBackListener confirmCallBackListener =
                new ConfirmCallBackListener(ISV_CODE_CONFIRM_CLOSE_CALLBACK, this);
            getView().showMessage(
                ResManager.loadKDString("请先以管理员身份配置开发商标识，以启用协同开发平台功能。",
                    "AppHomePlugin_4", "dcs-dcsplat-formplugin", new Object[0]),
                MessageTypes.Default, confirmCallBackListener);
        }
        
        RequestContext rc = RequestContext.get();
        // Without a request context, or when no account matches the context's account id and
        // tenant, the id save is skipped and the push form may still open.
        if (rc != null) {
            String tenantCode = rc.getTenantCode();
            Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(), tenantCode);
            if (currentCenter != null) {
                // A failed save stops the method here, so the push form is not opened.
                if (!SysParamsUtil.setDbUniqueId(currentCenter.getAccountId())) {
                    logger.error("保存数据中心唯一标识失败");
                    getView().showErrorNotification(ResManager.loadKDString("保存数据中心唯一标识失败。", "AppHomePlugin_5", "dcs-dcsplat-formplugin", new Object[0]));
                    return;
                }
            }
        }
        String viewCode = MetaOperationUtil.getExpParamValue(getView(), "code");
        // A null or empty "code" parameter means there is nothing to push, so no form is opened.
        if (null == viewCode || "".equals(viewCode)) {
            return;
        }
        
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("dcsplat_metadatapush");
        formShowParameter.setCustomParam("code", viewCode);
        // Only the first call in this view generates a 10-character random page id and caches it.
        // Later calls reuse the cached id, so they target the same page instead of a new one.
        String pageId = this.getView().getPageCache().get("openpushData");
        if (StringUtils.isBlank(pageId)) {
            String pageIdCreate = MetaDataOperationUtil.generateRandomString(10);
            this.getView().getPageCache().put("openpushData", pageIdCreate);
            formShowParameter.setPageId(pageIdCreate);
        } else {
            formShowParameter.setPageId(pageId);
        }
        
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Confirming the ISV prompt opens the registration form modally. Its close callback is
        // keyed KEY_CALLBACK_ISV so that closedCallBack can re-check the identity.
        if (ISV_CODE_CONFIRM_CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_isv_register");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter
                .setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_ISV));
            getView().showForm(formShowParameter);
        } else if (CAN_NOT_USE_DCS_CLOSE_CALLBACK
            .equals(messageBoxClosedEvent.getCallBackId())) {
            // Confirming the second warning closes this home view.
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (null == closedCallBackEvent) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        if (null == actionId || actionId.isEmpty()) {
            return;
        }

        switch (actionId) {
            case KEY_CALLBACK_ISV:
                // The identity is read again after the registration modal closes, with the same
                // null checks as in afterCreateNewData, to learn whether it is now set.
                ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
                if (isvInfo == null || isvInfo.getId() == null) {
                    ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener(CAN_NOT_USE_DCS_CLOSE_CALLBACK, this);
                    getView().showMessage(ResManager.loadKDString(
                        "检测到系统仍未设置开发商标识，协同开发平台不可用，页面即将关闭。", "AppHomePlugin_7",
                        "dcs-dcsplat-formplugin", new Object[0]),
                        MessageTypes.Default, confirmCallBackListener);

                } else {
                    getView().showSuccessNotification(ResManager.loadKDString(
                        "检测到系统已经设置开发商标识。", "AppHomePlugin_6",
                        "dcs-dcsplat-formplugin", new Object[0]));
                }
            // The KEY_CALLBACK_ISV case has no break and falls through to here, which only breaks.
            default:
                break;
        }

    }

}
