/*
 * Shows up to five earlier review-report records for the project given in the custom parameters
 * "projectId" and "buildResultId". Clicking a record loads that report's requirement check list
 * into a second grid with all its rows preselected. The import button sends the selected
 * requirement rows back to the parent as a JSON array of CheckInfo and closes the dialog. The grid
 * entryentity holds the history records, and entryentity1 holds the requirements of the last
 * clicked record, replaced on every click.
 */
package kd.dcs.dcsplat.formplugin.patch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.testreport.CheckInfo;
import kd.dcs.dcsplat.common.model.testreport.ReportHistory;
import kd.dcs.dcsplat.common.model.testreport.TestReport;

public class RequestHistoryPlugin extends AbstractFormPlugin implements CellClickListener {

    private static final Log logger = LogFactory.getLog(RequestHistoryPlugin.class);
    private static final String ENTRYENTITY_BUILD = "entryentity";
    private static final String ENTRYENTITY_REQUIRE = "entryentity1";

    private static final String BT_IMPORT = "bt_import";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the history grid reacts to cell clicks; clicks in the requirement grid just change
        // the selection that importRequire reads.
        EntryGrid buildGrid = getView().getControl(ENTRYENTITY_BUILD);
        buildGrid.addCellClickListener(this);
        this.addClickListeners(new String[]{BT_IMPORT});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case BT_IMPORT:
                this.importRequire();
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData();
    }

    private void initData() {
        // Both parameters are cast to Long, and buildResultId is turned into a string for the
        // query, so it has to be present.
        Long projectId = (Long) getView().getFormShowParameter().getCustomParam("projectId");
        Long buildResultId = (Long) getView().getFormShowParameter().getCustomParam("buildResultId");

        List<ReportHistory> reportHistoryList = DcsApiHelper.getReportListByProjectId(projectId, buildResultId.toString());

        if (reportHistoryList == null || reportHistoryList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("未查询到历史制品发布评审报告需求清单数据。", "RequestHistoryPlugin_2", "dcs-dcsplat-formplugin"));
            return;
        }
        //只取前5条记录
        List<ReportHistory> reportHistoryListLimit = reportHistoryList.stream().limit(5).collect(Collectors.toList());
        // Rows keep the API's order, and each one stores its buildresultid so cellClick can load
        // that record's report.
        for (ReportHistory reportHistory : reportHistoryListLimit) {
            int index = getModel().createNewEntryRow(ENTRYENTITY_BUILD);
            getModel().setValue("buildtask", reportHistory.getBuildtask(), index);
            getModel().setValue("patchname", reportHistory.getPatchname(), index);
            getModel().setValue("version", reportHistory.getVersion(), index);
            getModel().setValue("createtime", reportHistory.getCreatetime(), index);
            getModel().setValue("testreport", reportHistory.getTestreportStatus(), index);
            getModel().setValue("testreportid", reportHistory.getTestReportId(), index);
            getModel().setValue("buildresultid", reportHistory.getBuildResultId(), index);
            getModel().setValue("creator", reportHistory.getCreator(), index);
        }
    }

    /**
     * 单击事件：查询关联的发布评审清单
     *
     * @param cellClickEvent
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        //清空明细数据
        getModel().deleteEntryData(ENTRYENTITY_REQUIRE);
        //制品发布评审报告id
        int index = cellClickEvent.getRow();
        // Uses the clicked row's own build result id rather than the form parameter, so each
        // record loads its own report.
        Long buildResultId = (Long) getModel().getValue("buildresultid", index);
        Long projectId = (Long) getView().getFormShowParameter().getCustomParam("projectId");
        try {
            // A null report leaves the requirement grid empty, because it was cleared above.
            TestReport testReport = DcsApiHelper.getTestReport(projectId, buildResultId);
            if (testReport != null) {
                List<Integer> rows = new ArrayList<>(1);
                for (CheckInfo checkInfo : testReport.getCheckList()) {
                    int indexAdd = this.getModel().createNewEntryRow(ENTRYENTITY_REQUIRE);
                    rows.add(indexAdd);
                    getModel().setValue("requirecode", checkInfo.getRequirecode(), indexAdd);
                    getModel().setValue("requirename", checkInfo.getRequirename(), indexAdd);
                    getModel().setValue("addperson", checkInfo.getAddperson(), indexAdd);
                    getModel().setValue("addtime", checkInfo.getAddtime(), indexAdd);
                    getModel().setValue("requireremark", checkInfo.getRequireremark(), indexAdd);
                    getModel().setValue("datasource", checkInfo.getDatasource(), indexAdd);
                    getModel().setValue("requiretype", checkInfo.getRequiretype(), indexAdd);
                }
                EntryGrid entryEntity = this.getControl(ENTRYENTITY_REQUIRE);
                // Selecting every new row lets an immediate import return the whole check list
                // without further picking.
                entryEntity.selectRows(rows.stream().mapToInt(Integer::intValue).toArray(), 0);
            }

        } catch (DcsplatException e) {
            // API failures are wrapped and propagated instead of being shown as a notification.
            throw new RuntimeException(e);
        }

    }

    /**
     * Needed by CellClickListener; double clicks do nothing here.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 导入选中的需求
     */
    private void importRequire() {
        EntryGrid entryEntity = this.getControl(ENTRYENTITY_REQUIRE);
        // Reads the current selection in the requirement grid, which starts as all rows after a
        // click.
        int[] rows = entryEntity.getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要导入的需求。", "RequestHistoryPlugin_1", "dcs-dcsplat-formplugin"));
            return;
        }
        List<CheckInfo> checkInfoList = new ArrayList<>(0);
        for (int index : rows) {
            CheckInfo checkInfo = new CheckInfo();
            checkInfo.setRequirecode(getModel().getValue("requirecode", index).toString());
            checkInfo.setRequirename(getModel().getValue("requirename", index).toString());
            checkInfo.setAddperson(getModel().getValue("addperson", index).toString());
            // The addtime cell holds a date value, which is formatted as "yyyy-MM-dd HH:mm:ss" for
            // the returned CheckInfo.
            checkInfo.setAddtime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getModel().getValue("addtime", index)));
            checkInfo.setRequireremark(getModel().getValue("requireremark", index).toString());
            // Data source and requirement type are copied from the stored check list as they are,
            // not reset, so each requirement keeps its original labels.
            checkInfo.setDatasource(getModel().getValue("datasource", index).toString());
            checkInfo.setRequiretype(getModel().getValue("requiretype", index).toString());
            checkInfoList.add(checkInfo);
        }
        // The parent gets the list as a JSON string, and the dialog closes after the data is
        // handed back.
        getView().returnDataToParent(SerializationUtils.toJsonString(checkInfoList));
        getView().close();
    }
}
