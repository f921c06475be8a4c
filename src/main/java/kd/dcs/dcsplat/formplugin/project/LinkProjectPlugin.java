/*
 * Lets a data-center user sign in with GitLab credentials, link the data center to projects on the
 * collaborative development platform, and start per-project actions such as full, partial and jar
 * builds, patch pushes, branch switches and log views. Opening the form runs initData, which turns
 * the setup status into a prompt or fills the header and the entryentity grid from local
 * dcsplat_linkproject records and the platform's answer. Clicks and row operations open child
 * forms. Their results come back by action id through closedCallBack or confirmCallBack and become
 * platform requests. State is shared through page-cache keys and the "dcs" app cache.
 */
package kd.dcs.dcsplat.formplugin.project;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dlock.DLock;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.dcs.dcsplat.business.function.InitializationData;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.InitCheckInfo;
import kd.dcs.dcsplat.common.model.MemberInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.request.BuildVersionRequest;
import kd.dcs.dcsplat.common.request.GetEnvVersionRequest;
import kd.dcs.dcsplat.common.request.ModifyProjectBranchRequst;
import kd.dcs.dcsplat.common.request.PushLadder;
import kd.dcs.dcsplat.common.request.QueryRelateProject;
import kd.dcs.dcsplat.common.request.RelateProject;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.MetaPushGitOperationUtil;
import kd.dcs.dcsplat.common.utils.SysParamsUtil;

/**
 * The framework calls registerListener, initialize, afterCreateNewData and afterBindData while the
 * form opens. User actions then arrive through click, itemClick and beforeDoOperation, and the
 * results of child forms and message boxes arrive through closedCallBack and confirmCallBack.
 */
