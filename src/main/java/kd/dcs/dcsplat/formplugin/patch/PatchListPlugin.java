/*
 * Lists the successful builds (patches) of a chosen development project in an entry grid. From
 * that grid the user can download a build, push it to a picked tenant environment, or push it to
 * private cloud. The project combo is filled from related projects, which are cached as JSON in
 * the page cache. Changing the project or the build-time combo rebuilds the grid through
 * updatePatchList, which also sets which push buttons are visible from the project's deploy model.
 * Public push takes two steps: itemClick checks the selected row's report status and opens a modal
 * environment picker, then closedCallBack hands the picked environment to pushLadder.
 * beforeItemClick makes sure exactly one row is selected for either push, and the download and
 * report-view handlers first check that the project is still related.
 */
package kd.dcs.dcsplat.formplugin.patch;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.response.BuildPatchVO;
import kd.dcs.dcsplat.common.response.DbRelatedProject;
import kd.dcs.dcsplat.common.response.LadderRelationRecord;
import kd.dcs.dcsplat.common.response.PushLadderResult;
import kd.dcs.dcsplat.common.utils.DateUtils;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

/**
 * Form plugin that also listens for grid cell clicks, so that clicking the testreport cell opens
 * the build's review report.
 */
public class PatchListPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Shared by all instances of the plugin.
     */
    private static Log logger = LogFactory.getLog(PatchListPlugin.class);
    /**
     * Key of the entry grid holding one row per build; the row fields are id, testreport,
     * testreportid, productsource and the display columns.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Combo whose value picks the build-time window in getDateRange.
     */
    private static final String COMBOFIELD_BUILDTIME = "combofield_buildtime";
    /**
     * Combo whose value is a project id held as a string; each handler parses it with
     * Long.parseLong, so a non-numeric value would throw.
     */
    private static final String COMBOFIELD_PRONAME = "combofield_proname";
    private static final String TOOLBARAP = "toolbarap";
    private static final String BT_PUSHPUBLIC = "bt_pushpublic"; //填写推送外部云环境
    private static final String BT_PUSHPRIVATE = "bt_pushprivate"; //推送部署云
    private static final String BT_REFRESH = "bt_refresh"; //刷新
    private static final String BT_CLOSE = "bt_close"; //关闭
    private static final String OP_DOWNLOADPATCH = "downloadpatch"; //下载制品
    /**
     * Action id given to the CloseCallBack in showSelectEnv and matched in closedCallBack to route
     * the picker's result to pushLadder.
     */
    public static final String SELECT_ENV_CLOSE_CALLBACK = "select_env_close_callback";

    @Override
    public void registerListener(EventObject e) {
        // The grid exists only after the view is built, so the cell listener is attached here
        // rather than in a constructor.
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this, toolbar clicks would never reach beforeItemClick or itemClick.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills the project combo, then loads the grid for whichever project ends up selected.
        super.beforeBindData(e);
        //获取开发项目编号
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        //设置开发项目下拉
        List<DbRelatedProject> dbRelatedProjects = this.getDbRelatedProjects();
        // If the related-project fetch fails or returns nothing, the combo is left unset and
        // updatePatchList then returns with an empty grid.
        if (CollectionUtils.isNotEmpty(dbRelatedProjects)) {
            List<ComboItem> comboItems = new ArrayList<>(10);
            for (DbRelatedProject dbRelatedProject : dbRelatedProjects) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(dbRelatedProject.getProjectName()));
                // The project id is stored as a string because the combo value is later read back
                // as String and parsed to Long.
                comboItem.setValue(dbRelatedProject.getProjectId().toString());
                comboItems.add(comboItem);
            }
            ComboEdit comboEdit = this.getControl(COMBOFIELD_PRONAME);
            comboEdit.setComboItems(comboItems);
            // A projectId passed in by the caller takes priority; otherwise the first item is
            // used, so items for projects 11 and 12 with no parameter select "11".
            if (projectId != null) {
                this.getModel().setValue(COMBOFIELD_PRONAME, projectId.toString());
            } else {
                this.getModel().setValue(COMBOFIELD_PRONAME, comboItems.get(0).getValue());
            }
        }

        //设置制品列表
        updatePatchList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the two filter combos trigger a reload, so edits to grid cells do not rebuild the
        // list.
        if (COMBOFIELD_BUILDTIME.equals(fieldKey) || COMBOFIELD_PRONAME.equals(fieldKey)) {
            updatePatchList();
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both push paths read getSelectRows()[0], so cancelling here when zero or several rows
        // are selected keeps itemClick from working on a missing or ambiguous row.
        if (BT_PUSHPUBLIC.equals(evt.getItemKey()) || BT_PUSHPRIVATE.equals(evt.getItemKey())) {
            //只能选择一条数据
            EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
            int[] selectRows = grid.getSelectRows();
            if (null == selectRows || selectRows.length <= 0) {
                // The tip stays for 2000 ms.
                this.getView().showTipNotification(ResManager.loadKDString("请选择要推送的制品。", "PatchListPlugin_0", "dcs-dcsplat-formplugin"), 2000);
                evt.setCancel(true);
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("最多选择一个制品。", "PatchListPlugin_1", "dcs-dcsplat-formplugin"), 2000);
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any exception, including the RuntimeExceptions that checkTestReportStatus throws when
        // the project relation is gone, is shown as an error notification carrying its message.
        try {
            super.itemClick(evt);
            if (BT_PUSHPUBLIC.equals(evt.getItemKey())) {
                Long projectId = Long.parseLong((String) this.getModel().getValue(COMBOFIELD_PRONAME));
                int index = ((EntryGrid) this.getView().getControl(KEY_ENTRYENTITY)).getSelectRows()[0];
                // Both values come from the single selected row that beforeItemClick has checked.
                String status = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, index).getString("testreport");
                String source = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, index).getString("productsource");
                //①共享云-标准项目 ,或者 ②制品来源于交易平台 和无需填写报告 不需要判断制品测评报告的是否提交审核，否则提示
                if (checkTestReportStatus(status,source, projectId)) {
                    // The push itself does not happen here; it continues in closedCallBack once
                    // the modal picker closes.
                    showSelectEnv();
                } else {
                    // Shown when checkTestReportStatus returns false, for example for a "cus"
                    // project whose report switch is on and whose row status is not "C".
                    this.getView().showTipNotification(ResManager.loadKDString("制品必须填写制品发布评审报告并审核通过后才可以推送天梯", "PatchListPlugin_16", "dcs-dcsplat-formplugin"));
                }
            }
            // Private push needs no environment choice, so it runs at once.
            if (BT_PUSHPRIVATE.equals(evt.getItemKey())) {
                pushPrivateCloud();
            }
            if (BT_REFRESH.equals(evt.getItemKey())) {
                updatePatchList();
            }
            if (BT_CLOSE.equals(evt.getItemKey())) {
                this.getView().close();
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败，%s", "PatchListPlugin_13", "dcs-dcsplat-formplugin"), ex.getMessage()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after every operation, and the relation check below comes before the operate-key
        // filter, so any operation on this form shows these errors once the relation is lost.
        super.afterDoOperation(args);
        //获取开发项目编号
        Long projectId = Long.parseLong((String) this.getModel().getValue(COMBOFIELD_PRONAME));
        //检查项目关联是否已经被解除
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
        // getProjectInfoList(false) returning null or an empty list means no project is related
        // any more.
        if (projectInfoList == null || projectInfoList.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchListPlugin_14", "dcs-dcsplat-formplugin"));
            return;
        }
        //在数据库在找当前项目是否在关联列表
        RelatedProjectInfo projectInfo = projectInfoList.stream().filter(c -> c.getProjectId().equals(projectId)).findFirst().orElse(null);
        // The related list exists but no longer holds the combo's project id.
        if (projectInfo == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("关联项目已被修改，请退出当前页面重新进入。", "PatchListPlugin_15", "dcs-dcsplat-formplugin"));
            return;
        }

        FormOperate operate = (FormOperate) args.getSource();
        if (OP_DOWNLOADPATCH.equals(operate.getOperateKey())) {
            //获取选中制品编号
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
            DynamicObject selectedData = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, index);
            Long buildId = (Long) selectedData.get("id");
            String patchUrl = null;
            try {
                // A DcsplatException is shown as a message and stops the download.
                patchUrl = DcsApiHelper.getPatchUrl(projectId, buildId);
            } catch (DcsplatException e) {
                this.getView().showMessage(e.getMessage());
                return;
            }
            // An empty or null URL is reported as a missing package instead of opening a blank
            // URL.
            if (StringUtils.isEmpty(patchUrl)) {
                this.getView().showMessage(ResManager.loadKDString("制品包不存在。", "PatchListPlugin_2", "dcs-dcsplat-formplugin"));
            } else {
                this.getView().openUrl(patchUrl);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the environment-picker callback is handled; other action ids fall through to the
        // empty default.
        if (null != closedCallBackEvent) {
            String actionId = closedCallBackEvent.getActionId();
            if (null != actionId && !actionId.isEmpty()) {
                switch (actionId) {
                    case SELECT_ENV_CLOSE_CALLBACK:
                        // The return data may be null when the picker closes without a choice;
                        // pushLadder handles that case.
                        pushLadder(closedCallBackEvent.getReturnData());
                        break;
                    default:
                }
            }
        }
    }

    /**
     * 检查制品测评报告的评审状态
     */
    private boolean checkTestReportStatus(String status,String source, Long projectId) {
        //填写且审核通过之后才可以推送天梯
        if ("C".equals(status)) {
            // Status "C" returns before any remote call, so such rows can always be pushed
            // publicly.
            return true;
        }

        //制品来源于交易平台的 不需要判断制品测评报告的是否提交审核
        if ("transPlat".equals(source)) {
            // Source "transPlat" also skips every relation and switch check.
            return true;
        }

        //获取开发项目关联的项目
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
        // Uses filterPartInProject, not the getProjectInfoList call used by the other handlers; an
        // empty result is thrown and turned into an error notification by itemClick.
        if (projectInfoList == null || projectInfoList.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchListPlugin_14", "dcs-dcsplat-formplugin"));
        }

        // Takes the first related entry whose project id matches the combo's id.
        RelatedProjectInfo relatedProjectInfo = projectInfoList.stream().
                filter(projectInfo -> projectInfo.getProjectId().equals(projectId)).findFirst().orElse(null);




        // Any project type other than "cus" returns true; only "cus" projects go on to the switch
        // check.
        if (relatedProjectInfo != null) {
            //共享云标准项目下面的平台制品可以免填报告，直接推送天梯
            if (!"cus".equals(relatedProjectInfo.getProjectType())) {
                return true;
            }
        } else {
            //检查项目关联是否已经被解除
            throw new RuntimeException(ResManager.loadKDString("关联项目已被修改，请退出当前页面重新进入。", "PatchListPlugin_15", "dcs-dcsplat-formplugin"));
        }

        // The result is the inverse of the switch: for a "cus" project, switch on gives false, so
        // the report is required, and switch off gives true.
        boolean isOpenSwitch = DcsApiHelper.testReportSwitch(projectId);
        return !isOpenSwitch;
    }

    /**
     * Clears the rows first, so old builds disappear even when the method returns early for an
     * empty project id or a failed fetch.
     */
    private void updatePatchList() {
        this.getModel().deleteEntryData(KEY_ENTRYENTITY);

        String projectId = (String) this.getModel().getValue(COMBOFIELD_PRONAME);
        if (StringUtils.isEmpty(projectId)) {
            return;
        }
        // Button visibility is refreshed on every reload, before the remote fetch, so it follows
        // the selected project even if the fetch fails.
        setButtonVisible(Long.parseLong(projectId));

        //制品状态是成功状态
        String buildResult = "1";
        //获取制品起始时间
        Date startTime = null;
        // Both dates stay null when getDateRange returns an empty map (the "blank" choice), and
        // they are passed on null.
        Date endTime = null;
        Map<String, Date> dateRange = getDateRange();
        if (!dateRange.isEmpty()) {
            startTime = dateRange.get("startDate");
            endTime = dateRange.get("endDate");
        }

        //获取制品列表
        List<BuildPatchVO> patchList = null;
        try {
            // On a DcsplatException the message is shown and the grid stays empty.
            patchList = DcsApiHelper.getPatchList(Long.parseLong(projectId), startTime, endTime, buildResult);
        } catch (DcsplatException e) {
            this.getView().showMessage(e.getMessage());
            return;
        }

        if (CollectionUtils.isEmpty(patchList)) {
            return;
        }

        //设置制品列表
        for (BuildPatchVO patch : patchList) {
            // Each returned build becomes one new row, in the order the list returns them.
            int rowIndex = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
            this.getModel().setValue("id", patch.getId(), rowIndex);
            this.getModel().setValue("build_task_number", patch.getBuildTaskNumber(), rowIndex);
            this.getModel().setValue("patch_name", patch.getPatchName(), rowIndex);
            this.getModel().setValue("version", patch.getVersion(), rowIndex);
            this.getModel().setValue("build_content", patch.getBuildContent(), rowIndex);
            this.getModel().setValue("build_branch", patch.getBuildBranch(), rowIndex);
            this.getModel().setValue("build_result", patch.getRunResult(), rowIndex);
            this.getModel().setValue("scan_status", patch.getScanStatus(), rowIndex);
            this.getModel().setValue("report_status", patch.getReportStatus(), rowIndex);
            this.getModel().setValue("report_result", patch.getReportResult(), rowIndex);
            this.getModel().setValue("build_user", patch.getCreator(), rowIndex);
            this.getModel().setValue("build_time", patch.getCreateTime(), rowIndex);
            this.getModel().setValue("productsource", patch.getSource(), rowIndex);
            // With no report id, testreport gets the localized placeholder text, which can never
            // equal "C", so such rows fall through to the later checks in checkTestReportStatus.
            if (patch.getTestReportId() != null){
                this.getModel().setValue("testreport", patch.getTestReportStatus(), rowIndex);
                this.getModel().setValue("testreportid", patch.getTestReportId(), rowIndex);
            } else {
                //是否填写制品发布评审报告的报告
                this.getModel().setValue("testreport", ResManager.loadKDString("待填写", "PatchListPlugin_11", "dcs-dcsplat-formplugin"), rowIndex);
            }


        }
        // Pushes the rebuilt rows into the entry cache and jumps back to page 1, so a reload never
        // leaves the grid on a page that no longer exists.
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        this.getModel().updateEntryCache(collection);
        EntryGrid entry = this.getControl(KEY_ENTRYENTITY);
        entry.setPageIndex(1);

    }

    /**
     * Looks the project up in the page-cached related-project list, so this usually makes no
     * remote call except the private-link check.
     */
    private void setButtonVisible(Long projectId) {
        //获取项目类型
        List<DbRelatedProject> dbRelatedProjects = this.getDbRelatedProjects();
        DbRelatedProject selectProject = dbRelatedProjects.stream().filter(s -> s.getProjectId().equals(projectId)).findFirst().orElse(null);
        // An id missing from the cached list leaves both buttons as they were.
        if (selectProject == null) {
            return;
        }
        // Deploy model "private" shows only the private push and "public" shows the public push;
        // any other model shows only the public push.
        switch (selectProject.getDeployModel()) {
            case "private": //项目是私有云
                this.getView().setVisible(false, BT_PUSHPUBLIC);
                this.getView().setVisible(true, BT_PUSHPRIVATE);
                break;
            case "public": //项目是公有云
                this.getView().setVisible(true, BT_PUSHPUBLIC);
                // A public project with a private link shows both buttons, so both push paths are
                // open to it.
                if (DcsApiHelper.getPrivateLink(projectId.toString())) { //如果此公有云项目绑定了私有云,则也能出发私有云推送
                    this.getView().setVisible(true, BT_PUSHPRIVATE);
                } else {
                    this.getView().setVisible(false, BT_PUSHPRIVATE);
                }
                break;
            default: //其他类型只能推送公有云
                this.getView().setVisible(true, BT_PUSHPUBLIC);
                this.getView().setVisible(false, BT_PUSHPRIVATE);
                break;
        }
    }

    //获取关联项目信息
    private List<DbRelatedProject> getDbRelatedProjects() {
        //检查关联项目信息缓存，如果没有，调用接口获取关联项目，并保存到缓存
        String dbRelatedProjectsStr = this.getPageCache().get("dbRelatedProjects");

        // The cache holds the list as JSON per page, so the remote call runs once per page unless
        // it fails.
        if (StringUtils.isEmpty(dbRelatedProjectsStr)) {
            List<DbRelatedProject> dbRelatedProjects = null;
            try {
                dbRelatedProjects = DcsApiHelper.getDbRelatedProjects();
            } catch (DcsplatException e) {
                this.getView().showMessage(e.getMessage());
                // On failure an empty list is returned and nothing is cached, so the next call
                // tries the remote fetch again.
                return new ArrayList<>();
            }

            // The serialized form is cached so later calls in the same page can rebuild the list
            // without another remote call.
            dbRelatedProjectsStr = SerializationUtils.toJsonString(dbRelatedProjects);
            this.getPageCache().put("dbRelatedProjects", dbRelatedProjectsStr);
            return dbRelatedProjects;
        } else {
            // Later calls deserialize the cached JSON into new DbRelatedProject objects.
            return SerializationUtils.fromJsonStringToList(dbRelatedProjectsStr, DbRelatedProject.class);
        }
    }

    //获取制品时间范围
    private Map<String, Date> getDateRange() {

        // Turns the build-time combo value into "startDate" and "endDate" keys for the remote
        // filter.
        String value = (String) this.getModel().getValue(COMBOFIELD_BUILDTIME);
        Map<String, Date> map = new HashMap<String, Date>();
        switch (value) {
            // "today" runs from midnight today to midnight tomorrow, so a build at 23:59 today is
            // inside the range.
            case "today":
                map.put("startDate", DateUtils.getZeroTimeOfDay(new Date()));
                map.put("endDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), 1)));
                break;
            case "thisWeek":
                map.put("startDate", DateUtils.getCurrentWeekDateStart());
                map.put("endDate", DateUtils.getCurrentWeekDateEnd());
                break;
            case "thisMonth":
                map.put("startDate", DateUtils.getCurrentMonthStart());
                map.put("endDate", DateUtils.getCurrentMonthEnd());
                break;
            case "lastThreeMonth":
                // Goes 90 days back from now, truncated to midnight, up to midnight tomorrow.
                map.put("startDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), -90)));
                map.put("endDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), 1)));
                break;
            // "blank" leaves the map empty, which updatePatchList treats as no date bounds.
            case "blank":
                break;
            default:
                // Any other value gets the same 90-day window as "lastThreeMonth".
                map.put("startDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), -90)));
                map.put("endDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), 1)));
                break;
        }

        return map;
    }

    //打开选择环境功能
    private void showSelectEnv() {
        // Reads the combo again rather than reusing itemClick's parsed id, and reports an empty id
        // instead of parsing it.
        String projectId = (String) this.getModel().getValue(COMBOFIELD_PRONAME);
        if (StringUtils.isEmpty(projectId)) {
            this.getView().showMessage(ResManager.loadKDString("系统异常：项目ID为空。", "PatchListPlugin_3", "dcs-dcsplat-formplugin"));
            return;
        }

        List<LadderRelationRecord> relationRecords = null;
        try {
            // Catches any Exception, not only DcsplatException, and shows its message.
            relationRecords = DcsApiHelper.queryLadderRelation(Long.parseLong(projectId));
        } catch (Exception e) {
            this.getView().showMessage(e.getMessage());
            return;
        }

        // Without at least one related tenant environment there is nothing to pick, so the picker
        // is not opened.
        if (CollectionUtils.isEmpty(relationRecords)) {
            this.getView().showMessage(ResManager.loadKDString("当前项目未关联租户环境，请先完成环境关联。", "PatchListPlugin_4", "dcs-dcsplat-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dcsplat_selectenv");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The records go through fastjson to become a generic JSON array, which is what the picker
        // form receives as its "envs" parameter.
        showParameter.setCustomParam("envs", JSON.parseArray(JSON.toJSONString(relationRecords)));

        // Ties the picker's close to closedCallBack under SELECT_ENV_CLOSE_CALLBACK.
        showParameter.setCloseCallBack(new CloseCallBack(this, PatchListPlugin.SELECT_ENV_CLOSE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    //执行推送天梯功能
    private void pushLadder(Object returnData) {
        // A picker closed without a choice returns null, and nothing is pushed.
        if (returnData == null) {
            return;
        }

        // The picked environment arrives as a DynamicObject, and only its "domain" field is used.
        DynamicObject selectedEnv = (DynamicObject) returnData;
        String domain = selectedEnv.getString("domain");
        if (StringUtils.isEmpty(domain)) {
            this.getView().showMessage(ResManager.loadKDString("推送异常：推送环境域名为空。", "PatchListPlugin_5", "dcs-dcsplat-formplugin"));
            return;
        }


        //获取选中制品编号
        int index = ((EntryGrid) this.getView().getControl(KEY_ENTRYENTITY)).getSelectRows()[0];
        // Reads the row from the grid selection, which beforeItemClick had limited to one row
        // before the picker opened.
        DynamicObject selectedData = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, index);
        Long buildId = (Long) selectedData.get("id");
        String projectId = (String) this.getModel().getValue(COMBOFIELD_PRONAME);
        PushLadderResult pushLadderResult = null;
        try {
            // The push targets the picked domain; a DcsplatException is shown and no success
            // message follows.
            pushLadderResult = DcsApiHelper.pushLadder(Long.parseLong(projectId), buildId, domain);
        } catch (DcsplatException e) {
            this.getView().showMessage(e.getMessage());
            return;
        }

        // The success message includes the version returned by the push.
        this.getView().showMessage(String.format(ResManager.loadKDString("推送天梯成功，版本号：%s。", "PatchListPlugin_6", "dcs-dcsplat-formplugin"), pushLadderResult.getVersion()));
    }

    //执行推送私有云功能
    private void pushPrivateCloud() {

        //获取选中制品编号
        int index = ((EntryGrid) this.getView().getControl(KEY_ENTRYENTITY)).getSelectRows()[0];
        // Relies on beforeItemClick having guaranteed exactly one selected row.
        DynamicObject selectedData = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, index);
        Long buildId = (Long) selectedData.get("id");
        String projectId = (String) this.getModel().getValue(COMBOFIELD_PRONAME);
        PushLadderResult pushLadderResult = null;
        try {
            // Unlike pushLadder, this takes only the project and build ids, with no target domain.
            pushLadderResult = DcsApiHelper.pushPrivateCloud(Long.parseLong(projectId), buildId);
        } catch (DcsplatException e) {
            this.getView().showMessage(e.getMessage());
            return;
        }

        // Reports success with the version returned by the private-cloud push.
        this.getView().showMessage(String.format(ResManager.loadKDString("推送私有云部署平台成功，版本号：%s。", "PatchListPlugin_7", "dcs-dcsplat-formplugin"), pushLadderResult.getVersion()));
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

        //获取开发项目编号
        Long projectId = Long.parseLong((String) this.getModel().getValue(COMBOFIELD_PRONAME));
        //检查项目关联是否已经被解除
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
        // The relation is checked on every cell click, before the field key is examined, so clicks
        // on any cell can show these errors.
        if (projectInfoList == null || projectInfoList.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。", "PatchListPlugin_14", "dcs-dcsplat-formplugin"));
            return;
        }
        //在数据库在找当前项目是否在关联列表
        RelatedProjectInfo projectInfo = projectInfoList.stream().filter(c -> c.getProjectId().equals(projectId)).findFirst().orElse(null);
        if (projectInfo == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("关联项目已被修改，请退出当前页面重新进入。", "PatchListPlugin_15", "dcs-dcsplat-formplugin"));
            return;
        }

        // Only clicks on the testreport column open anything.
        if ("testreport".equals(cellClickEvent.getFieldKey())) {
            int index = cellClickEvent.getRow();
            // A negative row index, such as a click outside the data rows, is ignored.
            if (index < 0) {
                return;
            }

            // A non-empty getLinkPcsInfoList means reports for this project are handled in the
            // linked system, so the user gets a tip for 8000 ms instead of a form.
            if (projectInfo.getLinkPcsInfoList() != null && !projectInfo.getLinkPcsInfoList().isEmpty()) {
                String tip = ResManager.loadKDString("本制品所属项目已与PCS系统项目关联，可前往【PCS系统-项目-补丁发布】中填报和查看发布评审报告。", "PatchListPlugin_19", "dcs-dcsplat-formplugin");
                this.getView().showTipNotification(tip, 8000);
                return;
            }

            //查看制品测评报告
            Long buildResultId = (Long) this.getModel().getValue("id", index);
            // Opens the report view in a new main tab, keyed by the build id in the clicked row.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dcsplat_testreport_view");
            showParameter.setCaption(ResManager.loadKDString("制品发布评审报告", "PatchListPlugin_17", "dcs-dcsplat-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            StyleCss styleCss = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);

            // 加入参数
            showParameter.setCustomParam("projectId", projectId);
            showParameter.setCustomParam("buildResultId", buildResultId);
            // testreportid is only set for rows that have a report, so the view receives null for
            // rows showing the placeholder text.
            showParameter.setCustomParam("testReportId", getModel().getValue("testreportid", index));

            this.getView().showForm(showParameter);
        }
    }

    /**
     * Double-clicks do nothing; the method is present because CellClickListener declares it.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
