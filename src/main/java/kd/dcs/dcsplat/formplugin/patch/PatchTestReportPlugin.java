/*
 * Drives a form for a build result's release review report. beforeBindData loads the saved report
 * through DcsApiHelper, or generates preset check rows when none exists. It fills three entry
 * grids: requirements, package checks and operation history. It then enables or disables controls
 * by the status code. Toolbar clicks save, submit, unsubmit, audit or reject through
 * DcsApiRequestUtil, and import requirement rows from popups or from the previous report. The
 * model fields "reportid" and "status" carry state between these steps. Submit validates and saves
 * before it changes status. Reject first opens a reason popup, and closedCallBack applies the
 * status change when that popup closes.
 */
package kd.dcs.dcsplat.formplugin.patch;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.MemberInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.model.testreport.CheckInfo;
import kd.dcs.dcsplat.common.model.testreport.CheckPackageInfo;
import kd.dcs.dcsplat.common.model.testreport.ModifyRecord;
import kd.dcs.dcsplat.common.model.testreport.TestReport;
import kd.dcs.dcsplat.common.model.testreport.TestReportRequest;
import kd.dcs.dcsplat.common.request.TestReportStatusRequest;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;
import kd.dcs.dcsplat.common.utils.TestReportUtil;

/**
 * 制品发布评审报告插件
 */
public class PatchTestReportPlugin extends AbstractFormPlugin {

    /**
     * Used by changeReportStatus, changeTestReportStatus, importLastRequire and saveTestReport to
     * log failures alongside the notification the user sees.
     */
    private static final Log logger = LogFactory.getLog(PatchTestReportPlugin.class);

    /**
     * Requirement list grid: filled by fullCheckList, checked by checkContent and serialized by
     * saveTestReport.
     */
    private static final String ENTRYENTITYCHECKLIST = "entryentity";

    /**
     * Package check grid, one row per check id; checkContent requires every row's ispass to be
     * true before a submit.
     */
    private static final String ENTRYENTITYPACKAGE = "entryentity1";

    /**
     * Operation history grid, appended by fullTestReport from server records and by
     * addOperationTime after local actions.
     */
    private static final String ENTRYENTITYHISTORY = "entryentity2";

    /**
     * Page cache key; initData stores "1" here when it generated a new preset report and "0" when
     * it loaded an existing one.
     */
    private static final String ISNEW_FLAG = "isNew";

    //region 弹窗关闭回调参数

    private static final String REQUESTHISTORY_CLOSE_CALLBACK = "requesthistory_close_callback";

    /**
     * Action id for the PCS requirement popup; closedCallBack handles it exactly like the history
     * popup, merging returned CheckInfo rows.
     */
    private static final String PCSREQUEST_CLOSE_CALLBACK = "pcsrequest_close_callback";

    /**
     * Action id for the reject reason popup; closedCallBack passes its return data as the reason
     * to the "notpass" status change.
     */
    private static final String REFUSEREASON_CLOSE_CALLBACK = "refusereason_close_callback";

    //endregion

    /**
     * 预置检查项
     */
    private static final int[] NEW_REPORT_PRESET_CHECK_IDS = new int[]{1, 3, 4};