public class LinkProjectPlugin extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(LinkProjectPlugin.class);
    /**
     * Page-cache flag set to "true" when the login form closes with data. checkExistProject
     * consumes it on every path. Only when no local link record exists does it trigger
     * autoQueryProject, so the offer to pick a project pops up once per login.
     */
    private static final String CACHE_LOGIN_AUTO_CHECK_PENDING = "login_auto_check_pending";
    /**
     * Action ids for CloseCallBack and ConfirmCallBackListener. closedCallBack and confirmCallBack
     * dispatch by comparing against these strings, so each value has to stay distinct from the
     * others.
     */
    public static final String SELECT_PROJECT_CLOSE_CALLBACK = "select_project_close_callback";
    public static final String SELECT_PATCH_CLOSE_CALLBACK = "select_patch_close_callback";
    public static final String JARBUILD_CLOSE_CALLBACK = "jarbuild_close_callback";
    public static final String SWITCH_BRANCH_CLOSE_CALLBACK = "switch_branch_close_callback";
    public static final String SELECT_ENV_CLOSE_CALLBACK = "select_env_close_callback";
    public static final String SELECT_LOGIN_CLOSE_CALLBACK = "select_login_close_callback";
    public static final String PROD_CONFIRM_CLOSE_CALLBACK = "prod_confirm_close_callback";
    public static final String SELECT_BUILD_CODE_CLOSE_CALLBACK = "select_build_code_close_callback";
    public static final String ISV_CODE_CONFIRM_CLOSE_CALLBACK = "isv_code_confirm_close_callback";
    public static final String CAN_NOT_USE_DCS_CLOSE_CALLBACK = "can_not_use_dcs_close_callback";
    public static final String OPEN_DCS_URL_CALLBACK = "open_dcs_url_callback";
    public static final String CANCEL_RELATE_CALLBACK = "cancel_relate";
    public static final String LOG_OUT_CALLBACK = "log_out";
    public static final String KEY_CALLBACK_ISV = "key_callback_isv_import";
    /**
     * Control keys. The relate, cancel-relate, view-warehouse, new-project, remove-cache and
     * refresh keys are handled in itemClick for the toolbar. The login, logout, remove-cache and
     * guide keys are handled in click.
     */
    public static final String BTN_RELATE_PROJECT = "relateproject";
    public static final String BTN_CANCEL_RELATE = "cancelrelate";
    public static final String BTN_VIEW_WAREHOUSE = "viewwarehouse";
    public static final String BTN_NEW_PROJECT = "newproject";
    public static final String BTN_SWITCH_LOGIN = "login";
    public static final String BTN_SWITCH_LOGOUT = "logout";
    public static final String BTN_REMOVE_CACHE = "removecache";
    public static final String BTN_REFRESH = "refresh";
    public static final String BTN_GUIDE = "labelap";
    /**
     * Fallback address returned by getDcsUrl when the system parameter it reads is blank.
     */
    public static final String DCS_URL = "https://dcs.example";
    /**
     * Branch written into a grid row when the platform returns a blank branchName. It is also the
     * only branch offered in the branch, jar-build and full-build forms when the GitLab account is
     * not in the row's memberEmails.
     */
    public static final String BUILD_BRANCH = "main";
    /**
     * Page-cache key holding the project id of the row a build was started from. buildAll and
     * showJarBuild write it, and fullBuild and jarBuild read it back; those methods spell the same
     * key as a literal string.
     */
    public static final String CURRENT_BUILD_PROJECT_ID = "current_build_project_id";
    public static final String CREATE_PROJECT_GUIDE_URL = "create_project_guide_url";
    public static final String TOOLBARAP = "toolbarap";
    /**
     * Build-content values sent in BuildVersionRequest. fullBuild chooses between METADATAANDCODE
     * and METADATA, and jarBuild sends the literal "code", which equals CODE.
     */
    public static final String BUILD_ALL_CONTENT = "buildallContent";
    public static final String METADATAANDCODE = "metadataAndCode";
    public static final String METADATA = "metadata";
    public static final String PARTMETADATAANDCODE = "partMetadataAndCode";
    public static final String PARTMETADATA = "partMetadata";
    public static final String CODE = "code";
    /**
     * Operation keys compared in beforeDoOperation. All of them except OP_BUILD_ALL are also
     * listed in ROW_OPERATIONS for visibility switching.
     */
    public static final String OP_BUILD_ALL = "buildall";
    public static final String OP_PUSH = "push";
    public static final String OP_PUSH_FILE = "pushfile";
    public static final String OP_SET_BRANCH = "setbranch";
    public static final String OP_VIEW_ERROR_LOG = "viewerrorlog";
    public static final String OP_VIEW_SUCCESS_LOG = "viewsuccesslog";
    public static final String OP_PATCH_LIST = "patchlist";
    public static final String OP_PUSH_RECORD = "pushrecord";
    public static final String OP_CHECK_MANAGE = "checkmanage";
    public static final String OP_PART_BUILD = "partbuild";
    public static final String OP_JAR_BUILD = "jarbuild";
    /**
     * Page-cache key for the page id of the metadata push tab. Reusing the stored id makes
     * repeated opens target the same page instead of creating a new one each time.
     */
    public static final String CACHE_OPEN_METADATA_PUSH = "openmetadatapush";
    /**
     * Row-level operation keys that switchProjectRelationVisibility shows or hides as a group,
     * depending on whether a linked project exists.
     */
    private static final String[] ROW_OPERATIONS = new String[]{
            OP_PUSH, OP_PUSH_FILE, OP_SET_BRANCH, OP_VIEW_ERROR_LOG, OP_VIEW_SUCCESS_LOG,
            OP_PATCH_LIST, OP_PUSH_RECORD, OP_CHECK_MANAGE, OP_PART_BUILD, OP_JAR_BUILD};

    /**
     * Toolbar item clicks are routed to itemClick, and clicks on the three listed controls are
     * routed to click. Keys that are not registered here never reach those methods.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SWITCH_LOGIN, BTN_SWITCH_LOGOUT, BTN_GUIDE});
        this.addItemClickListeners(TOOLBARAP);
    }

    /**
     * Running init after the new data model exists means the setup-status check and the grid load
     * happen each time the form is opened.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.init();
    }

    /**
     * Selecting row 0 gives row operations and the toolbar actions a current row right after
     * binding. The size check avoids selecting into an empty grid.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if (this.getModel().getEntryEntity("entryentity").size() > 0) {
            entryGrid.selectRows(new int[]{0}, 0);
        }
    }

    /**
     * The package-data listener has to be installed here, before any rows are rendered, so the log
     * operation items are filtered on every row.
     */
    @Override
    public void initialize() {
        super.initialize();
        setLogOperation();

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The returned status picks exactly one branch. setLoginStatus(false) runs first, and only
        // the default branch switches the view to logged in and loads data, so every error status
        // leaves the login button showing and the GitLab user empty.
        InitCheckInfo initCheckInfo = InitializationData.InitAppCacheData(this);
        this.setLoginStatus(false);
        switch (initCheckInfo.getInitStatus()) {
            // Closing this message fires confirmCallBack with PROD_CONFIRM_CLOSE_CALLBACK, and
            // that handler closes the whole view.
            case ProductEnvError:
                // 产品环境不允许使用
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(PROD_CONFIRM_CLOSE_CALLBACK, this);
                this.getView().showMessage(ResManager.loadKDString("生产环境禁止编辑元数据等定制开发操作，请使用非生产环境关联协同项目。",
                        "LinkProjectPlugin_74", "dcs-dcsplat-formplugin"), MessageTypes.Default, confirmCallBackListener);
                break;
            case NoLoginError:
                // 未登录，弹出登录表单
                this.setLoginStatus(false);
                this.openLoginForm();
                break;
            // Closing this message fires confirmCallBack, which opens bos_isv_register. When that
            // form closes, KEY_CALLBACK_ISV leads to checkIsvCode, which either re-runs init or
            // closes the view.
            case NoImportIsv:
                // 未导入开发商标识，提示后弹出开发商标识设置表单
                ConfirmCallBackListener isvConfirmListener = new ConfirmCallBackListener(ISV_CODE_CONFIRM_CLOSE_CALLBACK, this);
                this.getView().showMessage(ResManager.loadKDString("请先以管理员身份登录并配置开发商标识，以启用协同开发平台。", "LinkProjectPlugin_41", "dcs-dcsplat-formplugin"), MessageTypes.Default, isvConfirmListener);
                break;
            // Both statuses share one error notification, with the message from InitCheckInfo
            // substituted into the %s of the localized text.
            case DBInitError:
            case OtherError:
                this.getView().showErrorNotification(ResManager.loadKDString("初始化异常：%s。", "LinkProjectPlugin_40", "dcs-dcsplat-formplugin", initCheckInfo.getMessage()));
                break;
            default:
                this.setLoginStatus(true);
                this.setViewData();
                break;
        }
    }

    /**
     * 设置视图数据
     */
    private void setViewData() {
        // Header fields come from app-cache values. The grid is refreshed only when GitLab login
        // info exists, because checkExistProject builds its platform request from those
        // credentials.
        String ISVCode = AppCacheUtil.getValue("isvCode", String.class);
        this.getModel().setValue("isvcode", ISVCode);
        Account account = AppCacheUtil.getCurrentCenter();
        this.getModel().setValue("datacenterid", account.getAccountId());
        this.getModel().setValue("datacentername", account.getAccountName());
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo != null) {
            // The grid refresh runs before gitlabuser is written. Any pending auto-check flag is
            // therefore consumed inside this call.
            this.checkExistProject();
            this.getModel().setValue("gitlabuser", gitLabLoginInfo.getUser());
        }
    }

    /**
     * 初始化
     */
    private void init() {
        initData();
    }

    /**
     * Called after the login form returns data. User and password must both be non-null to count
     * as logged in; otherwise the login form is opened again, and the method returns false. On
     * success it refreshes the view and writes the same login info back to the app cache.
     */
    private boolean setGitLabUser() {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo != null && gitLabLoginInfo.getUser() != null && gitLabLoginInfo.getPwd() != null) {
            // 设置视图显示信息
            this.setViewData();
            getModel().setValue("gitlabuser", gitLabLoginInfo.getUser());
            // gitlab登录信息写入缓存
            AppCacheUtil.setGitLabLoginInfo(gitLabLoginInfo);
            setLoginStatus(true);
            return true;
        }
        this.setLoginStatus(false);
        this.openLoginForm();
        return false;
    }

    /**
     * 设置视图的登录状态（未登录则清空GitLab用户）
     *
     * @param logged gitlab是否登陆用户
     */
    private void setLoginStatus(boolean logged) {
        // The login and logout buttons are always shown exclusively: exactly one of them is
        // visible for a given logged value.
        this.getView().setVisible(!logged, BTN_SWITCH_LOGIN);
        this.getView().setVisible(logged, BTN_SWITCH_LOGOUT);
        if (!logged) {
            this.getModel().setValue("gitlabuser", null);
        }
    }

    /**
     * Local dcsplat_linkproject records supply the project ids, and the platform's answer decides
     * what is shown. The raw JSON answer is cached in app cache "dcs" under "link_project_list".
     * checkManager, checkIsvCodeChanged, beforeDoOperation and viewWarehouse read that cache, so
     * they see the state of the last successful refresh.
     */
    private void checkExistProject() {
        // 查询已关联项目，并刷新协同开发平台项目状态
        DynamicObject[] linkProjects = BusinessDataServiceHelper.load("dcsplat_linkproject", "id,creator,project", new QFilter[0]);
        // Starts as true so that a failed request, an error code or empty data all pass true to
        // switchProjectRelationVisibility in the finally block. That hides the relate button while
        // local links exist. Only a successful answer with no "all"-scope row turns it false.
        boolean hasFullControl = true;
        if (linkProjects != null && linkProjects.length > 0) {
            // Collects the project field of every local link record in load order. Duplicates are
            // kept and sent as they are.
            List<Long> projectIds = new ArrayList<>(8); // DCS项目列表
            for (DynamicObject project : linkProjects) {
                projectIds.add(project.getLong("project"));
            }
            // A null body means no GitLab login info is cached. The pending flag is cleared, and
            // the method returns before the try, so button visibility stays as it was.
            QueryRelateProject queryRelateProject = this.getRequestBody();
            if (queryRelateProject == null) {
                getPageCache().remove(CACHE_LOGIN_AUTO_CHECK_PENDING);
                return;
            }
            queryRelateProject.setProjectIds(projectIds);
            try {
                // An error code of "0" is treated as success. Any other code logs the platform
                // message and shows it to the user, leaving the grid and the cache untouched.
                CustomApiResult<String> customApiResult = DcsApiRequestUtil.getRelatedProjects(queryRelateProject);
                if ("0".equals(customApiResult.getErrorCode())) {
                    String data = customApiResult.getData();
                    // Null or empty data leaves both the grid and the cached list unchanged,
                    // although the finally block still updates button visibility.
                    if (data != null && !"".equals(data)) {
                        JSONArray jsonArray = JSON.parseArray(data);
                        // setProjectEntry replaces all grid rows and returns whether any kept row
                        // has control scope "all"; that result becomes hasFullControl.
                        hasFullControl = this.setProjectEntry(jsonArray);
                        IAppCache cache = AppCache.get("dcs");
                        // The whole answer is cached, including entries with refuse, remove or
                        // empty link status that setProjectEntry drops from the grid. Readers of
                        // this cache filter by linkStatus or project number themselves.
                        cache.put("link_project_list", data);
                    }
                } else {
                    logger.error("查询已关联项目信息失败{}", customApiResult.getMessage());
                    this.getView().showErrorNotification(customApiResult.getMessage());
                }
            } catch (Exception e) {
                logger.error("请求协同开发平台错误", e);
                this.getView().showErrorNotification(ResManager.loadKDString("请求协同开发平台错误，请稍后再试。", "LinkProjectPlugin_5", "dcs-dcsplat-formplugin"));
            } finally {
                // Runs on success, on error code and on exception alike. Local link records exist
                // on this path, so hasRelatedProject is always true here.
                switchProjectRelationVisibility(true, hasFullControl);
                // 清理缓存，只在登录时自动检测一次
                getPageCache().remove(CACHE_LOGIN_AUTO_CHECK_PENDING);
            }
        } else {
            // With no local link record, the grid is cleared and the view switches to the unlinked
            // state, whatever the platform holds.
            this.getModel().deleteEntryData("entryentity");
            // 隐藏已关联项目相关操作
            switchProjectRelationVisibility(false, false);
            // The auto query only runs right after a login, because only the
            // SELECT_LOGIN_CLOSE_CALLBACK handler puts "true". The flag is removed before the
            // query, so a later refresh does not pop the picker again.
            if ("true".equals(getPageCache().get(CACHE_LOGIN_AUTO_CHECK_PENDING))) {
                getPageCache().remove(CACHE_LOGIN_AUTO_CHECK_PENDING);
                this.autoQueryProject();
            }
        }
    }

    /**
     * Worked cases: (false, false) shows relate and hides cancel, warehouse, remove-cache,
     * build-all and all row operations. (true, true) hides relate and shows the rest. (true,
     * false) shows both relate and the linked actions, so more part-scope projects can still be
     * linked. New-project and refresh are visible in every case.
     */
    private void switchProjectRelationVisibility(boolean hasRelatedProject, boolean hasFullControl) {
        Boolean hasRelated = hasRelatedProject;
        this.getView().setVisible(!hasRelatedProject || !hasFullControl, BTN_RELATE_PROJECT);
        this.getView().setVisible(hasRelated, new String[]{BTN_CANCEL_RELATE, BTN_VIEW_WAREHOUSE, BTN_REMOVE_CACHE, OP_BUILD_ALL});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_NEW_PROJECT, BTN_REFRESH});
        this.getView().setVisible(hasRelated, ROW_OPERATIONS);

    }

    /**
     * A quiet version of queryProject used after login. A missing login, a non-"0" error code,
     * empty data or an empty list all end without any message, and exceptions are only logged.
     */
    private void autoQueryProject() {
        QueryRelateProject requestBody = this.getRequestBody();
        if (requestBody == null)
            return;
        try {
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.queryProject(requestBody);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    JSONArray projects = JSON.parseArray(data);
                    if (projects.size() > 0) {
                        this.openSelectProjectForm(projects, true);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("自动检测可关联项目异常", e);
        }
    }

    /**
     * 打开选择关联项目表单
     */
    private void openSelectProjectForm(JSONArray projects, boolean autoPopup) {
        // The candidate projects are passed as the JSON array itself, and autoPopup as the string
        // "true" or "false". The selected project comes back through SELECT_PROJECT_CLOSE_CALLBACK
        // to relateProject.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_selectproject");
        showParameter.setCaption(ResManager.loadKDString("选择关联项目", "LinkProjectPlugin_17", "dcs-dcsplat-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
        showParameter.setCustomParam("projects", projects);
        showParameter.setCustomParam("autoPopup", autoPopup ? "true" : "false");
        showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_PROJECT_CLOSE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Works from the cached linked-project JSON, so it reflects the last successful refresh. It
     * returns true only when a cached project with this id has a member whose email equals the
     * user ignoring case and whose userRole is "1". Example: a member "Dev@X" with role "1" and
     * user "dev@x" gives true; an unknown project id gives false.
     */
    private Boolean checkManager(String user, Long projectId) {
        IAppCache cache = AppCache.get("dcs");
        String projectListStr = cache.get("link_project_list", String.class);
        List<RelatedProjectInfo> projectList = SerializationUtils.fromJsonStringToList(projectListStr, RelatedProjectInfo.class);
        RelatedProjectInfo project = projectList.stream().filter(p -> p.getProjectId().equals(projectId)).findFirst().orElse(null);
        if (project != null) {
            MemberInfo memberInfo = project.getMemberInfoList().stream().filter(m -> m.getMemberEMail().equalsIgnoreCase(user)).findFirst().orElse(null);
            return memberInfo != null && "1".equalsIgnoreCase(memberInfo.getUserRole());
        }
        return false;
    }

    /**
     * A true result blocks the calling action. Each cached project's isvCodeBack is compared with
     * the cached isvCode, null-safely, and the first mismatch shows a notification naming that
     * project's number. An absent or empty cached list returns false, so the action goes ahead.
     */
    private Boolean checkIsvCodeChanged() {
        IAppCache cache = AppCache.get("dcs");
        String isvCode = cache.get("isvCode", String.class);
        String projectListStr = cache.get("link_project_list", String.class);
        if (projectListStr != null && !"".equals(projectListStr)) {
            JSONArray projectList = JSON.parseArray(projectListStr);
            for (Object projectObj : projectList) {
                JSONObject project = (JSONObject) projectObj;
                if (!StringUtils.equals(project.getString("isvCodeBack"), isvCode)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("已关联的项目“%s”的开发商标识与数据中心的开发商标识不一致，请先解除关联，重新选择其它项目进行关联。", "LinkProjectPlugin_43", "dcs-dcsplat-formplugin"), project.getString("projectNumber")));
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 加载关联项目
     */
    private boolean setProjectEntry(JSONArray projects) {
        // Old rows are cleared first. The TableValueSetter gathers column values by row index, and
        // rowIndex advances only for kept projects, so skipped entries leave no gaps. Example:
        // statuses related, refuse, related give rows 0 and 1, and the refused project's id is
        // queued for deletion.
        this.getModel().deleteEntryData("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        int rowIndex = 0;
        Iterator projectIterator;
        Object project;
        boolean existFullControlCloud = false;
        List<Long> willDelProjectIdList = new ArrayList<>(8);
        for (projectIterator = projects.iterator(); projectIterator.hasNext(); ) {
            project = projectIterator.next();
            JSONObject jsonObj = (JSONObject) project;
            String linkStatus = jsonObj.getString("linkStatus");
            // A missing or empty linkStatus is handled like refuse or remove: the user is notified
            // and the project is not shown.
            if ("refuse".equals(linkStatus) || "remove".equals(linkStatus) || StringUtils.isEmpty(linkStatus)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前项目“%s”已经被拒绝关联或解除关联，记录即将删除。", "LinkProjectPlugin_44", "dcs-dcsplat-formplugin"), jsonObj.getString("projectNumber")));
                // Only the project id is queued here. The local records are removed after the
                // loop, while the entry stays in the JSON that checkExistProject caches.
                willDelProjectIdList.add(jsonObj.getLong("projectId"));
                continue;
            }
            vs.set("id", jsonObj.getLong("id"), rowIndex);
            vs.set("projectid", jsonObj.getLong("projectId"), rowIndex);
            vs.set("number", jsonObj.getString("projectNumber"), rowIndex);
            vs.set("name", jsonObj.getString("projectName"), rowIndex);
            vs.set("type", jsonObj.getString("projectType"), rowIndex);
            vs.set("deployModel", jsonObj.getString("deployModel"), rowIndex);
            vs.set("procreator", jsonObj.getString("creatorName"), rowIndex);
            vs.set("proisvcode", jsonObj.getString("isvCode"), rowIndex);
            vs.set("prostatus", linkStatus, rowIndex);
            vs.set("lastbuildresult", jsonObj.getString("lastBuildResult"), rowIndex);
            vs.set("lastscanresult", jsonObj.getString("lastReportResult"), rowIndex);
            vs.set("lastbuildtime", jsonObj.getLong("lastBuildTime"), rowIndex);
            vs.set("isvcodebak", jsonObj.getString("isvCodeBack"), rowIndex);
            vs.set("warehouseUrl", jsonObj.getString("warehouseUrl"), rowIndex);
            // memberEmails is stored as a JSON string only when the array has elements.
            // switchBranch, showJarBuild and buildAll later parse this column back into a list of
            // emails.
            JSONArray memberEmails = jsonObj.getJSONArray("memberEmails");
            if (memberEmails.size() > 0) {
                vs.set("memberEmails", JSONObject.toJSONString(memberEmails), rowIndex);
            }
            // limitClouds is kept in the clouds column only for scope "part". checkControlScope
            // later reads the clouds and controlscope columns from these rows to detect overlaps.
            String controlScope = jsonObj.getString("controlScope");
            if ("part".equals(controlScope)) {
                JSONArray limitClouds = jsonObj.getJSONArray("limitClouds");
                if (limitClouds.size() > 0) {
                    vs.set("clouds", JSONObject.toJSONString(limitClouds), rowIndex);
                }
            }
            vs.set("controlscope", controlScope, rowIndex);
            // A single "all"-scope row is enough to make the method return true.
            if ("all".equals(controlScope)) {
                existFullControlCloud = true;
            }
            // A blank or missing branchName is shown as BUILD_BRANCH, so the branch column always
            // has a value for the branch form's currentBranch.
            if (StringUtils.isBlank(jsonObj.getString("branchName"))) {
                vs.set("branch", BUILD_BRANCH, rowIndex);
            } else {
                vs.set("branch", jsonObj.getString("branchName"), rowIndex);
            }
            ++rowIndex;
        }

        // Deleting after the loop removes every refused or removed project in one
        // DeleteServiceHelper call, not one call per entry.
        if (willDelProjectIdList.size() > 0) {
            this.delLinkProject(willDelProjectIdList); // 删除已拒绝关联或解除关联项目信息
        }

        // All collected rows are created in one batch call, after deleteEntryData has emptied the
        // entry.
        model.batchCreateNewEntryRow("entryentity", vs);
        // Re-selects the first row after the grid is rebuilt, so row operations and toolbar
        // actions have a current row.
        if (projects.size() > 0) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            entryGrid.selectRows(new int[]{0}, 0);
        }

        // true means at least one kept row has scope "all"; false includes the case where every
        // entry was dropped.
        return existFullControlCloud;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations supply an operate key. For any other source the key stays ""
        // and matches no case below, though the login and permission checks still run.
        Object source = args.getSource();
        String operate = "";
        if (source instanceof Donothing) {
            operate = ((Donothing) source).getOperateKey();
        }
        // Acts on the current row of entryentity. With no current row, selectedData is null and
        // nothing happens.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject selectedData = this.getModel().getEntryRowEntity("entryentity", index);
        if (selectedData != null) {
            long projectId = selectedData.getLong("projectid");
            String projectNumber = selectedData.getString("number");
            // No cached GitLab login info gives a null body; the login form is opened and the
            // operation is not dispatched.
            QueryRelateProject queryRelateProject = this.getRequestBody();
            if (queryRelateProject == null) {
                this.openLoginForm();
                return;
            }

            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            IAppCache cache = AppCache.get("dcs");
            String projectListStr = cache.get("link_project_list", String.class);
            List<RelatedProjectInfo> projectInfoList = SerializationUtils.fromJsonStringToList(projectListStr, RelatedProjectInfo.class);
            // Permission is decided from the cached list of the last refresh. The row's project
            // number must match a cached entry whose linkStatus is "related"; pending or removed
            // projects end with the tip below.
            RelatedProjectInfo projectCurrent = projectInfoList.stream().filter(c -> StringUtils.equals(c.getProjectNumber(), selectedData.getString("number")) && "related".equals(c.getLinkStatus())).findFirst().orElse(null);
            if (projectCurrent == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未关联项目或项目管理员未同意关联。", "LinkProjectPlugin_77", "dcs-dcsplat-formplugin"));
                return;
            } else if (projectCurrent.getMemberInfoList().stream().noneMatch(u -> u.getMemberEMail().equalsIgnoreCase(gitLabLoginInfo.getUser()) && "1".equals(u.getUserCheckStatus()))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户无权限。", "LinkProjectPlugin_76", "dcs-dcsplat-formplugin"));
                return;
            }

            // Each branch gets a RelateProject that copies the request body and carries the
            // selected row's project id.
            RelateProject relateProject = new RelateProject(queryRelateProject);
            relateProject.setProjectId(projectId);
            switch (operate) {
                case OP_BUILD_ALL:
                    this.buildAll();

                    break;
                case OP_PUSH:
                    this.pushLadder(relateProject, projectCurrent);

                    break;

                // The first open creates a 10-character random page id and stores it under
                // CACHE_OPEN_METADATA_PUSH. Later opens reuse that id, so the same tab page is
                // targeted.
                case OP_PUSH_FILE:
                    // 打开元数据推送界面
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("dcsplat_metadatapush");
                    String pageId = this.getView().getPageCache().get(CACHE_OPEN_METADATA_PUSH);
                    if (StringUtils.isBlank(pageId)) {
                        String pageIdCreate = MetaDataOperationUtil.generateRandomString(10);
                        this.getView().getPageCache().put(CACHE_OPEN_METADATA_PUSH, pageIdCreate);
                        fsp.setPageId(pageIdCreate);
                    } else {
                        fsp.setPageId(pageId);
                    }
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                    break;

                case OP_SET_BRANCH:
                    //切换分支
                    this.switchBranch(selectedData, relateProject);

                    break;
                // All three log operations open the same build-log form for the project.
                // "viewruninglog" is not in ROW_OPERATIONS; setLogOperation controls it per row.
                case OP_VIEW_SUCCESS_LOG:
                case OP_VIEW_ERROR_LOG:
                case "viewruninglog":
                    this.showBuildLog(projectId);

                    break;
                case OP_PATCH_LIST:
                    this.showPatchList(projectId);

                    break;
                case OP_PUSH_RECORD:
                    this.showPushRecord(projectId);

                    break;
                case OP_CHECK_MANAGE:
                    this.showCheckInManage(projectId);

                    break;
                case OP_PART_BUILD:
                    this.showPartBuild(relateProject, projectNumber, projectId);

                    break;
                case OP_JAR_BUILD:
                    this.showJarBuild(selectedData, relateProject, projectId);

                    break;
            }
        }
    }

    /**
     * Checks run in a fixed order: ISV code consistency, then presence of credentials, then the
     * project-manager role from checkManager. Only when all pass is the branch list built and the
     * branch form opened.
     */
    private void switchBranch(DynamicObject selectedData, RelateProject relateProject) {
        if (this.checkIsvCodeChanged()) {
            return;
        }
        if (relateProject.getGitAccount() == null || relateProject.getGitPassword() == null) {
            this.openLoginForm();
            return;
        }
        if (!checkManager(relateProject.getGitAccount(), selectedData.getLong("projectid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有项目管理员可以切换分支。", "LinkProjectPlugin_69", "dcs-dcsplat-formplugin"));
            return;
        }
        try {
            List<String> branchNameList = new ArrayList<>(1);
            List<String> userList = SerializationUtils.fromJsonString(selectedData.getString("memberEmails"), List.class);
            // contains is an exact, case-sensitive match against the stored member emails, unlike
            // the ignore-case match in checkManager. Non-members are offered only BUILD_BRANCH and
            // never reach the repository.
            if (userList.contains(relateProject.getGitAccount())) {
                branchNameList = MetaPushGitOperationUtil.getBranches(selectedData.getString("warehouseUrl"), relateProject.getGitAccount(), relateProject.getGitPassword());
            } else {
                branchNameList.add(BUILD_BRANCH);
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dcsplat_modifybranch");
            showParameter.setCaption(ResManager.loadKDString("切换分支", "LinkProjectPlugin_70", "dcs-dcsplat-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // The branch form's return data is read as a map with branchName and projectid by
            // switchBranch(ModifyProjectBranchRequst, Object).
            showParameter.setCloseCallBack(new CloseCallBack(this, SWITCH_BRANCH_CLOSE_CALLBACK));
            showParameter.setCustomParam("branchList", branchNameList);
            // The project id goes to the child so that it can be handed back in the return map;
            // the closing handler takes the id from there, not from the grid.
            showParameter.setCustomParam("projectid", selectedData.getLong("projectid"));
            showParameter.setCustomParam("currentBranch", selectedData.getString("branch"));
            this.getView().showForm(showParameter);
        } catch (Exception ex) {
            logger.error("switchBranch", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Builds the branch list the same way as switchBranch, but without the manager check. Any
     * exception while fetching branches or opening the form is logged and its message shown.
     */
    private void showJarBuild(DynamicObject selectedData, RelateProject relateProject, Long projectId) {
        if (this.checkIsvCodeChanged()) {
            return;
        }
        if (relateProject.getGitAccount() != null && relateProject.getGitPassword() != null) {
            try {
                List<String> branchNameList = new ArrayList<>(1);
                List<String> userList = SerializationUtils.fromJsonString(selectedData.getString("memberEmails"), List.class);
                if (userList.contains(relateProject.getGitAccount())) {
                    branchNameList = MetaPushGitOperationUtil.getBranches(selectedData.getString("warehouseUrl"), relateProject.getGitAccount(), relateProject.getGitPassword());
                } else {
                    branchNameList.add(BUILD_BRANCH);
                }

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("dcsplat_jarbuild");
                showParameter.setCaption(ResManager.loadKDString("Jar包构建", "LinkProjectPlugin_68", "dcs-dcsplat-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.setCloseCallBack(new CloseCallBack(this, JARBUILD_CLOSE_CALLBACK));
                showParameter.setCustomParam("id", projectId);
                // The project id is stored as a string in the page cache before the form is shown.
                // jarBuild reads it back with Long.valueOf when the jar build form closes.
                this.getPageCache().put("current_build_project_id", selectedData.getString("projectid"));
                showParameter.setCustomParam("branchList", branchNameList);
                this.getView().showForm(showParameter);
            } catch (Exception ex) {
                logger.error("showJarBuild", ex);
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else {
            this.openLoginForm();
        }
    }

    /**
     * Opens the partial build page as a new main tab with no close callback, so nothing returns to
     * this plugin when it closes.
     */
    private void showPartBuild(RelateProject relateProject, String projectNumber, Long projectId) {
        if (this.checkIsvCodeChanged()) {
            return;
        }
        if (relateProject.getGitAccount() != null && relateProject.getGitPassword() != null) {
            try {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("dcsplat_gitpartbuild");
                showParameter.setCaption(ResManager.loadKDString("部分构建", "LinkProjectPlugin_65", "dcs-dcsplat-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                StyleCss styleCss = new StyleCss();
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.setCustomParam("projectNumber", projectNumber);
                showParameter.setCustomParam("id", projectId);
                this.getView().showForm(showParameter);
            } catch (Exception ex) {
                logger.error("PartBuild", ex);
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else {
            this.openLoginForm();
        }
    }

    /**
     * The platform is asked first. Only when it succeeds with non-empty data is the local link
     * record deleted, then the project is removed from the app-cache list, then the grid is
     * refreshed. Success with empty data changes nothing locally.
     */
    private void cancelRelate(RelateProject relateProject) {
        try {
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.cancelRelate(relateProject);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    // delLinkProject returns false when no local record matched the id. In that
                    // case the cached list is left as it was and an error is shown.
                    if (this.delLinkProject(relateProject.getProjectId())) {
                        AppCacheUtil.deleteLinkProjectList(relateProject.getProjectId());
                        logger.error("项目:{}已解除关联", relateProject.getProjectId());
                        this.getView().showSuccessNotification(ResManager.loadKDString("已成功解除关联。", "LinkProjectPlugin_45", "dcs-dcsplat-formplugin"));
                        this.checkExistProject();
                    } else {
                        logger.error("项目:{}解除关联失败", relateProject.getProjectId());
                        this.getView().showErrorNotification(ResManager.loadKDString("本地删除已关联信息失败。", "LinkProjectPlugin_46", "dcs-dcsplat-formplugin"));
                    }
                }
            } else {
                logger.error("解除关联失败{}", customApiResult.getMessage());
                this.getView().showErrorNotification(customApiResult.getMessage());
            }
        } catch (Exception e) {
            logger.error("请求协同开发平台错误", e);
            this.getView().showErrorNotification(ResManager.loadKDString("请求协同开发平台异常，请稍后再试。", "LinkProjectPlugin_47", "dcs-dcsplat-formplugin"));
        }
    }

    /**
     * Reads the current row itself, not the one beforeDoOperation passed. The confirm form's
     * return map carries codeBuild, buildversion and branchName to fullBuild through
     * SELECT_BUILD_CODE_CLOSE_CALLBACK.
     */
    private void buildAll() {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject selectedData = this.getModel().getEntryRowEntity("entryentity", index);
        QueryRelateProject queryRelateProject = this.getRequestBody();
        GetEnvVersionRequest getEnvVersionRequest = new GetEnvVersionRequest(queryRelateProject);
        if (this.checkIsvCodeChanged()) {
            return;
        }
        if (getEnvVersionRequest.getGitAccount() != null && getEnvVersionRequest.getGitPassword() != null) {
            try {
                List<String> branchNameList = new ArrayList<>(1);
                List<String> userList = SerializationUtils.fromJsonString(selectedData.getString("memberEmails"), List.class);
                if (userList.contains(getEnvVersionRequest.getGitAccount())) {
                    branchNameList = MetaPushGitOperationUtil.getBranches(selectedData.getString("warehouseUrl"), getEnvVersionRequest.getGitAccount(), getEnvVersionRequest.getGitPassword());
                } else {
                    branchNameList.add(BUILD_BRANCH);
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("dcsplat_buildconfirm_new");
                showParameter.setCaption(ResManager.loadKDString("全量构建", "LinkProjectPlugin_13", "dcs-dcsplat-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_BUILD_CODE_CLOSE_CALLBACK));
                showParameter.setCustomParam("branchList", branchNameList);
                showParameter.setCustomParam("id", selectedData.getLong("projectid"));
                this.getView().showForm(showParameter);
                // The project id is cached in the same request that opens the form, so it is in
                // place before fullBuild runs on close.
                this.getPageCache().put("current_build_project_id", selectedData.getString("projectid"));
            } catch (Exception ex) {
                logger.error("buildAll", ex);
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else {
            this.openLoginForm();
        }
    }

    /**
     * Uses the first selected grid row; itemClick has already checked that a selection exists. The
     * selected row is matched to the cached list by project number. When no cached entry has that
     * number, nothing is shown.
     */
    private void viewWarehouse() {
        if (this.checkIsvCodeChanged()) {
            return;
        }
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo != null && gitLabLoginInfo.getUser() != null && gitLabLoginInfo.getPwd() != null) {
            EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
            int[] rows = entryEntity.getSelectRows();
            DynamicObject selectedData = this.getModel().getEntryRowEntity("entryentity", rows[0]);
            IAppCache cache = AppCache.get("dcs");
            String projectListStr = cache.get("link_project_list", String.class);
            List<RelatedProjectInfo> projectInfoList = SerializationUtils.fromJsonStringToList(projectListStr, RelatedProjectInfo.class);
            for (RelatedProjectInfo projectObj : projectInfoList) {
                if (StringUtils.equals(selectedData.getString("number"), projectObj.getProjectNumber())) {
                    if ("related".equals(projectObj.getLinkStatus())) {
                        // The negated noneMatch means at least one member matches: same email
                        // ignoring case and userCheckStatus "1".
                        if (!projectObj.getMemberInfoList().stream().noneMatch(u -> u.getMemberEMail().equalsIgnoreCase(gitLabLoginInfo.getUser()) && "1".equals(u.getUserCheckStatus()))) {
                            //gitlab登录成功,且当前用户是已关联项目的成员,跳转到仓库
                            FormShowParameter fsp = new FormShowParameter();
                            fsp.setFormId("dcsplat_warehousemanage");
                            // Same page-id reuse scheme as the metadata push tab, kept under its
                            // own "openwarehousemanage" page-cache key.
                            String pageId = this.getView().getPageCache().get("openwarehousemanage");
                            if (StringUtils.isBlank(pageId)) {
                                String pageIdCreate = MetaDataOperationUtil.generateRandomString(10);
                                this.getView().getPageCache().put("openwarehousemanage", pageIdCreate);
                                fsp.setPageId(pageIdCreate);
                            } else {
                                fsp.setPageId(pageId);
                            }
                            fsp.setCustomParam("projectNumber", projectObj.getProjectNumber());
                            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(fsp);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("当前用户无权限，请检查GitLab账号是否已加入到项目中。", "LinkProjectPlugin_78", "dcs-dcsplat-formplugin"));
                            return;
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("项目未关联，请先关联项目。", "LinkProjectPlugin_75", "dcs-dcsplat-formplugin"));
                        return;
                    }
                }
            }
        } else {
            this.openLoginForm();
        }
    }

    /**
     * Opens the patch picker for one project. The list holds only the current project and the
     * serialized request body. The chosen patch returns through SELECT_PATCH_CLOSE_CALLBACK to
     * queryLadderRelation.
     */
    private void pushLadder(RelateProject relateProject, RelatedProjectInfo projectCurrent) {
        if (this.checkIsvCodeChanged()) {
            return;
        }
        if (relateProject.getGitAccount() == null || relateProject.getGitPassword() == null) {
            this.openLoginForm();
            return;
        }
        try {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dcsplat_patchfromproject");
            showParameter.setCaption(ResManager.loadKDString("选择要推送的补丁", "LinkProjectPlugin_48", "dcs-dcsplat-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            List<RelatedProjectInfo> relatedProjectInfoList = new ArrayList<>(1);
            relatedProjectInfoList.add(projectCurrent);
            showParameter.setCustomParam("projectList", SerializationUtils.toJsonString(relatedProjectInfoList));
            showParameter.setCustomParam("requestBody", SerializationUtils.toJsonString(relateProject));
            showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_PATCH_CLOSE_CALLBACK));
            this.getView().showForm(showParameter);
        } catch (Exception e) {
            logger.error("推送天梯异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("推送天梯异常。", "LinkProjectPlugin_16", "dcs-dcsplat-formplugin"));
        }
    }

    /**
     * Single-id form of the list overload below.
     */
    private boolean delLinkProject(Long id) {
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        return delLinkProject(ids);
    }

    /**
     * Deletes every dcsplat_linkproject record whose project field is in ids. It returns true when
     * at least one record was removed, so an empty list or ids with no local record give false.
     */
    private boolean delLinkProject(List<Long> ids) {
        int delete = DeleteServiceHelper.delete("dcsplat_linkproject", new QFilter[]{new QFilter("project", "in", ids)});
        return delete > 0;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Dispatches toolbar items. Only relate, cancel-relate, new-project, remove-cache, refresh
        // and view-warehouse are handled; other item keys do nothing.
        switch (evt.getItemKey()) {
            case BTN_RELATE_PROJECT:
                this.queryProject();

                break;
            case BTN_CANCEL_RELATE:
                // Login is checked before selection. Without cached login info the login form
                // opens, even when no row is selected.
                QueryRelateProject requestBody = this.getRequestBody();
                if (requestBody == null) {
                    this.openLoginForm();
                    return;
                }
                EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
                int[] rows = entryEntity.getSelectRows();
                if (rows != null && rows.length != 0) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_RELATE_CALLBACK, this);
                    String confirmTip = ResManager.loadKDString("确认将当前项目解除关联？", "LinkProjectPlugin_52", "dcs-dcsplat-formplugin");
                    // The Yes answer is handled in confirmCallBack under CANCEL_RELATE_CALLBACK,
                    // which re-reads the selected row at that point.
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    break;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个项目。", "LinkProjectPlugin_64", "dcs-dcsplat-formplugin"));
                    return;
                }
            case BTN_NEW_PROJECT:
                this.openCreateProjectGuide();
                break;
            case BTN_REMOVE_CACHE:
                this.removeCache();

                break;
            case BTN_REFRESH:
                // Refresh re-runs the full status check, not just the grid reload, so environment,
                // login and ISV prompts can appear again.
                this.init();

                break;
            case BTN_VIEW_WAREHOUSE:
                EntryGrid viewEntryGrid = (EntryGrid) this.getControl("entryentity");
                int[] viewRows = viewEntryGrid.getSelectRows();
                if (viewRows != null && viewRows.length != 0) {
                    this.viewWarehouse();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个项目。", "LinkProjectPlugin_64", "dcs-dcsplat-formplugin"));
                    return;
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Dispatches the registered controls. Logout only asks for confirmation here; the actual
        // logout happens in confirmCallBack on Yes.
        switch (source.getKey()) {
            case BTN_SWITCH_LOGIN:
                this.switchLogin();

                break;
            case BTN_REMOVE_CACHE:
                this.removeCache();

                break;
            case BTN_GUIDE:
                this.openGuide();

                break;
            case BTN_SWITCH_LOGOUT:
                ConfirmCallBackListener confirmCallBacksLogout = new ConfirmCallBackListener(LOG_OUT_CALLBACK, this);
                String confirmTipLogout = ResManager.loadKDString("确认退出当前GitLab账号？", "LinkProjectPlugin_67", "dcs-dcsplat-formplugin");
                this.getView().showConfirm(confirmTipLogout, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacksLogout);
                break;


        }
    }

    private void openGuide() {
        // The guide address is read from the "dcs" app cache under linkProjectUrl. Nothing opens
        // when it is absent or empty.
        IAppCache cache = AppCache.get("dcs");
        String url = cache.get("linkProjectUrl", String.class);
        if (url != null && !"".equals(url)) {
            this.getView().openUrl(url);
        }
    }

    private void removeCache() {
        // Removes the cached linked-project JSON and this user's GitLab login entry, keyed by
        // "gitlab_login_info_" plus the current user id. The view is not refreshed here, so the
        // grid and buttons stay as they were until the next refresh.
        IAppCache cache = AppCache.get("dcs");
        cache.remove("link_project_list");
        long currUserId = RequestContext.get().getCurrUserId();
        cache.remove("gitlab_login_info_" + currUserId);
    }

    private void switchLogin() {
        this.openLoginForm();
    }

    /**
     * After the account is logged out, initData re-evaluates the setup status so that the buttons
     * and header match the new login state.
     */
    private void switchLogout() {
        AppCacheUtil.logoutAccount();
        this.initData();
    }

    /**
     * Public so it can be called from outside this plugin. The login form's close comes back as
     * SELECT_LOGIN_CLOSE_CALLBACK, and only non-null return data counts as a completed login.
     */
    public void openLoginForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_gitlogin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_LOGIN_CLOSE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Manual relate path, opened from the toolbar. Unlike autoQueryProject, an empty list shows a
     * tip naming the ISV code used, and an error code or an exception shows an error notification.
     */
    private void queryProject() {
        try {
            QueryRelateProject requestBody = this.getRequestBody();
            if (requestBody == null) {
                this.openLoginForm();
                return;
            }

            CustomApiResult<String> customApiResult = DcsApiRequestUtil.queryProject(requestBody);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    JSONArray projects = JSON.parseArray(data);
                    if (projects.size() > 0) {
                        this.openSelectProjectForm(projects, false);
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("未查询到开发商标识为“%s”的可关联项目。", "LinkProjectPlugin_53", "dcs-dcsplat-formplugin"), requestBody.getIsvCode()));
                    }
                }
            } else {
                logger.error("查询可关联项目失败{}", customApiResult.getMessage());
                this.getView().showErrorNotification(customApiResult.getMessage());
            }
        } catch (Exception e) {
            logger.error("查询可关联项目异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("查询可关联项目异常。", "LinkProjectPlugin_19", "dcs-dcsplat-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The production-environment and no-ISV callbacks close the view whatever button was
        // pressed. Opening the platform URL and logging out need a Yes result, compared by enum
        // name, and cancel-relate compares the enum value directly.
        super.confirmCallBack(messageBoxClosedEvent);
        if (PROD_CONFIRM_CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        } else if (ISV_CODE_CONFIRM_CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            // 打开开发商标识注册表单
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_isv_register");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_ISV));
            this.getView().showForm(formShowParameter);
        } else if (CAN_NOT_USE_DCS_CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        } else if (OPEN_DCS_URL_CALLBACK.equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResult().name())) {
            this.getView().openUrl(this.getDcsUrl());
        } else if (CANCEL_RELATE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The selected row is read again at confirm time, so a selection change made while the
            // dialog was open decides which project is unlinked.
            EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
            int[] rows = entryEntity.getSelectRows();
            DynamicObject selectedData = this.getModel().getEntryRowEntity("entryentity", rows[0]);
            // The request body is rebuilt from the current login info when the callback fires, not
            // taken from the moment the button was clicked.
            RelateProject relateProject = new RelateProject(this.getRequestBody());
            relateProject.setProjectId(selectedData.getLong("projectid"));
            this.cancelRelate(relateProject);
        } else if (LOG_OUT_CALLBACK.equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResult().name())) {
            this.switchLogout();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Each case builds a fresh request object from the current login info and hands the child
        // form's return data to the matching handler. Those handlers all return early on null
        // data, meaning the child was closed without a result.
        if (null != closedCallBackEvent) {
            String actionId = closedCallBackEvent.getActionId();
            if (null != actionId && !actionId.isEmpty()) {
                switch (actionId) {
                    case SELECT_PROJECT_CLOSE_CALLBACK:
                        RelateProject relateProject = new RelateProject(this.getRequestBody());
                        this.relateProject(relateProject, closedCallBackEvent.getReturnData());

                        break;
                    case SELECT_PATCH_CLOSE_CALLBACK:
                        RelateProject patchRelation = new RelateProject(this.getRequestBody());
                        this.queryLadderRelation(patchRelation, closedCallBackEvent.getReturnData());

                        break;
                    case SELECT_ENV_CLOSE_CALLBACK:
                        RelateProject envRelation = new RelateProject(this.getRequestBody());
                        this.pushLadder(envRelation, closedCallBackEvent.getReturnData());

                        break;
                    case SELECT_LOGIN_CLOSE_CALLBACK:
                        if (closedCallBackEvent.getReturnData() != null) {
                            // The flag is put before setGitLabUser because setGitLabUser →
                            // setViewData → checkExistProject is where the flag is read and
                            // removed.
                            getPageCache().put(CACHE_LOGIN_AUTO_CHECK_PENDING, "true");
                            this.setGitLabUser();
                        }

                        break;
                    case SELECT_BUILD_CODE_CLOSE_CALLBACK:
                        RelateProject buildRelation = new RelateProject(this.getRequestBody());
                        this.fullBuild(buildRelation, closedCallBackEvent.getReturnData());

                        break;
                    case KEY_CALLBACK_ISV:
                        // Runs after the ISV register form closes, whatever it returned.
                        this.checkIsvCode();

                        break;
                    case JARBUILD_CLOSE_CALLBACK:
                        RelateProject relateProjectBuild = new RelateProject(this.getRequestBody());
                        this.jarBuild(relateProjectBuild, closedCallBackEvent.getReturnData());

                        break;
                    case SWITCH_BRANCH_CLOSE_CALLBACK:
                        ModifyProjectBranchRequst relateProjectSwitch = new ModifyProjectBranchRequst(this.getRequestBody());
                        this.switchBranch(relateProjectSwitch, closedCallBackEvent.getReturnData());
                        break;
                }
            }
        }
    }

    /**
     * The return map must hold branchName and a Long projectid; a cast or key problem lands in the
     * catch. On success init reloads the view. The finally block then refreshes the grid again on
     * every outcome, including errors.
     */
    private void switchBranch(ModifyProjectBranchRequst relateProject, Object returnData) {
        if (returnData == null) {
            return;
        }
        try {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            relateProject.setBranchName(returnMap.get("branchName").toString());
            relateProject.setProjectId((Long) returnMap.get("projectid"));
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.modifyBranch(relateProject);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    logger.info("switchBranch", relateProject.getProjectId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("切换默认分支成功。", "LinkProjectPlugin_71", "dcs-dcsplat-formplugin"));
                    this.init();
                }
            } else {
                logger.error("switchBranch{}", customApiResult.getMessage());
                this.getView().showErrorNotification(customApiResult.getMessage());
            }

        } catch (Exception e) {
            logger.error("switchBranch", e);
            this.getView().showErrorNotification(ResManager.loadKDString("切换分支异常:%s。", "LinkProjectPlugin_72", "dcs-dcsplat-formplugin", e.getMessage()));
        } finally {
            this.checkExistProject();
        }
    }

    /**
     * Builds a code-only build request for the branch chosen in the jar build form. The project id
     * comes from the page-cache key written by showJarBuild; if that key is absent, Long.valueOf
     * throws and the catch shows the error.
     */
    private void jarBuild(RelateProject relateProject, Object returnData) {
        if (returnData == null) {
            return;
        }
        try {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // buildversion is optional: it is set on the request only when the form returned one.
            String buildVersion = (String) returnMap.get("buildversion");
            BuildVersionRequest buildProject = new BuildVersionRequest(relateProject);
            buildProject.setBranch((String) returnMap.get("branchName"));
            if (buildVersion != null) {
                buildProject.setBuildVersion(buildVersion);
            }
            String projectId = this.getPageCache().get("current_build_project_id");
            buildProject.setProjectId(Long.valueOf(projectId));
            buildProject.setBuildContent("code");
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.startBuild(buildProject);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    logger.info("项目:{}发起构建成功", relateProject.getProjectId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("发起构建成功。", "LinkProjectPlugin_56", "dcs-dcsplat-formplugin"));
                }
            } else {
                logger.error("jar构建失败{}", customApiResult.getMessage());
                this.getView().showErrorNotification(customApiResult.getMessage());
            }
        } catch (Exception e) {
            logger.error("发起构建异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("发起构建异常:%s。", "LinkProjectPlugin_21", "dcs-dcsplat-formplugin", e));
        } finally {
            // The grid is refreshed on success, error code and exception alike, so the last build
            // columns are up to date.
            this.checkExistProject();
        }
    }

    private void checkIsvCode() {
        // Missing ISV info or an ISV info without id ends in a message whose confirmation closes
        // the view. Otherwise init restarts the normal flow.
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if (isvInfo == null || isvInfo.getId() == null) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CAN_NOT_USE_DCS_CLOSE_CALLBACK, this);
            this.getView().showMessage(ResManager.loadKDString("检测到系统仍未设置开发商标识，协同开发平台不可用，页面即将关闭。", "LinkProjectPlugin_55", "dcs-dcsplat-formplugin"), MessageTypes.Default, confirmCallBackListener);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("检测到系统已经设置开发商标识。", "LinkProjectPlugin_54", "dcs-dcsplat-formplugin"));
            this.init();
        }

    }

    /**
     * codeBuild decides the content. Example: true gives "metadataAndCode" and false gives
     * "metadata". A missing codeBuild fails on unboxing and is reported through the catch. The
     * project id comes from the page-cache key written by buildAll.
     */
    private void fullBuild(RelateProject relateProject, Object returnData) {
        if (returnData == null) {
            return;
        }
        try {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            Boolean buildCode = (Boolean) returnMap.get("codeBuild");
            String buildVersion = (String) returnMap.get("buildversion");
            BuildVersionRequest buildProject = new BuildVersionRequest(relateProject);
            String projectId = this.getPageCache().get("current_build_project_id");
            buildProject.setProjectId(Long.valueOf(projectId));
            buildProject.setBranch((String) returnMap.get("branchName"));
            if (buildVersion != null) {
                buildProject.setBuildVersion(buildVersion);
            }
            String buildContent = null;
            if (buildCode) {
                buildContent = METADATAANDCODE;
            } else {
                buildContent = METADATA;
            }
            buildProject.setBuildContent(buildContent);
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.startBuild(buildProject);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    logger.error("项目:{}发起构建成功", relateProject.getProjectId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("发起构建成功。", "LinkProjectPlugin_56", "dcs-dcsplat-formplugin"));
                }
            } else {
                logger.error("全量构建失败{}", customApiResult.getMessage());
                this.getView().showErrorNotification(customApiResult.getMessage());
            }
        } catch (Exception e) {
            logger.error("发起构建异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("发起构建异常:%s。", "LinkProjectPlugin_21", "dcs-dcsplat-formplugin", e));
        } finally {
            this.checkExistProject();
        }
    }

    /**
     * Reached when the environment picker closes. buildId and projectId come from the page-cache
     * keys that queryLadderRelation wrote before opening the picker, and the push domain comes
     * from the chosen environment's domain field.
     */
    private void pushLadder(RelateProject relateProject, Object returnData) {
        if (returnData == null) {
            return;
        }
        DynamicObject selectedEnv = (DynamicObject) returnData;
        PushLadder pushLadder = new PushLadder(relateProject);
        pushLadder.setBuildId(Long.valueOf(this.getPageCache().get("buildId")));
        pushLadder.setProjectId(Long.valueOf(this.getPageCache().get("projectId")));
        pushLadder.setPushDomain(selectedEnv.getString("domain"));
        try {
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.pushLadder(pushLadder);
            if ("0".equals(customApiResult.getErrorCode())) {
                String data = customApiResult.getData();
                if (data != null && !"".equals(data)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("补丁推送成功。", "LinkProjectPlugin_22", "dcs-dcsplat-formplugin"));
                }
            } else {
                logger.error("补丁推送失败{}", customApiResult.getMessage());
                this.getView().showErrorNotification(customApiResult.getMessage());
            }
        } catch (Exception e) {
            logger.error("推送天梯异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("推送天梯异常。", "LinkProjectPlugin_16", "dcs-dcsplat-formplugin"));
        }

    }

    /**
     * Takes one of two paths by the patch's deploymodel. "private" pushes straight to the private
     * cloud and ends here. Any other value asks for the related environments, opens the picker,
     * and finishes in pushLadder(RelateProject, Object) when the picker closes.
     */
    private void queryLadderRelation(RelateProject relateProject, Object returnData) {
        if (returnData == null) {
            return;
        }
        Map selectedPatch = (Map) returnData;
        PushLadder pushLadder = new PushLadder(relateProject);
        pushLadder.setBuildId((Long) selectedPatch.get("id"));
        pushLadder.setProjectId((Long) selectedPatch.get("projectid"));
        if ("private".equals(selectedPatch.get("deploymodel"))) {
            try {
                CustomApiResult<String> customApiResultRelation = DcsApiRequestUtil.pushPrivateCloud(pushLadder);
                if ("0".equals(customApiResultRelation.getErrorCode())) {
                    String data = customApiResultRelation.getData();
                    if (data != null && !"".equals(data)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("补丁推送成功。", "LinkProjectPlugin_22", "dcs-dcsplat-formplugin"));
                    }
                } else {
                    logger.error("查询关联环境错误{}", customApiResultRelation.getMessage());
                    this.getView().showErrorNotification(customApiResultRelation.getMessage());
                }
            } catch (Exception e) {
                logger.error("查询关联环境异常", e);
                this.getView().showErrorNotification(ResManager.loadKDString("查询关联环境异常。", "LinkProjectPlugin_24", "dcs-dcsplat-formplugin"));
            }
        } else {
            try {
                // The ids are stored as strings before the request because the picker's close
                // arrives in a later request, and only the page cache carries them across.
                this.getPageCache().put("buildId", String.valueOf(selectedPatch.get("id")));
                this.getPageCache().put("projectId", String.valueOf(selectedPatch.get("projectid")));
                CustomApiResult<String> customApiResultRelation = DcsApiRequestUtil.queryLadderRelation(pushLadder);
                if ("0".equals(customApiResultRelation.getErrorCode())) {
                    String data = customApiResultRelation.getData();
                    if (data != null && !"".equals(data)) {
                        JSONArray envs = JSON.parseArray(data);
                        if (envs.size() > 0) {
                            FormShowParameter showParameter = new FormShowParameter();
                            showParameter.setFormId("dcsplat_selectenv");
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            StyleCss styleCss = new StyleCss();
                            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                            showParameter.setCustomParam("envs", envs);
                            showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_ENV_CLOSE_CALLBACK));
                            this.getView().showForm(showParameter);
                        } else {
                            logger.error("未查询到关联环境");
                            this.getView().showErrorNotification(ResManager.loadKDString("未查询到关联环境。", "LinkProjectPlugin_23", "dcs-dcsplat-formplugin"));
                        }
                    }
                } else {
                    logger.error("查询关联环境错误{}", customApiResultRelation.getMessage());
                    this.getView().showErrorNotification(customApiResultRelation.getMessage());
                }
            } catch (Exception e) {
                logger.error("查询关联环境异常", e);
                this.getView().showErrorNotification(ResManager.loadKDString("查询关联环境异常。", "LinkProjectPlugin_24", "dcs-dcsplat-formplugin"));
            }

        }
    }

    private void relateProject(RelateProject relateProject, Object returnData) {
        if (returnData == null) {
            return;
        }
        // A distributed lock with a fixed name, so relate attempts on different sessions run one
        // at a time. The finally block unlocks on every exit, including the early return after a
        // scope conflict.
        DLock lock = DLock.create("link_project_dcs_relateProject", "relate dcs project lock");
        lock.lock();
        try {
            // 同步已关联项目
            this.checkExistProject();

            DynamicObject selectedProject = (DynamicObject) returnData;
            relateProject.setProjectId(selectedProject.getLong("id"));
            // A true result means the selected project conflicts with an existing link;
            // checkControlScope has already shown the reason.
            if (this.checkControlScope(selectedProject)) {
                return;
            }
            try {
                CustomApiResult<String> customApiResult = DcsApiRequestUtil.relateProject(relateProject);
                if ("0".equals(customApiResult.getErrorCode())) {
                    String data = customApiResult.getData();
                    if (data != null && !"".equals(data)) {
                        // The local record is numbered by the code rule of dcsplat_linkproject.
                        // The current user is set as creator and auditor, the current time as
                        // audit date, and billstatus is set to "A".
                        DynamicObject linkProject = BusinessDataServiceHelper.newDynamicObject("dcsplat_linkproject");
                        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("dcsplat_linkproject", linkProject, null);
                        String billNO = CodeRuleServiceHelper.getNumber(codeRule, linkProject);
                        linkProject.set("billno", billNO);
                        linkProject.set("project", selectedProject.getString("id"));
                        linkProject.set("creator", RequestContext.get().getCurrUserId());
                        linkProject.set("auditor", RequestContext.get().getCurrUserId());
                        linkProject.set("auditdate", TimeServiceHelper.now().getTime());
                        linkProject.set("billstatus", "A");
                        DynamicObject[] dyObjSaves = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{linkProject});
                        // A non-empty save result counts as success. init then reloads everything,
                        // and when the selected project's dblinkaudit flag is set, the user is
                        // told that the link still needs confirmation on the platform.
                        if (dyObjSaves != null && dyObjSaves.length > 0) {
                            this.init();
                            // 提示dcs同意关联
                            if (selectedProject.getBoolean("dblinkaudit")) {
                                // 如果审批开关开启
                                showRelatedMessage();
                            }
                        } else {

                            this.getView().showErrorNotification(ResManager.loadKDString("保存已关联项目信息失败。", "LinkProjectPlugin_57", "dcs-dcsplat-formplugin"));
                        }
                    }
                } else {
                    logger.error("关联项目失败{}", customApiResult.getMessage());
                    this.getView().showErrorNotification(customApiResult.getMessage());
                }
            } catch (Exception e) {
                logger.error("关联项目异常", e);
                this.getView().showErrorNotification(ResManager.loadKDString("关联项目异常。", "LinkProjectPlugin_26", "dcs-dcsplat-formplugin"));
            }
        } finally {
            lock.unlock();
        }
    }

    private void showRelatedMessage() {
        // The buttons are relabeled through btnNameMaps keyed by MessageBoxResult values. The #{0}
        // placeholder in the message is rendered as a "DCS" link to getDcsUrl. A Yes result is
        // handled under OPEN_DCS_URL_CALLBACK by opening the same address.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(OPEN_DCS_URL_CALLBACK, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "LinkProjectPlugin_33", "dcs-dcsplat-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("前往DCS", "LinkProjectPlugin_34", "dcs-dcsplat-formplugin"));
        String tempMsg = ResManager.loadKDString("申请关联成功。请检查项目的关联状态，状态为“已关联”时可正常使用。若状态为“待确认”，请前往#{0} 使用“项目管理员”账号确认关联。", "LinkProjectPlugin_35", "dcs-dcsplat-formplugin");
        List<MessageBoxLink> msgLinks = new ArrayList<>();
        MessageBoxLink messageBoxLink = new MessageBoxLink();
        messageBoxLink.setText("DCS");
        messageBoxLink.setUrl(getDcsUrl());
        msgLinks.add(messageBoxLink);
        this.getView().showConfirm(tempMsg, msgLinks, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, btnNameMaps);
    }

    /**
     * 判断所选项目是否可以关联
     *
     * @return true--项目不可关联；false---项目可关联
     */
    private boolean checkControlScope(DynamicObject selectedProject) {
        // Full control counts as present when the grid is empty or any row has scope "all".
        // Examples: an empty grid with "all" selected is allowed. An existing "all" row blocks any
        // "all" or "part" selection. Only part rows plus an "all" selection is blocked and names
        // the first row.
        DynamicObjectCollection projects = this.getModel().getEntryEntity("entryentity");
        HashMap<String, String> cloudMap = new HashMap<>();
        boolean existFullControlCloud = false;
        if (projects.size() == 0) {
            existFullControlCloud = true;
        }
        String cloudsSelected = selectedProject.getString("clouds");
        String controlScopeSelected = selectedProject.getString("controlscope");
        for (DynamicObject project : projects) {
            String clouds = project.getString("clouds");
            String controlScope = project.getString("controlscope");
            if ("all".equals(controlScope)) {
                existFullControlCloud = true;
                if ("all".equals(controlScopeSelected) || "part".equals(controlScopeSelected)) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("当前数据中心已经与项目“%s”申请关联，请先解除关联后再申请关联其他项目。", "LinkProjectPlugin_58", "dcs-dcsplat-formplugin")
                            , project.getString("number")));
                    return true;
                }
            }
            if (clouds != null && !"".equals(clouds)) {
                JSONArray jsonArray = JSONObject.parseArray(clouds);
                if (jsonArray.size() > 0) {
                    for (Object cloudObj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) cloudObj;
                        String limitCloudName = jsonObject.getString("limitCloudName");
                        String limitCloudNumber = jsonObject.getString("limitCloudNumber");
                        // cloudMap gathers every cloud number already limited by linked rows. For
                        // a repeated number, the first name seen is kept.
                        if (!cloudMap.containsKey(limitCloudNumber)) {
                            cloudMap.put(limitCloudNumber, limitCloudName);
                        }
                    }
                }
            }
        }
        if (!existFullControlCloud && "all".equals(controlScopeSelected)) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("当前数据中心已经与项目“%s”申请关联，请先解除关联后再申请关联其他项目。", "LinkProjectPlugin_58", "dcs-dcsplat-formplugin")
                    , projects.size() > 0 ? projects.get(0).getString("number") : ""));
            return true;
        }
        // 判断冲突项（拦截）
        if (cloudsSelected != null && !"".equals(cloudsSelected)) {
            JSONArray jsonArray = JSONObject.parseArray(cloudsSelected);
            if (jsonArray.size() > 0) {
                for (Object cloudObj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) cloudObj;
                    String limitCloudName = jsonObject.getString("limitCloudName");
                    String limitCloudNumber = jsonObject.getString("limitCloudNumber");
                    // A selected cloud already in the map is a conflict. Example: linked clouds C1
                    // and C2 with selected C2 is blocked on C2. Because each new number is added
                    // to the map, a selection listing C3 twice is blocked on its second C3.
                    if (cloudMap.containsKey(limitCloudNumber)) {//当前选择的项目和已存在的项目有冲突，拦截
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("当前选择的项目和已关联项目的管控范围冲突（冲突云编码：%1$s；名称：%2$s）。",
                                        "LinkProjectPlugin_59", "dcs-dcsplat-formplugin")
                                , limitCloudNumber, limitCloudName));
                        return true;
                    } else {
                        cloudMap.put(limitCloudNumber, limitCloudName);
                    }
                }
            }
        }
        return false;

    }

    /**
     * Returns null only when no GitLab login info is cached. User or password may still be null
     * inside the result, which is why callers also check getGitAccount and getGitPassword.
     */
    private QueryRelateProject getRequestBody() {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo != null) {
            return getRequestBody(gitLabLoginInfo.getUser(), gitLabLoginInfo.getPwd());
        } else {
            return null;
        }
    }

    /**
     * Combines the current data-center account, the given GitLab credentials, the ISV code, the
     * current user and tenant, the domain URL, the database unique id and the product type into
     * one request body. Every platform call in this plugin starts from it.
     */
    private QueryRelateProject getRequestBody(String gitUser, String gitPwd) {
        QueryRelateProject relateProject = new QueryRelateProject();
        Account account = AppCacheUtil.getCurrentCenter();
        relateProject.setDbNumber(account.getAccountNumber());
        relateProject.setDbId(account.getAccountId());
        relateProject.setDbName(account.getAccountName());
        relateProject.setGitAccount(gitUser);
        relateProject.setGitPassword(gitPwd);
        relateProject.setIsvCode(MetaDataOperationUtil.getIsv());
        relateProject.setUserId(RequestContext.get().getCurrUserId());
        relateProject.setUserName(RequestContext.get().getUserName());
        relateProject.setTenant(RequestContext.get().getTenantId());
        relateProject.setDomain(UrlService.getDomainContextUrl());
        relateProject.setDbUniqueId(SysParamsUtil.getDbIdUniqueId());
        relateProject.setProductType(AppCacheUtil.getProductType());
        return relateProject;
    }

    private boolean isBizObjExt() {
        // True only when the form was opened with the custom parameter bizext equal to the string
        // "true".
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("bizext"));

    }

    private boolean isProductEnv() {
        // True only when the platform reports a production environment, the form has no plmstart
        // parameter, and the form is not a business-object extension as isBizObjExt defines it.
        return EnvTypeHelper.isProductEnv() && this.getView().getFormShowParameter().getCustomParam("plmstart") == null && !isBizObjExt();

    }

    /**
     * Like the other tab openers below, it checks only that login info exists, not that the
     * credentials are filled in. It then opens a new main tab with the project id as a custom
     * parameter.
     */
    private void showPatchList(Long projectId) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo == null) {
            this.openLoginForm();
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_patchlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("制品列表", "LinkProjectPlugin_60", "dcs-dcsplat-formplugin"));
        showParameter.setCustomParam("projectId", projectId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the push-record tab for the project, with the same login-info check as showPatchList.
     */
    private void showPushRecord(Long projectId) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo == null) {
            this.openLoginForm();
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_pushrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("推送记录", "LinkProjectPlugin_61", "dcs-dcsplat-formplugin"));
        showParameter.setCustomParam("projectId", projectId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the check-out history tab for the project, with the same login-info check as
     * showPatchList.
     */
    private void showCheckInManage(Long projectId) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo == null) {
            this.openLoginForm();
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_checkhistory");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("签出管理", "LinkProjectPlugin_73", "dcs-dcsplat-formplugin"));
        showParameter.setCustomParam("projectId", projectId);
        this.getView().showForm(showParameter);
    }

    /**
     * Serves all three log operations with one form, which receives only the project id; this is
     * the only tab opener here that sets no caption.
     */
    private void showBuildLog(Long projectId) {
        GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
        if (gitLabLoginInfo == null) {
            this.openLoginForm();
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_buildlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("projectId", projectId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the platform address from getDcsUrl, not a separate guide page.
     */
    private void openCreateProjectGuide() {
        this.getView().openUrl(getDcsUrl());
    }

    private String getDcsUrl() {
        // The environment type is initialized on first use when not yet set. "galaxy_cg" selects
        // the urlPrefix_cg parameter, every other type selects urlPrefix, and a blank result falls
        // back to DCS_URL.
        String envType = SysParamsUtil.getEnvType();
        if (envType == null) {
            envType = SysParamsUtil.initEnvType();
        }
        String url;
        if ("galaxy_cg".equals(envType)) {
            url = SysParamsUtil.getValue("urlPrefix_cg");
        } else {
            url = SysParamsUtil.getValue("urlPrefix");
        }
        if (StringUtils.isBlank(url)) {
            url = DCS_URL;
        }
        return url;
    }

    private void setLogOperation() {
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        // Runs for each cell the grid packages, and acts only on operation columns. Per row,
        // lastbuildresult "3" leaves only the running log visible, "2" only the error log, and "1"
        // only the success log; hidden items are also locked. Item keys are compared ignoring
        // case.
        entryGrid.addPackageDataListener(pkEvent -> {
            Object lastBuildResult = pkEvent.getRowData().get("lastbuildresult");
            if (pkEvent.getSource() instanceof OperationColumn) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // With no last build result, all three log items are hidden and locked, and
                    // continue skips the value checks below for those items.
                    if (lastBuildResult == null) {
                        if ("viewsuccesslog".equalsIgnoreCase(operationColItem.getOperationKey())
                                || "viewerrorlog".equalsIgnoreCase(operationColItem.getOperationKey())
                                || "viewruninglog".equalsIgnoreCase(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                            continue;
                        }
                    }
                    if (("viewsuccesslog".equalsIgnoreCase(operationColItem.getOperationKey())
                            || "viewerrorlog".equalsIgnoreCase(operationColItem.getOperationKey()))
                            && lastBuildResult.toString().equals("3")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                    if (("viewsuccesslog".equalsIgnoreCase(operationColItem.getOperationKey()) || "viewruninglog".equalsIgnoreCase(operationColItem.getOperationKey()))
                            && lastBuildResult.toString().equals("2")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                    if (("viewerrorlog".equalsIgnoreCase(operationColItem.getOperationKey()) || "viewruninglog".equalsIgnoreCase(operationColItem.getOperationKey()))
                            && lastBuildResult.toString().equals("1")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }
}
