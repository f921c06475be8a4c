/*
 * Shows the push records of a related project in one of two entry grids, one for public-cloud
 * records and one for private-deployment records. beforeBindData fills the project combo with
 * related projects, selects the project passed in the "projectId" custom parameter or else the
 * first one, sets the product type from that project's deploy model, and then loads the records.
 * After that, changes to the time, project, result or product type fields, and the refresh button,
 * reload the grid through updatePushRecordList. That method clears both grids and checks that the
 * project is still related. It then builds the filters, calls the matching DcsApiHelper record
 * query and writes one row per returned record. The product type field decides which panel is
 * visible, which API is called and which grid is filled.
 */
package kd.dcs.dcsplat.formplugin.push;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.response.PrivatePushRecord;
import kd.dcs.dcsplat.common.response.PublicPushRecord;
import kd.dcs.dcsplat.common.utils.DateUtils;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

/**
 * @desc: 推送记录
 */
public class PushRecordListPlugin extends AbstractFormPlugin {

    // 实体标识
    private static final String PUBLIC_ENTITY = "public_entity";
    private static final String PRIVATE_ENTITY = "private_entity";
    // 标识字段
    private static final String COMBOFIELD_PUSHTIME = "combofield_pushtime";
    /**
     * Holds "private" or "public" as set in beforeBindData; isPrivateCloud treats any value other
     * than "private" as public.
     */
    private static final String CM_PRODUCTTYPE = "cm_producttype";
    private static final String COMBOFIELD_PRONAME = "combofield_proname";
    private static final String COMBOFIELD_PUSHRESULT = "combofield_pushresult";
    // 按钮标识
    private static final String TOOLBARAP = "toolbarap";
    private static final String BT_REFRESH = "bt_refresh";
    private static final String BT_CLOSE = "bt_close";
    // panel 标识
    private static final String FLEXPANELAP_PUBLIC = "flexpanelap_public";
    private static final String FLEXPANELAP_PRIVATE = "flexpanelap_private";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the toolbar so itemClick receives the refresh and close buttons.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts with the public panel shown; isPrivateCloud switches panels once the product type
        // is known.
        this.getView().setVisible(true, FLEXPANELAP_PUBLIC);
        this.getView().setVisible(false, FLEXPANELAP_PRIVATE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 进入该页面的项目
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        List<RelatedProjectInfo> relatedProjects = getRelatedProjects();
        if (CollectionUtils.isNotEmpty(relatedProjects)) {
            // Capacity is only an initial size; the list grows to the number of related projects.
            List<ComboItem> comboItems = new ArrayList<>(10);
            for (RelatedProjectInfo relatedProject : relatedProjects) {
                final ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(relatedProject.getProjectName()));
                // Combo values are project ids as strings, so updatePushRecordList parses them
                // with Long.parseLong and compares ids through toString.
                comboItem.setValue(relatedProject.getProjectId().toString());
                comboItems.add(comboItem);
            }
            final ComboEdit comboEdit = this.getControl(COMBOFIELD_PRONAME);
            comboEdit.setComboItems(comboItems);

            //默认显示参数项目或第一个关联项目
            if (projectId != null) {
                this.getModel().setValue(COMBOFIELD_PRONAME, projectId.toString());
            } else {
                // Without a projectId parameter, the first related project becomes the selection.
                this.getModel().setValue(COMBOFIELD_PRONAME, comboItems.get(0).getValue());
            }

            // Uses the entry whose id equals projectId, otherwise the first related project; with
            // a null projectId no entry matches, so the first is used, consistent with the combo
            // default above.
            RelatedProjectInfo relatedProjectInfo = relatedProjects.stream().filter(c -> c.getProjectId().equals(projectId)).findFirst().orElse(relatedProjects.get(0));
            // Private-deployment projects are fixed to "private" and the type selector is hidden,
            // so users cannot switch to the public grid.
            if ("private".equals(relatedProjectInfo.getDeployModel())) {
                this.getModel().setValue(CM_PRODUCTTYPE, "private");
                this.getView().setVisible(false, CM_PRODUCTTYPE);
            } else {
                this.getModel().setValue(CM_PRODUCTTYPE, "public");
                // Public projects always start on "public"; the selector is shown only when
                // getPrivateLink reports true for the project id string, letting the user switch
                // to private records.
                if (!DcsApiHelper.getPrivateLink(String.valueOf(relatedProjectInfo.getProjectId()))) {
                    this.getView().setVisible(false, CM_PRODUCTTYPE);
                } else {
                    this.getView().setVisible(true, CM_PRODUCTTYPE);
                }
            }

            // Loads the grid for the initially selected project.
            updatePushRecordList();
        } else {
            // With no related project the combo stays empty and no records are requested.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。",
                    "PushRecordListPlugin_0",
                    "dcs-dcsplat-formplugin",
                    new Object[0])
            );
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Each of these four filter fields triggers a full reload of the grid.
        if (COMBOFIELD_PUSHTIME.equals(fieldKey) || COMBOFIELD_PRONAME.equals(fieldKey) || COMBOFIELD_PUSHRESULT.equals(fieldKey) || CM_PRODUCTTYPE.equals(fieldKey)) {
            updatePushRecordList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BT_REFRESH.equals(evt.getItemKey())) {
            updatePushRecordList();
        }
        if (BT_CLOSE.equals(evt.getItemKey())) {
            this.getView().close();
        }
    }

    /**
     * 更新推送记录列表
     */
    private void updatePushRecordList() {
        // Both grids are cleared so that rows from a previous product type do not remain in the
        // now hidden grid.
        this.getModel().deleteEntryData(PUBLIC_ENTITY);
        this.getModel().deleteEntryData(PRIVATE_ENTITY);

        String projectId = (String) this.getModel().getValue(COMBOFIELD_PRONAME);
        // An empty project selection leaves both grids empty.
        if (StringUtils.isEmpty(projectId)) {
            return;
        }
        //检查当前关联的项目是否被修改
        List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.filterPartInProject(false);
        // An empty list means no project is related any more; the grids stay cleared.
        if (projectInfoList == null || projectInfoList.size() == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前项目已解除关联，无法操作，请退出当前界面重新进入。",
                            "PushRecordListPlugin_0",
                            "dcs-dcsplat-formplugin",
                            new Object[0])
            );
            return;
        }
        // Ids are compared as strings because the combo stores them that way; a project that
        // dropped out of the related list stops the reload with a message.
        if (projectInfoList.stream().noneMatch(c -> c.getProjectId().toString().equals(projectId))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("关联项目已被修改，请退出当前页面重新进入。",
                            "PushRecordListPlugin_1",
                            "dcs-dcsplat-formplugin",
                            new Object[0])
            );
            return;
        }

        String pushResult = (String) this.getModel().getValue(COMBOFIELD_PUSHRESULT);
        // A result value of "0" is sent to the API as an empty string; any other value is passed
        // unchanged.
        if ("0".equals(pushResult)) {
            pushResult = "";
        }

        Date startTime = null;
        Date endTime = null;
        // getDateRange returns an empty map only for "blank", in which case both dates stay null.
        Map<String, Date> dateRange = getDateRange();
        if (!dateRange.isEmpty()) {
            startTime = dateRange.get("startDate");
            endTime = dateRange.get("endDate");
        }

        // isPrivateCloud also toggles the panels, so the visible panel always matches the grid
        // filled below; its projectId argument is not read.
        Boolean isPrivateCloud = isPrivateCloud(Long.parseLong(projectId));

        final String entityKey = isPrivateCloud ? PRIVATE_ENTITY : PUBLIC_ENTITY;
        if (isPrivateCloud) {
            // 调用接口数据
            List<PrivatePushRecord> privatePushRecords = null;
            // A DcsplatException is shown as a message and leaves the grid empty; other exceptions
            // are not caught here.
            try {
                privatePushRecords = DcsApiHelper.getPrivateRecord(Long.parseLong(projectId), startTime, endTime, pushResult);
            } catch (DcsplatException e) {
                this.getView().showMessage(e.getMessage());
                return;
            }
            // A null or empty result keeps the grid cleared, and the page index is not reset.
            if (CollectionUtils.isEmpty(privatePushRecords)) {
                return;
            }

            for (PrivatePushRecord pushRecord : privatePushRecords) {

                // createNewEntryRow appends a row and returns its index, which every setValue
                // below targets.
                int rowIndex = this.getModel().createNewEntryRow(PRIVATE_ENTITY);

                this.getModel().setValue("private_record_id",pushRecord.getId(), rowIndex);
                this.getModel().setValue("private_patch_name",pushRecord.getPatchName(), rowIndex);
                this.getModel().setValue("private_version",pushRecord.getVersion(), rowIndex);
                this.getModel().setValue("private_customer_name",pushRecord.getCustomerName(), rowIndex);
                this.getModel().setValue("private_push_status",pushRecord.getPushStatus(), rowIndex);
                this.getModel().setValue("private_push_user",pushRecord.getPushUser(), rowIndex);
                this.getModel().setValue("private_push_time",pushRecord.getPushTime(), rowIndex);
            }
        } else {
            // 调用接口数据
            List<PublicPushRecord> publicPushRecords = null;
            try {
                publicPushRecords = DcsApiHelper.getPublicRecord(Long.parseLong(projectId), startTime, endTime, pushResult);
            } catch (DcsplatException e) {
                this.getView().showMessage(e.getMessage());
                return;
            }
            if (CollectionUtils.isEmpty(publicPushRecords)) {
                return;
            }

            for (PublicPushRecord pushRecord : publicPushRecords) {

                // Public records carry tenant, domain and deploy status columns that the private
                // grid does not have.
                int rowIndex = this.getModel().createNewEntryRow(PUBLIC_ENTITY);

                this.getModel().setValue("public_record_id",pushRecord.getId(), rowIndex);
                this.getModel().setValue("public_patch_name",pushRecord.getPatchName(), rowIndex);
                this.getModel().setValue("public_version",pushRecord.getVersion(), rowIndex);
                this.getModel().setValue("public_customer_name",pushRecord.getCustomerName(), rowIndex);
                this.getModel().setValue("public_tenant",pushRecord.getTenant(), rowIndex);
                this.getModel().setValue("public_domain",pushRecord.getDomain(), rowIndex);
                this.getModel().setValue("public_push_status",pushRecord.getPushStatus(), rowIndex);
                this.getModel().setValue("public_push_user",pushRecord.getPushUser(), rowIndex);
                this.getModel().setValue("public_push_time",pushRecord.getPushTime(), rowIndex);
                this.getModel().setValue("public_deploy_status",pushRecord.getDeployStatus(), rowIndex);
            }
        }
        // 更新分录缓存
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entityKey);
        // Refreshes the entry cache with the rows just created, so the grid shows the rebuilt
        // collection.
        this.getModel().updateEntryCache(collection);
        // 回到第一页
        EntryGrid entry = this.getControl(entityKey);
        // Resets paging so that an earlier page index cannot point past the end of a shorter new
        // list.
        entry.setPageIndex(1);
    }

    /**
     * 关联项目列表
     *
     * @return 关联项目列表
     */
    private List<RelatedProjectInfo> getRelatedProjects() {
        return MetaDataOperationUtil.getProjectInfoList(true);
    }

    /**
     * 日期范围
     *
     * @return k - startDate, endDate; v - 日期
     */
    private Map<String, Date> getDateRange() {
        String value = (String) this.getModel().getValue(COMBOFIELD_PUSHTIME);

        Map<String, Date> map = new HashMap<>();
        // Ranges run from midnight to midnight. For a call at any time on day D, "today" yields D
        // 00:00 to D+1 00:00, and "lastThreeMonth" yields 00:00 of D-90 to D+1 00:00. Week and
        // month bounds come from DateUtils.
        switch (value) {
            case "blank":
                break;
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
                map.put("startDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), -90)));
                map.put("endDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), 1)));
                break;
            // Any value not listed above gets the same 90-day range as "lastThreeMonth".
            default:
                // 日期条件中默认过去三月记录
                map.put("startDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), -90)));
                map.put("endDate", DateUtils.getZeroTimeOfDay(DateUtils.addDays(new Date(), 1)));
                break;
        }

        return map;
    }

    /**
     * 是否为私化版
     *
     * @return true为私有化版，false为公有云
     */
    private Boolean isPrivateCloud(Long projectId) {
        // Besides returning the mode, this shows the panel that belongs to that mode and hides the
        // other.
        String deployModel = (String) this.getModel().getValue(CM_PRODUCTTYPE);
        if ("private".equals(deployModel)) {
            this.getView().setVisible(false, FLEXPANELAP_PUBLIC);
            this.getView().setVisible(true, FLEXPANELAP_PRIVATE);
            return true;
        } else {
            this.getView().setVisible(true, FLEXPANELAP_PUBLIC);
            this.getView().setVisible(false, FLEXPANELAP_PRIVATE);
            return false;
        }
    }
}