    /**
     * Registers item clicks for both toolbars, so itemClick receives keys from "toolbarap" (save,
     * submit, audit and others) and from "advcontoolbarap" (advconbaritemap).
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    /**
     * Fills the grids and sets control states before binding, so the view renders with the loaded
     * or preset report.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData();
    }

    /**
     * Reads the "projectId" and "buildResultId" custom params, which must arrive as Long or the
     * cast fails. Fetches the report, then fills either the saved or the preset content and
     * applies status and lock rules. Any exception ends in one "初始化失败" notification carrying its
     * message.
     */
    private void initData() {
        try {
            //查询项目ID，制品号,报告
            Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
            Long buildResultId = (Long) this.getView().getFormShowParameter().getCustomParam("buildResultId");
            TestReport testReport = DcsApiHelper.getTestReport(projectId, buildResultId);
            String isNew_flag = "0";
            List<RelatedProjectInfo> relatedProjectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
            // An empty project list stops initialization here, so no grid is filled, no status
            // rule is applied and the label text stays unset.
            if (relatedProjectInfoList == null || relatedProjectInfoList.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }
            // Finds the project entry whose id equals projectId; a null projectId throws
            // NullPointerException here, which the catch below reports.
            RelatedProjectInfo relatedProjectInfo = relatedProjectInfoList.stream().filter(c -> projectId.equals(c.getProjectId())).findFirst().orElse(null);
            if (relatedProjectInfo != null) {
                this.getModel().setValue("projectname", relatedProjectInfo.getProjectName());
                // With PCS links, manual add is hidden and delete shown; changeCheckEditStatus
                // below applies the same itemadd rule again.
                if (relatedProjectInfo.getLinkPcsInfoList() != null && relatedProjectInfo.getLinkPcsInfoList().size() > 0) {
                    //设置控件状态
                    this.getView().setVisible(false, new String[]{"itemadd"});
                    this.getView().setVisible(true, new String[]{"itemdelete"});
                }
            }

            //结构化填充评审报告信息
            if (testReport != null && testReport.getCheckPackageList() != null) {
                fullTestReport(testReport);
            } else {
                fullNewTestReport();
                isNew_flag = "1";
                getModel().setValue("status", "");
            }
            // Stores "1" or "0" as set by whichever branch ran above.
            getView().getPageCache().put(ISNEW_FLAG, isNew_flag);
            changeCheckEditStatus(relatedProjectInfo);
            // Status is read back from the model so it matches whichever branch ran.
            // changeControlEnable switches on it, and a switch on a null String throws
            // NullPointerException, which the catch would report.
            String status = (String) this.getModel().getValue("status");
            // A status code that matches no case leaves control states as they were.
            changeControlEnable(status);
            // Must run after the grids are filled, because it locks requirement names row by row
            // over the rows present now.
            checkRequireLock();
            //设置第一个标签的内容
            setLabelText();
        } catch (Exception e) {
            // Shows the localized prefix with the exception message in place of %s.
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("初始化失败，%s", "PatchTestReportPlugin_18", "dcs-dcsplat-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Dispatches on the clicked item key; keys without a case do nothing, and any exception from a
     * branch becomes one "操作失败" notification.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        try {
            super.itemClick(evt);

            switch (evt.getItemKey()) {
                case "bar_save":
                    // saveTestReport shows its own validation and server errors, so only success
                    // is announced here.
                    if (saveTestReport()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PatchTestReportPlugin_0", "dcs-dcsplat-formplugin", new Object[0]));
                    }
                    break;
                case "itemadd":
                    addCheckListLine();
                    break;
                case "advconbaritemap":
                    openHistoryRequire();
                    break;
                case "bar_import":
                    openPcsRequire();
                    break;
                case "bt_importlastrequire":
                    //导入上次评审报告需求清单
                    importLastRequire();
                    break;
                case "clear":
                    // Removes every requirement row from the model only; the server copy changes
                    // only when the report is saved again.
                    this.getModel().deleteEntryData(ENTRYENTITYCHECKLIST);
                    break;
                case "bar_submit":
                    // Submit order: validate content, then save so the server holds the current
                    // rows and a reportid, and only a successful save leads to the submit status
                    // change.
                    if (checkContent()) {
                        if (saveTestReport()) {
                            changeReportStatus("submit", null);
                        }
                    }
                    break;
                case "bar_unsubmit":
                    // Unsubmit has no permission check here; changeTestReportStatus reports any
                    // refusal returned by the server.
                    changeReportStatus("unsubmit", null);
                    break;
                case "bar_audit":
                    // Audit requires the current member's test report permission to equal "1" (see
                    // checkPermission).
                    if (checkPermission()) {
                        changeReportStatus("audit", null);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户无权限操作。", "PatchTestReportPlugin_1", "dcs-dcsplat-formplugin", new Object[0]));
                    }
                    break;
                case "bar_nopass":
                    // Reject changes nothing yet: it opens a modal reason form, and closedCallBack
                    // calls changeReportStatus("notpass", reason) once the form returns data.
                    if (checkPermission()) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("dcsplat_refusereason");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCaption(ResManager.loadKDString("驳回原因", "PatchTestReportPlugin_11", "dcs-dcsplat-formplugin", new Object[0]));
                        showParameter.setCloseCallBack(new CloseCallBack(this, REFUSEREASON_CLOSE_CALLBACK));
                        this.getView().showForm(showParameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户无权限操作。", "PatchTestReportPlugin_1", "dcs-dcsplat-formplugin", new Object[0]));
                    }
                    break;
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败，%s", "PatchTestReportPlugin_19", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }

    }

    /**
     * 设置标签内容
     */
    private void setLabelText() {
        // Shows the localized rule text in "labelap"; the rules are joined with \r\n so each shows
        // on its own line.
        Label label = this.getView().getControl("labelap");
        label.setText(ResManager.loadKDString("1）定制开发公有云项目需要填写发布评审报告并审核通过后才可以将制品推送到天梯提单部署。" + "\r\n" + "2）针对同一项目的制品发布评审报告，自审核通过之时起，24小时内具备有效性，此期间无需重复审核。" + "\r\n" + "3）需注意，仅当发布评审报告对应同一项目同一需求时，方可免审推送；若需求存在差异，则必须完成审核后再行推送。",
                "PatchTestReportPlugin_23", "dcs-dcsplat-formplugin", new Object[0]));
    }

    /**
     * 校验内容填写是否正确
     */
    private boolean checkContent() {
        // Requires at least one requirement row and every package check row passed. An empty
        // package grid passes this check. Requirement titles are checked later in saveTestReport.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITYCHECKLIST);
        if (entrys == null || entrys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写需求清单。", "PatchTestReportPlugin_12", "dcs-dcsplat-formplugin", new Object[0]));
            return false;
        }
        DynamicObjectCollection entryPackage = this.getModel().getEntryEntity(ENTRYENTITYPACKAGE);
        // Stops at the first row with ispass false, showing one tip however many rows fail.
        for (DynamicObject entry : entryPackage) {
            if (!entry.getBoolean("ispass")) {
                this.getView().showTipNotification(ResManager.loadKDString("安装包检查需要全部通过。", "PatchTestReportPlugin_13", "dcs-dcsplat-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * 添加需求清单行
     */
    private void addCheckListLine() {
        // Adds one blank requirement row stamped with the current member name and the current
        // time. Errors, including GetDcsUserInfo's unlinked-project exception thrown before any
        // row exists, end in an error notification.
        try {
            //查询项目ID
            Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
            MemberInfo memberInfo = GetDcsUserInfo(projectId);
            // The row is created even when no member matches the login; only addperson stays empty
            // then.
            int index = this.getModel().createNewEntryRow(ENTRYENTITYCHECKLIST);
            if (memberInfo != null) {
                this.getModel().setValue("addperson", memberInfo.getMemberName(), index);
            }
            LocalDateTime date = LocalDateTime.now();
            // Converts the current LocalDateTime to java.util.Date through the system default zone
            // for the addtime field.
            this.getModel().setValue("addtime", Date.from(date.atZone(ZoneId.systemDefault()).toInstant()), index);
        } catch (Exception ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("添加需求清单失败，%s", "PatchTestReportPlugin_20", "dcs-dcsplat-formplugin", new Object[0]), ex.getMessage()));
        }

    }

    /**
     * 校验需求是否已锁定
     */
    private void checkRequireLock() {
        // Read once at the start, so only rows present now are locked; callers that add rows call
        // this again afterwards.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITYCHECKLIST);
        //查询项目ID
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        //缓存读取项目配置表信息
        List<RelatedProjectInfo> relatedProjectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
        // Same unlinked check as initData: an empty project list shows the error and leaves lock
        // state unchanged.
        if (relatedProjectInfoList == null || relatedProjectInfoList.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        RelatedProjectInfo relatedProjectInfo = relatedProjectInfoList.stream().filter(c -> projectId.equals(c.getProjectId())).findFirst().orElse(null);
        // PCS-linked projects get read-only requirement names on every current row and a visible
        // requirecode column; otherwise requirecode is hidden and names stay editable.
        if (relatedProjectInfo != null && relatedProjectInfo.getLinkPcsInfoList() != null && relatedProjectInfo.getLinkPcsInfoList().size() > 0) {
            //锁定需求名称至只读
            int rowCount = entrys.size();
            for (int i = 0; i < rowCount; i++) {
                // The row index limits the disable to that row's requirename cell.
                getView().setEnable(Boolean.FALSE, i, "requirename");
            }
            getView().setVisible(Boolean.TRUE, "requirecode");
        } else {
            getView().setVisible(Boolean.FALSE, "requirecode");
        }
    }

    /**
     * 校验当前登录用户是否有修改权限
     */
    private boolean checkPermission() {
        //查询项目ID
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        // GetDcsUserInfo throws when the project is no longer linked; both callers sit inside
        // itemClick's catch.
        MemberInfo memberInfo = GetDcsUserInfo(projectId);
        if (memberInfo == null || memberInfo.getTestRptPermission() == null) {
            return false;
        }
        // Case-insensitive compare, so only "1" grants permission; a missing member or null
        // permission returned false above.
        return "1".equalsIgnoreCase(memberInfo.getTestRptPermission());
    }

    /**
     * 更改评审报告状态
     */
    private void changeReportStatus(String operationKey, String desc) {
        // Shared path for submit, unsubmit, audit and notpass. It checks the project link,
        // resolves the member, asks the server to change status for "reportid", and on success
        // updates controls, status and history. Exceptions become a tip and a log entry.
        try {
            List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
            if (projectInfoList == null || projectInfoList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }
            //查询项目ID
            Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
            //查询当前用户信息
            MemberInfo memberInfo = GetDcsUserInfo(projectId);
            // Without a matching member nothing is sent, since the request needs the member name
            // as modify person.
            if (memberInfo == null) {
                getView().showTipNotification(ResManager.loadKDString("当前用户未关联项目，请先关联项目。", "PatchTestReportPlugin_2", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }
            String dcsUserName = memberInfo.getMemberName();
            //获取评审报告ID
            Long reportId = (Long) this.getModel().getValue("reportid");
            //调用接口更改评审报告状态
            String status = changeTestReportStatus(dcsUserName, operationKey, reportId, desc);
            // A blank status means changeTestReportStatus already showed an error, so the model
            // and controls are left untouched.
            if (StringUtils.isNotBlank(status)) {
                //弹出提示
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PatchTestReportPlugin_3", "dcs-dcsplat-formplugin", new Object[0]));
                //根据状态修改控件状态
                changeControlEnable(status);
                getModel().setValue("status", status);
                //操作记录增加一条
                addOperationTime(operationKey, memberInfo.getMemberName(), new Date(), desc);
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            logger.error("changeReportStatus", e);
        }
    }

    /**
     * 更改评审报告状态
     */
    public String changeTestReportStatus(String userName, String operationName, Long reportId, String desc) throws DcsplatException {
        // Sends reportId, operation name, user and a "yyyy-MM-dd HH:mm:ss" timestamp. Returns the
        // new status on success and "" on any failure, after showing the error. All exceptions are
        // caught here, so callers only ever see a return value.
        String status = "";
        try {
            TestReportStatusRequest testReportStatusRequest = new TestReportStatusRequest();
            testReportStatusRequest.setReportId(reportId);
            testReportStatusRequest.setOperationname(operationName);
            testReportStatusRequest.setModifyperson(userName);
            LocalDateTime currentDate = LocalDateTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            testReportStatusRequest.setModifydate(formatter.format(currentDate));
            testReportStatusRequest.setDesc(desc);
            DcsApiHelper.initRequest(testReportStatusRequest);
            CustomApiResult<String> customApiResult = DcsApiRequestUtil.changeTestReportStatus(testReportStatusRequest);
            if (!customApiResult.isStatus()) {
                // Server error code "301" is shown as already submitted and "302" as not in
                // submitted state; any other code shows the server's message.
                if (customApiResult.getErrorCode().equals("301")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前报告已经提交。", "PatchTestReportPlugin_4", "dcs-dcsplat-formplugin", new Object[0]));
                } else if (customApiResult.getErrorCode().equals("302")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前报告不处于提交状态。", "PatchTestReportPlugin_5", "dcs-dcsplat-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(customApiResult.getMessage());
                }
            } else {
                // The data is a JSON string value, so a JSON "B" (with quotes) becomes the plain
                // code B used by changeControlEnable.
                status = SerializationUtils.fromJsonString(customApiResult.getData(), String.class);
            }
        } catch (Exception e) {
            logger.error("changeTestReportStatus：" + e.getMessage(), e);
            this.getView().showErrorNotification(e.getMessage());
        }
        return status;
    }


    /**
     * 打开pcs需求
     */
    private void openPcsRequire() {
        // Opens the PCS requirement list only while the project is still linked and has PCS links.
        // Selected rows return through PCSREQUEST_CLOSE_CALLBACK.
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
        if (projectInfoList == null || projectInfoList.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        //查询项目ID
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        //缓存读取项目配置表信息
        List<RelatedProjectInfo> relatedProjectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
        RelatedProjectInfo relatedProjectInfo = relatedProjectInfoList.stream().filter(c -> projectId.equals(c.getProjectId())).findFirst().orElse(null);
        // Without PCS links there is nothing to import, so an error is shown and no form opens.
        if (relatedProjectInfo == null || relatedProjectInfo.getLinkPcsInfoList() == null || relatedProjectInfo.getLinkPcsInfoList().size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前项目未关联PCS项目，无法从PCS导入数据", "PatchTestReportPlugin_6", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        //弹窗需求清单
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_pcsrequirelist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("PCS需求", "PatchTestReportPlugin_7", "dcs-dcsplat-formplugin", new Object[0]));
        // The matched project entry is passed as JSON so the popup knows which PCS links to query.
        showParameter.setCustomParam("projectInfo", SerializationUtils.toJsonString(relatedProjectInfo));
        showParameter.setCloseCallBack(new CloseCallBack(this, PCSREQUEST_CLOSE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开历史需求
     */
    private void openHistoryRequire() {
        // Opens the history requirement list in a new tab with projectId and buildResultId; unlike
        // the PCS import, no PCS link is required.
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
        if (projectInfoList == null || projectInfoList.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
            return;
        }
        //查询项目ID
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_requesthistory");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("历史需求", "PatchTestReportPlugin_8", "dcs-dcsplat-formplugin", new Object[0]));
        showParameter.setCustomParam("projectId", projectId);
        //查询制品号
        Long buildResultId = (Long) this.getView().getFormShowParameter().getCustomParam("buildResultId");
        showParameter.setCustomParam("buildResultId", buildResultId);
        // Rows chosen there come back through REQUESTHISTORY_CLOSE_CALLBACK and merge like PCS
        // rows.
        showParameter.setCloseCallBack(new CloseCallBack(this, REQUESTHISTORY_CLOSE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 导入上次制品发布评审报告需求清单
     */
    private void importLastRequire() {
        // Merges the requirement list of the project's previous report into the grid, passing the
        // current reportid, which is null for a report never saved.
        try {
            List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
            if (projectInfoList == null || projectInfoList.isEmpty()) {
                // Thrown instead of returning so the unlinked message reaches the user through the
                // catch below.
                throw new RuntimeException(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
            }
            //查询项目ID，报告ID
            Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
            Long reportId = (Long) this.getModel().getValue("reportid");
            List<CheckInfo> checkInfoList = DcsApiHelper.getLastRequireList(projectId, reportId);
            // A null result shows "no data"; an empty list still reports success while adding no
            // rows.
            if (checkInfoList != null) {
                fullCheckList(checkInfoList);
                // Relocks names because fullCheckList may have added rows after the last lock
                // pass.
                checkRequireLock();
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "PatchTestReportPlugin_10", "dcs-dcsplat-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("未查询到历史制品发布评审报告需求清单数据。", "PatchTestReportPlugin_21", "dcs-dcsplat-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    /**
     * 弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Ignores events with no action id or no return data, so closing a popup without returning
        // anything changes nothing.
        super.closedCallBack(closedCallBackEvent);
        if (null == closedCallBackEvent) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != actionId && !actionId.isEmpty() && returnData != null) {
            switch (actionId) {
                case PCSREQUEST_CLOSE_CALLBACK:
                case REQUESTHISTORY_CLOSE_CALLBACK:
                    // Both requirement popups return a JSON array of CheckInfo; fullCheckList
                    // skips codes already in the grid.
                    List<CheckInfo> checkList = SerializationUtils.fromJsonStringToList(returnData.toString(), CheckInfo.class);
                    fullCheckList(checkList);
                    checkRequireLock();
                    break;
                case REFUSEREASON_CLOSE_CALLBACK:
                    //驳回
                    changeReportStatus("notpass", (String) returnData);
                    break;
            }
        }
    }

    /**
     * 根据pcs关联情况改变新增按钮是否可用
     */
    private void changeCheckEditStatus(RelatedProjectInfo relatedProjectInfo) {
        // PCS-linked projects import requirements through "bar_import" and cannot add rows by
        // hand; others get "itemadd" and no import button. A null project counts as not linked.
        if (relatedProjectInfo != null && relatedProjectInfo.getLinkPcsInfoList() != null && relatedProjectInfo.getLinkPcsInfoList().size() != 0) {
            this.getView().setVisible(false, new String[]{"itemadd"});
            this.getView().setVisible(true, new String[]{"bar_import"});
        } else {
            this.getView().setVisible(true, new String[]{"itemadd"});
            this.getView().setVisible(false, new String[]{"bar_import"});
        }
    }


    /**
     * 追加检查点数据
     */
    private void fullCheckList(List<CheckInfo> checkList) {
        // Appends rows, skipping any item whose non-blank requirecode already appears in the grid,
        // compared ignoring case. Items with a blank code are always added. Example: with R-1 in
        // the grid, incoming r-1 and R-2 add only R-2.
        if (checkList == null) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITYCHECKLIST);
        for (CheckInfo checkItem : checkList) {
            if (StringUtils.isNotBlank(checkItem.getRequirecode()) && entrys.stream().anyMatch(c -> checkItem.getRequirecode().equalsIgnoreCase(c.getString("requirecode")))) {
                continue;
            }
            int index = this.getModel().createNewEntryRow(ENTRYENTITYCHECKLIST);
            this.getModel().setValue("requirecode", checkItem.getRequirecode(), index);
            this.getModel().setValue("requirename", checkItem.getRequirename(), index);
            this.getModel().setValue("requiretype", checkItem.getRequiretype(), index);
            this.getModel().setValue("addperson", checkItem.getAddperson(), index);
            this.getModel().setValue("addtime", checkItem.getAddtime(), index);
            this.getModel().setValue("requireremark", checkItem.getRequireremark(), index);
            this.getModel().setValue("datasource", checkItem.getDatasource(), index);
        }
    }

    /**
     * 根据评审状态修改控件的锁定状态
     */
    private void changeControlEnable(String status) {
        // Maps status codes to control states. "" (new), "A" (set after save) and "E" open the
        // content and allow save and submit. "B" locks the content and allows unsubmit, audit and
        // reject. "C" disables all listed controls. Any other code changes nothing.
        switch (status) {
            case "":
            case "A":
                this.getView().setEnable(false, new String[]{"bar_audit"});
                this.getView().setEnable(false, new String[]{"bar_nopass"});
                this.getView().setEnable(false, new String[]{"bar_unsubmit"});
                this.getView().setEnable(true, new String[]{"desc"});
                this.getView().setEnable(true, new String[]{"remark"});
                this.getView().setEnable(true, new String[]{"flexpanelap1"});
                this.getView().setEnable(true, new String[]{"flexpanelap2"});
                this.getView().setEnable(true, new String[]{"bar_save"});
                this.getView().setEnable(true, new String[]{"bar_submit"});
                break;
            // Same enable and disable set as "" and "A".
            case "E":
                this.getView().setEnable(false, new String[]{"bar_audit"});
                this.getView().setEnable(false, new String[]{"bar_nopass"});
                this.getView().setEnable(false, new String[]{"bar_unsubmit"});
                this.getView().setEnable(true, new String[]{"desc"});
                this.getView().setEnable(true, new String[]{"remark"});
                this.getView().setEnable(true, new String[]{"bar_submit"});
                this.getView().setEnable(true, new String[]{"flexpanelap1"});
                this.getView().setEnable(true, new String[]{"flexpanelap2"});
                this.getView().setEnable(true, new String[]{"bar_save"});
                break;
            // Content panels, desc and remark are locked so the report cannot change while audit,
            // reject or unsubmit is pending.
            case "B":
                this.getView().setEnable(false, new String[]{"bar_save"});
                this.getView().setEnable(false, new String[]{"bar_submit"});
                this.getView().setEnable(false, new String[]{"flexpanelap1"});
                this.getView().setEnable(false, new String[]{"flexpanelap2"});
                this.getView().setEnable(false, new String[]{"desc"});
                this.getView().setEnable(false, new String[]{"remark"});
                this.getView().setEnable(true, new String[]{"bar_unsubmit"});
                this.getView().setEnable(true, new String[]{"bar_audit"});
                this.getView().setEnable(true, new String[]{"bar_nopass"});
                break;
            // Every action button and editable area is disabled, leaving the report read-only.
            case "C":
                this.getView().setEnable(false, new String[]{"bar_save"});
                this.getView().setEnable(false, new String[]{"bar_nopass"});
                this.getView().setEnable(false, new String[]{"bar_submit"});
                this.getView().setEnable(false, new String[]{"flexpanelap2"});
                this.getView().setEnable(false, new String[]{"flexpanelap1"});
                this.getView().setEnable(false, new String[]{"remark"});
                this.getView().setEnable(false, new String[]{"desc"});
                this.getView().setEnable(false, new String[]{"bar_audit"});
                this.getView().setEnable(false, new String[]{"bar_unsubmit"});
                break;
        }
    }

    /**
     * 全新填充评审报告中的所有信息（第一次新增的时候加载）
     */
    private void fullNewTestReport() {
        // Creates one unpassed package row per preset id, giving three rows for {1, 3, 4}. Each
        // row's content and event text comes from TestReportUtil by check id.
        for (int checkId : NEW_REPORT_PRESET_CHECK_IDS) {
            int index = this.getModel().createNewEntryRow(ENTRYENTITYPACKAGE);
            this.getModel().setValue("checkid", checkId, index);
            this.getModel().setValue("ispass", false, index);
            this.getModel().setValue("source", "preset", index);
            this.getModel().setValue("checkcontent", TestReportUtil.getCheckcontentByCheckId(checkId), index);
            this.getModel().setValue("eventdesc", TestReportUtil.getEventdescByCheckId(checkId), index);
        }
    }

    /**
     * 根据接口返回的评审报告对象填充评审报告中的所有信息
     */
    private void fullTestReport(TestReport testReport) {
        //填充评审报告状态
        this.getModel().setValue("status", testReport.getStatus());
        // Kept in the model so later saves update this report and status changes target it.
        this.getModel().setValue("reportid", testReport.getId());
        //填充评审报告备注
        this.getModel().setValue("remark", testReport.getRemark());
        //填充评审报告需求清单
        fullCheckList(testReport.getCheckList());
        //填充评审报告检查项
        for (CheckPackageInfo checkPackage : testReport.getCheckPackageList()) {
            int index = this.getModel().createNewEntryRow(ENTRYENTITYPACKAGE);
            this.getModel().setValue("checkid", checkPackage.getCheckId(), index);
            this.getModel().setValue("ispass", checkPackage.getIspass(), index);
            this.getModel().setValue("packagemark", checkPackage.getPackagemark(), index);
            this.getModel().setValue("source", checkPackage.getSource(), index);
            // Preset rows rebuild their text from TestReportUtil, matching saveTestReport, which
            // sends no text for preset rows; only custom rows keep stored text.
            if ("preset".equals(checkPackage.getSource())) {
                this.getModel().setValue("checkcontent", TestReportUtil.getCheckcontentByCheckId(checkPackage.getCheckId().intValue()), index);
                this.getModel().setValue("eventdesc", TestReportUtil.getEventdescByCheckId(checkPackage.getCheckId().intValue()), index);
            } else {
                this.getModel().setValue("checkcontent", checkPackage.getCheckcontent(), index);
                this.getModel().setValue("eventdesc", checkPackage.getEventdesc(), index);
            }
        }
        //填充操作记录（按时间顺序从早到晚）
        List<ModifyRecord> modifyHistoryList = testReport.getModifyHistoryList();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Sorts the server list in place, oldest first. It parses modifydate after cutting at the
        // last '.', so "yyyy-MM-dd HH:mm:ss.S" keeps its first 19 characters. A value without '.'
        // makes substring throw, and initData reports that.
        modifyHistoryList.sort((s1, s2) -> {
            LocalDateTime dt1 = LocalDateTime.parse(s1.getModifydate().substring(0, s1.getModifydate().lastIndexOf(".")), formatter);
            LocalDateTime dt2 = LocalDateTime.parse(s2.getModifydate().substring(0, s2.getModifydate().lastIndexOf(".")), formatter);
            return dt1.compareTo(dt2);
        });
        for (ModifyRecord modifyRecord : modifyHistoryList) {
            int index = this.getModel().createNewEntryRow(ENTRYENTITYHISTORY);
            this.getModel().setValue("modifyperson", modifyRecord.getModifyperson(), index);
            // Stores the raw server string, fraction included, rather than the parsed value used
            // for sorting.
            this.getModel().setValue("modifydate", modifyRecord.getModifydate(), index);
            this.getModel().setValue("operationname", modifyRecord.getOperationname(), index);
            this.getModel().setValue("operationsource", modifyRecord.getSource(), index);
            this.getModel().setValue("desc", modifyRecord.getDesc(), index);
        }
    }

    /**
     * 获取评审报告信息通过接口保存至数据库
     */
    private boolean saveTestReport() {
        //生成TestReportRequest
        TestReportRequest testReportRequest = new TestReportRequest();
        // Fills the request's common body before the report payload is attached.
        MetaDataOperationUtil.getRequestBody(testReportRequest);
        TestReport testReport = new TestReport();
        testReportRequest.setTestReport(testReport);
        try {
            //查询项目ID，制品号
            Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
            Long buildResultId = (Long) this.getView().getFormShowParameter().getCustomParam("buildResultId");
            testReport.setProjectId(projectId);
            testReport.setBuildResultId(buildResultId);
            // Without a reportid the id stays unset in the request; the id returned by the server
            // is stored in the model after success.
            if (this.getModel().getValue("reportid") != null) {
                testReport.setId((Long) this.getModel().getValue("reportid"));
            }
            //读取需求清单数据
            DynamicObjectCollection entryCheckList = this.getModel().getEntryEntity(ENTRYENTITYCHECKLIST);
            // An empty requirement grid ends the save with a tip and returns false before any
            // request is built.
            if (entryCheckList == null || entryCheckList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写需求清单。", "PatchTestReportPlugin_15", "dcs-dcsplat-formplugin", new Object[0]));
                return false;
            } else {
                List<CheckInfo> checkList = new ArrayList<>(1);
                for (DynamicObject checkObject : entryCheckList) {
                    CheckInfo checkInfo = new CheckInfo();
                    String requireName = checkObject.getString("requirename");
                    // The first row with an empty title aborts the whole save, so nothing is sent
                    // for a partly valid grid.
                    if (requireName == null || requireName.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("需求标题不能为空。", "PatchTestReportPlugin_16", "dcs-dcsplat-formplugin", new Object[0]));
                        return false;
                    }
                    checkInfo.setRequirecode(checkObject.getString("requirecode"));
                    checkInfo.setRequirename(requireName);
                    checkInfo.setRequiretype(checkObject.getString("requiretype"));
                    checkInfo.setAddperson(checkObject.getString("addperson"));
                    checkInfo.setAddtime(checkObject.getString("addtime"));
                    checkInfo.setRequireremark(checkObject.getString("requireremark"));
                    checkInfo.setDatasource(checkObject.getString("datasource"));
                    checkList.add(checkInfo);
                }
                testReport.setCheckList(checkList);
                //读取检查包数据
                DynamicObjectCollection entryPackageList = this.getModel().getEntryEntity(ENTRYENTITYPACKAGE);
                List<CheckPackageInfo> checkPackageList = new ArrayList<>(1);
                for (DynamicObject checkPackageObject : entryPackageList) {
                    CheckPackageInfo checkPackageInfo = new CheckPackageInfo();
                    checkPackageInfo.setCheckId(checkPackageObject.getInt("checkid"));
                    // The boolean ispass value is sent as its string form.
                    checkPackageInfo.setIspass(checkPackageObject.getString("ispass"));
                    checkPackageInfo.setPackagemark(checkPackageObject.getString("packagemark"));
                    checkPackageInfo.setSource(checkPackageObject.getString("source"));
                    // Custom rows carry their own text; preset rows send only the id and are
                    // rebuilt from the check id on load.
                    if (!"preset".equals(checkPackageInfo.getSource())) {
                        checkPackageInfo.setCheckcontent(checkPackageObject.getString("checkcontent"));
                        checkPackageInfo.setEventdesc(checkPackageObject.getString("eventdesc"));
                    }
                    checkPackageList.add(checkPackageInfo);
                }
                testReport.setCheckPackageList(checkPackageList);
                //查询当前登录用户对应的项目成员信息
                MemberInfo memberInfo = GetDcsUserInfo(projectId);
                // The history record needs the member name, so a user outside the project cannot
                // save.
                if (memberInfo == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前用户不属于项目成员。", "PatchTestReportPlugin_9", "dcs-dcsplat-formplugin", new Object[0]));
                    return false;
                }
                //生成修改记录
                ModifyRecord modifyRecord = new ModifyRecord();
                modifyRecord.setModifyperson(memberInfo.getMemberName());
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // Server-side history timestamp in "yyyy-MM-dd HH:mm:ss"; the local grid row added
                // below uses a Date instead.
                modifyRecord.setModifydate(LocalDateTime.now().format(formatter));
                modifyRecord.setOperationname("save");
                testReport.setRemark((String) this.getModel().getValue("remark"));
                testReportRequest.setModifyRecord(modifyRecord);
                testReportRequest.setTestReport(testReport);
                //调用接口保存评审报告信息
                CustomApiResult<String> data = DcsApiRequestUtil.saveReportById(testReportRequest);
                if (data.isStatus()) {
                    //更改评审报告ID为返回结果中带的评审报告ID
                    this.getModel().setValue("reportid", data.getData());
                    //保存成功后状态值改为A
                    this.getModel().setValue("status", "A");
                    //修改控件状态
                    changeControlEnable("A");
                    //操作记录增加一条
                    addOperationTime("save", memberInfo.getMemberName(), new Date(), null);
                    return true;
                } else {
                    this.getView().showErrorNotification(data.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("saveTestReport", e);
            getView().showErrorNotification(e.getMessage());
        }
        return false;
    }

    /**
     * 获取当前用户对应的DCS用户信息
     */
    private MemberInfo GetDcsUserInfo(Long projectId) {
        // Uses getProjectInfoList(true), the only call here that passes true. An empty list or an
        // unmatched projectId throws the unlinked-project RuntimeException. A missing GitLab login
        // or no matching email returns null, and each caller handles that its own way.
        List<RelatedProjectInfo> relatedProjectInfoList = MetaDataOperationUtil.getProjectInfoList(true);
        if (relatedProjectInfoList != null && relatedProjectInfoList.size() != 0) {
            RelatedProjectInfo relatedProjectInfo = relatedProjectInfoList.stream().filter(c -> projectId.equals(c.getProjectId())).findFirst().orElse(null);
            if (relatedProjectInfo == null) {
                throw new RuntimeException(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
            }
            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            if (gitLabLoginInfo == null || gitLabLoginInfo.getUser() == null) {
                return null;
            }
            //根据登录邮箱获取用户信息
            MemberInfo memberInfo = relatedProjectInfo.getMemberInfoList().stream().filter(c -> c.getMemberEMail().equalsIgnoreCase(gitLabLoginInfo.getUser())).findFirst().orElse(null);
            return memberInfo;
        } else {
            throw new RuntimeException(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchTestReportPlugin_17", "dcs-dcsplat-formplugin", new Object[0]));
        }
    }

    /**
     * 新增一条操作记录
     */
    private void addOperationTime(String operationname, String modifyperson, Date modifydate, String desc) {
        // Appends one history row marked "product" with the given time and desc; saveTestReport
        // never reads this grid, so the row only mirrors the action just done.
        int index = this.getModel().createNewEntryRow(ENTRYENTITYHISTORY);
        this.getModel().setValue("operationname", operationname, index);
        this.getModel().setValue("modifyperson", modifyperson, index);
        this.getModel().setValue("modifydate", modifydate, index);
        this.getModel().setValue("operationsource", "product", index);
        this.getModel().setValue("desc", desc, index);
    }
}
