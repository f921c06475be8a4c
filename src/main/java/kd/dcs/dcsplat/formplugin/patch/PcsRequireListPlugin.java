/*
 * Shows a pick list of PCS requirements and returns the rows the user selects to the parent form
 * as a JSON array of CheckInfo. Before binding, initData reads the JSON custom parameter
 * "projectInfo", fills the project combo with its linked projects and selects all of them, sets
 * the time window to the last 30 days and the status filter to 6, 7 and 8, then loads the grid. A
 * later change to any of the four filter fields reloads the grid through fullFillPcsProject, which
 * always clears the entry first. Multi-select filters are stored as comma-wrapped strings such as
 * ",12,34,", and fullFillPcsProject strips and splits them back into lists.
 */
package kd.dcs.dcsplat.formplugin.patch;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.model.LinkPcsInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.model.testreport.CheckInfo;
import kd.dcs.dcsplat.common.model.testreport.ProjectRequireModel;

public class PcsRequireListPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(PcsRequireListPlugin.class);
    /**
     * Serves both as the key of the combo control and as the model field that holds its selected
     * values.
     */
    String KEY_PCS_PROJECT_COMBO = "filter_project";
    String KEY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData();
    }

    private void initData() {
        // The parameter must be present and hold a project list, because getLinkPcsInfoList is
        // iterated without a check.
        String data = (String) getView().getFormShowParameter().getCustomParam("projectInfo");
        RelatedProjectInfo projectInfo = SerializationUtils.fromJsonString(data, RelatedProjectInfo.class);

        ComboEdit comboEdit = this.getControl(KEY_PCS_PROJECT_COMBO);
        List<ComboItem> comboItems = new ArrayList<>(1);
        // Starting with a comma and appending "id," for each project gives the multi-select
        // format, so projects 12 and 34 give ",12,34,".
        StringBuilder sb = new StringBuilder(",");
        for (LinkPcsInfo linkPcsInfo : projectInfo.getLinkPcsInfoList()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(linkPcsInfo.getPcsProjectName()));
            comboItem.setValue(linkPcsInfo.getPcsProjectId());
            comboItems.add(comboItem);
            sb.append(linkPcsInfo.getPcsProjectId()).append(",");
        }
        comboEdit.setComboItems(comboItems);
        // Selecting every linked project means the first load queries all of them.
        getModel().setValue(KEY_PCS_PROJECT_COMBO, sb.toString());
        //日期设置为30天前和当前
        LocalDateTime today = LocalDateTime.now();
        //当前时间
        Date dtNow = Date.from(today.atZone(ZoneId.systemDefault()).toInstant());
        //过去一段时间
        LocalDateTime thirtyDaysAgo = today.minus(30, ChronoUnit.DAYS);
        //过去一段时间Date型
        Date dtThirtyDaysAgo = Date.from(thirtyDaysAgo.atZone(ZoneId.systemDefault()).toInstant());
        // The start is exactly 30 days before now at the same time of day, in the system time
        // zone.
        getModel().setValue("filter_requiretime_startdate", dtThirtyDaysAgo);
        getModel().setValue("filter_requiretime_enddate", dtNow);
        //状态初始化为6、7、8
        String pcsStatus = ",6,7,8,";
        // Uses the same comma-wrapped format as the project combo, so fullFillPcsProject parses it
        // to ["6", "7", "8"].
        getModel().setValue("filter_status", pcsStatus);
        // Loads the grid once, using the defaults set above.
        fullFillPcsProject();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_import":
                EntryGrid entryEntity = this.getControl(KEY_ENTITY);

                // Only selected rows are returned, and an empty selection keeps the dialog open
                // with a tip.
                int[] rows = entryEntity.getSelectRows();
                if (rows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要导入的数据", "PcsRequireListPlugin_1", "dcs-dcsplat-formplugin"));
                    return;
                }

                List<CheckInfo> checkInfoList = new ArrayList<>(0);
                for (int index : rows) {
                    CheckInfo checkInfo = new CheckInfo();
                    checkInfo.setRequirecode(getModel().getValue("requirecode", index).toString());
                    checkInfo.setRequirename(getModel().getValue("requirename", index).toString());
                    checkInfo.setAddperson(getModel().getValue("creator", index).toString());
                    checkInfo.setAddtime((String) getModel().getValue("createtime", index));
                    // Fixed values that mark each returned row as an imported requirement rather
                    // than one taken from its cells.
                    checkInfo.setDatasource("import");
                    checkInfo.setRequiretype("require");
                    checkInfoList.add(checkInfo);
                }
                // The parent gets the list as a JSON string, and the dialog closes only after the
                // data has been handed back.
                getView().returnDataToParent(SerializationUtils.toJsonString(checkInfoList));
                getView().close();
                break;
        }
    }


    /**
     * Only the four filter fields trigger a reload, and any failure is logged and shown instead of
     * being rethrown.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String fieldKey = e.getProperty().getName();
            switch (fieldKey) {
                case "filter_requiretime_startdate":
                case "filter_requiretime_enddate":
                case "filter_status":
                case "filter_project":
                    fullFillPcsProject();
                    break;
            }
        } catch (Exception ex) {
            logger.error("propertyChanged fail", ex);
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Clears the grid, reads the filters back from the model, queries requirements through
     * DcsApiHelper and writes one entry row per result, with a loading mask shown throughout.
     */
    private void fullFillPcsProject() {
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍等。", "PcsRequireListPlugin_0", "dcs-dcsplat-formplugin")));

            // Clearing first means an empty result or a failure leaves an empty grid rather than
            // rows from the previous filters.
            getModel().deleteEntryData(KEY_ENTITY);
            //项目
            List<Long> pcsProjectIdList = new ArrayList<>(0);
            //状态
            List<String> pcsStatusList = new ArrayList<>(0);
            String pcsProjectId = (String) getModel().getValue(KEY_PCS_PROJECT_COMBO);
            if (!StringUtils.isEmpty(pcsProjectId)) {
                // Drops the outer commas before splitting, so ",12,34," becomes "12,34" and then
                // [12, 34]; empty pieces are skipped, and an id that is not numeric throws
                // NumberFormatException, which is caught below.
                List<String> pcsProjectIdListStr = Arrays.asList(pcsProjectId.substring(1, pcsProjectId.length() - 1).split(","));
                pcsProjectIdListStr.forEach(c -> {
                    if (!StringUtils.isEmpty(c)) {
                        pcsProjectIdList.add(Long.parseLong(c));
                    }
                });
            }
            String pcsStatus = (String) getModel().getValue("filter_status");
            if (!StringUtils.isEmpty(pcsStatus)) {
                // Status codes stay strings, so ",6,7,8," becomes ["6", "7", "8"]; an empty filter
                // sends an empty list.
                pcsStatusList = Arrays.asList(pcsStatus.substring(1, pcsStatus.length() - 1).split(","));
            }

            Date dateStart = (Date) getModel().getValue("filter_requiretime_startdate");
            Date dateEnd = (Date) getModel().getValue("filter_requiretime_enddate");

            // Both dates are sent as "yyyy-MM-dd HH:mm:ss" strings, and a cleared date field makes
            // format throw, which is reported as an error.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<ProjectRequireModel> projectRequireModels = DcsApiHelper.getProjectRequireList(pcsProjectIdList, pcsStatusList, sdf.format(dateStart), sdf.format(dateEnd));
            // A null or empty result leaves the grid empty and shows a tip; the finally block
            // still removes the mask.
            if (projectRequireModels == null || projectRequireModels.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("未找到PCS需求。", "PcsRequireListPlugin_2", "dcs-dcsplat-formplugin"));
                return;
            }
            for (ProjectRequireModel projectRequireModel : projectRequireModels) {
                // Rows follow the order the API returns, and each value is written to the newly
                // created row index.
                int index = getModel().createNewEntryRow(KEY_ENTITY);
                getModel().setValue("projectnumber", projectRequireModel.getProjectNumber(), index);
                getModel().setValue("projectname", projectRequireModel.getProjectName(), index);
                getModel().setValue("requirecode", projectRequireModel.getNumber(), index);
                getModel().setValue("requirename", projectRequireModel.getName(), index);
                getModel().setValue("kdedstatusname", projectRequireModel.getKdedStatusName(), index);
                getModel().setValue("creator", projectRequireModel.getCreator(), index);
                getModel().setValue("createtime", projectRequireModel.getCreatetime(), index);
                getModel().setValue("typename", projectRequireModel.getTypeName(), index);
                getModel().setValue("iteration", projectRequireModel.getIteration(), index);
                getModel().setValue("actualprogress", projectRequireModel.getActualProgress(), index);
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            logger.error(e);
        } finally {
            // Runs on every exit path, including the early return and a caught exception, so the
            // mask never stays up.
            getView().hideLoading();
        }
    }

}
