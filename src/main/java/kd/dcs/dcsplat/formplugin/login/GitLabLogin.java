/*
 * Backs a login dialog that collects a GitLab account and password and passes them, with a
 * remember-account flag, to DcsModelUtil.login. The platform calls beforeClick before click for
 * the same control. An empty account or password cancels the event there, so click never runs with
 * a missing field. A non-blank message from login is shown as an error and the dialog stays open;
 * otherwise "success" goes back to the parent form and the dialog closes. The help label opens a
 * URL read from the "dcs" application cache.
 */
package kd.dcs.dcsplat.formplugin.login;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.dcs.dcsplat.common.request.RequestBody;
import kd.dcs.dcsplat.common.utils.AesUtil;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsModelUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;

/**
 * 登陆页样例插件
 *
 */
public class GitLabLogin extends AbstractBillPlugIn {

	private static Log logger = LogFactory.getLog(GitLabLogin.class);

	public static final String BTN_OK = "btnok"; // 登录按钮
	public static final String DCSPLAT_GITLABACCOUNT = "dcsplat_gitlabaccount";
	public static final String LOGIN_HELP_URL = "labelap2"; // 登录页帮助

	private static final String EMAIL_PATTERN = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$";



	// 注册监听事件
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both keys must be registered here, or click receives no events for the OK button or the
		// help label.
		this.addClickListeners(new String[] { BTN_OK, LOGIN_HELP_URL });
	}

	/**
	 * 验证邮箱是否合法
	 *
	 * @param email 要验证的邮箱
	 * @return true 合法,false,不合法
	 */
	public static boolean validate(final String email) {
		// matches() tests the whole string, so a trailing space makes it fail; a null email throws
		// from matcher().
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	// 点击事件处理
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		if (BTN_OK.equals(source.getKey())) { // 点击登录按钮
			String gitUser = (String) this.getModel().getValue("gituser");
			String gitPwd = (String) this.getModel().getValue("gitpwd");
			// Unboxing means the checkbox field must hold a value; a null here would throw a
			// NullPointerException.
			boolean isSaveAccount=(Boolean) this.getModel().getValue("checkboxfield");

			String msg = DcsModelUtil.login(gitUser, gitPwd,isSaveAccount);

			// Any non-blank message counts as failure; only a null or blank result is taken as a
			// successful login.
			if (msg != null && !StringUtils.isBlank(msg)) {
				this.getView().showErrorNotification(msg);
			} else {
				// Returning "success" lets the parent tell a completed login apart from the dialog
				// being closed any other way, which returns no data.
				this.getView().returnDataToParent("success");
				this.getView().close();
			}
		} else if (LOGIN_HELP_URL.equals(source.getKey())) { // 点击登录页帮助链接
			IAppCache cache = AppCache.get("dcs");
			String url = cache.get("loginUrl", String.class);
			// When no help URL has been cached under "loginUrl", the label does nothing.
			if (url != null && !"".equals(url)) {
				this.getView().openUrl(url);
			}
		}
	}

	/**
	 * 设置数据中心、GitLab账号及当前用户等请求信息
	 *
	 * @param requestBody
	 * @param gitAccount
	 * @param gitPassword
	 */
	private RequestBody getRequestBody(RequestBody requestBody, String gitAccount, String gitPassword) {
		RequestContext rc = RequestContext.get();

		// Data-center number, id and name are filled only when a request context exists and the
		// account resolves; the GitLab credentials and user fields below are set in either case.
		if (rc != null) {
			String tenantCode = rc.getTenantCode();
			Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(), tenantCode);

			if (currentCenter != null) {
				requestBody.setDbNumber(currentCenter.getAccountNumber());
				requestBody.setDbId(currentCenter.getAccountId());
				requestBody.setDbName(currentCenter.getAccountName());
			}
		}

		requestBody.setGitAccount(gitAccount);
		requestBody.setGitPassword(gitPassword);

		requestBody.setUserId(RequestContext.get().getCurrUserId());
		requestBody.setUserName(RequestContext.get().getUserName());
		requestBody.setTenant(RequestContext.get().getTenantId());
		requestBody.setDomain(RequestContext.get().getClientUrl());
		requestBody.setDbUniqueId(SysParamsUtil.getDbIdUniqueId());
		requestBody.setProductType(AppCacheUtil.getProductType());

		return requestBody;
	}

	// 点击前事件处理
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		Control source = (Control) evt.getSource();
		if (BTN_OK.equals(source.getKey())) { // 点击登陆按钮
			String gitUser = (String) this.getModel().getValue("gituser"); // 获取用户名
			// Only null and the empty string are rejected, so a whitespace-only account still
			// reaches click.
			if (gitUser == null || "".equals(gitUser)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("GitLab\u8d26\u53f7\u5fc5\u586b\u3002", "GitLabLogin_17", "dcs-dcsplat-formplugin"));
				// Cancelling stops the platform from firing click, so login is not attempted.
				evt.setCancel(true);
				return;
			}

			String gitPwd = (String) this.getModel().getValue("gitpwd"); // 获取密码
			if (gitPwd == null || "".equals(gitPwd)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("\u5bc6\u7801\u5fc5\u586b", "GitLabLogin_7", "dcs-dcsplat-formplugin"));
				evt.setCancel(true);
				return;
			}
		}
	}

	private String encrypt(String content) throws Exception {
        // The AES key is read from the system parameter "secret_key" on each call.
        String key = SysParamsUtil.getValue("secret_key");
        return AesUtil.encrypt(content, key);
    }

}
