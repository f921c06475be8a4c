/*
 * Drives a dialog that lists a project's patch packages and returns the chosen one to the opening
 * form. initData reads the request body and related project list from the show parameters, caches
 * the request body, fills the project combo and loads the first project's patches. propertyChanged
 * reloads the patches when another project is chosen. The OK button is gated twice: beforeClick
 * cancels when no row is selected, and click checks the release review report rules before
 * returning id, projectid and deploymodel. Clicking a test report status cell opens the report
 * form, and closing that form reruns initData to refresh the grid.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.request.RelateProject;
import kd.dcs.dcsplat.common.request.RequestBody;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

public class PatchfromprojectPlugin extends AbstractFormPlugin implements CellClickListener {

    private static Log logger = LogFactory.getLog(MetaPushPlugin.class);
    private static final String KEY_PROJECTLISTCOMBO = "projectlistcombo";
    private static final String KEY_PUSHPLATFORM = "pushplatform";
    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Action id for the report form's close callback; closedCallBack does not check it and reruns
     * initData on any close.
     */
    private static final String TESTREPORT_CLOSE_CALLBACK = "testreport_close_callback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok lets beforeClick and click fire for it, and the grid listener routes
        // cell clicks to cellClick.
        this.addClickListeners(KEY_BTN_OK);
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData();
    }

    private void initData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        RequestBody requestBody = SerializationUtils.fromJsonString((String) formShowParameter.getCustomParam("requestBody"), RelateProject.class);
        // The request body is cached as JSON so that setPatchView can rebuild a fresh
        // RelateProject for each query and set only the project id, leaving the cached copy
        // unchanged. initData must therefore run before any setPatchView call.
        this.getView().getPageCache().put("requestBody", SerializationUtils.toJsonString(requestBody));
        List<RelatedProjectInfo> projectInfoList = SerializationUtils.fromJsonStringToList((String) formShowParameter.getCustomParam("projectList"), RelatedProjectInfo.class);
        ComboEdit comboEdit = this.getControl(KEY_PROJECTLISTCOMBO);
        List<ComboItem> comboItems = new ArrayList<>(projectInfoList.size());
        for (RelatedProjectInfo project : projectInfoList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(project.getProjectName()));
            // Combo values are project ids as strings, which is why propertyChanged and click
            // parse the selected value with Long.parseLong.
            comboItem.setValue(String.valueOf(project.getProjectId()));
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
        // With a single project the combo is hidden because there is nothing to choose, but it is
        // still set to that project below.
        if (projectInfoList.size() <= 1) {
            this.getView().setVisible(false, KEY_PROJECTLISTCOMBO);
        }
        // The first project in the list is preselected and its patches are loaded straight away.
        this.getModel().setValue(KEY_PROJECTLISTCOMBO, projectInfoList.get(0).getProjectId());
        setPatchView(projectInfoList.get(0).getProjectId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (KEY_PROJECTLISTCOMBO.equals(fieldKey)) {
            // Switching project reloads both the push platform and the patch grid for the new id.
            Long projectId = Long.parseLong((String) this.getModel().getValue(KEY_PROJECTLISTCOMBO));
            setPatchView(projectId);
        }
    }

    /**
     * Sets the push platform from the matching project's deploy model. A private model stores
     * private and hides the field. A public model stores public and shows the field only when
     * DcsApiHelper.getPrivateLink is true for the project. Any other model stores public and hides
     * the field. Any exception is only logged, leaving the field as it was.
     */
    private void isShowPushPlatform(Long projectId) {
        try {
            // The project list is parsed again from the show parameter on each call rather than
            // kept in a field.
            List<RelatedProjectInfo> projectInfoList = SerializationUtils.fromJsonStringToList((String) this.getView().getFormShowParameter().getCustomParam("projectList"), RelatedProjectInfo.class);
            RelatedProjectInfo relatedProjectInfo = projectInfoList.stream()
                    .filter(projectInfo -> projectInfo.getProjectId().equals(projectId))
                    .findFirst()
                    .orElse(null);
            switch (relatedProjectInfo.getDeployModel()) {
                case "private": {
                    this.getModel().setValue(KEY_PUSHPLATFORM, "private");
                    this.getView().setVisible(false, KEY_PUSHPLATFORM);
                    break;
                }
                case "public": {
                    this.getModel().setValue(KEY_PUSHPLATFORM, "public");
                    if (DcsApiHelper.getPrivateLink(projectId.toString())) {
                        this.getView().setVisible(true, KEY_PUSHPLATFORM);
                    } else {
                        this.getView().setVisible(false, KEY_PUSHPLATFORM);
                    }
                    break;
                }
                default: {
                    this.getModel().setValue(KEY_PUSHPLATFORM, "public");
                    this.getView().setVisible(false, KEY_PUSHPLATFORM);
                }
            }
        } catch (Exception e) {
            logger.error("isShowPushPlatform error", e);
        }
    }

    /**
     * Refills the patch grid from queryPatch. The previous project's rows are cleared first, so
     * error code "0" with data fills the grid and "0" with null or empty data leaves it empty. Any
     * other code shows the service message. Exceptions are logged and shown.
     */
    private void setPatchView(Long projectId) {
        try {
            if (projectId != null) {
                // Updates the push platform for this project, which checkTestReportStatus later
                // reads when OK is clicked.
                isShowPushPlatform(projectId);
                // Old rows are cleared first, so switching project does not mix patches from two
                // projects or keep the previous project's patches when the query fails.
                this.getModel().deleteEntryData(KEY_ENTRYENTITY);
                RelateProject relateProject = SerializationUtils.fromJsonString(this.getView().getPageCache().get("requestBody"), RelateProject.class);
                relateProject.setProjectId(projectId);
                CustomApiResult<String> customApiResultPatch = DcsApiRequestUtil.queryPatch(relateProject);
                if ("0".equals(customApiResultPatch.getErrorCode())) {
                    String data = customApiResultPatch.getData();
                    if (data != null && !"".equals(data)) {
                        JSONArray patches = JSON.parseArray(data);
                        int rowIndex = 0;
                        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

                        // TableValueSetter collects values by row index so that all rows are
                        // created in one batchCreateNewEntryRow call after the loop. rowIndex must
                        // advance exactly once per patch to keep each patch's fields on the same
                        // row.
                        TableValueSetter vs = new TableValueSetter();

                        // Each array element is cast to JSONObject, and the quoted names read from
                        // it are the service's JSON keys, mapped onto the grid's field keys.
                        Iterator iterator = patches.iterator();
                        while (iterator.hasNext()) {
                            JSONObject jsonObj = (JSONObject) iterator.next();
                            vs.set("id", jsonObj.getString("id"), rowIndex);
                            vs.set("patchname", jsonObj.getString("patchName"), rowIndex);
                            vs.set("version", jsonObj.getString("version"), rowIndex);
                            vs.set("createtime", jsonObj.getLong("createTime"), rowIndex);
                            vs.set("buildcontent", jsonObj.getString("buildContent"), rowIndex);
                            vs.set("projectid", jsonObj.getString("projectId"), rowIndex);
                            vs.set("reportresult", jsonObj.getString("reportResult"), rowIndex);
                            vs.set("productsource", jsonObj.getString("source"), rowIndex);
                            vs.set("scanstatus", jsonObj.getString("scanStatus"), rowIndex);
                            Long testReportId = jsonObj.getLong("testReportId");
                            // A patch without testReportId gets a localized placeholder status and
                            // no testreportid. For example, if only the first of two patches has
                            // testReportId 5, row 0 gets its JSON status and id 5, and row 1 gets
                            // the placeholder.
                            if (testReportId != null) {
                                vs.set("testreportstatus", jsonObj.getString("testReportStatus"), rowIndex);
                                vs.set("testreportid", testReportId, rowIndex);
                            } else {
                                vs.set("testreportstatus", ResManager.loadKDString("待填写", "PatchfromprojectPlugin_4", "dcs-dcsplat-formplugin", new Object[0]), rowIndex);
                            }

                            rowIndex++;
                        }

                        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
                    }

                    return;
                }
                // Reached only for an error code other than "0", since the success branch returns
                // above.
                this.getView().showErrorNotification(customApiResultPatch.getMessage());
            }
        } catch (Exception ex) {
            logger.error(KEY_PROJECTLISTCOMBO, ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            if (KEY_BTN_OK.equals(key)) {
                Long projectId = Long.parseLong((String) this.getModel().getValue(KEY_PROJECTLISTCOMBO));
                // Only the first selected row is used. beforeClick has already cancelled the click
                // when nothing is selected, so index 0 exists.
                int rowIndex = getSelectRows()[0];
                String status = (String) this.getModel().getValue("testreportstatus", rowIndex);
                String source = (String) this.getModel().getValue("productsource", rowIndex);
                // The row's status and source, together with the project and the push platform,
                // decide whether the patch may be returned; a refusal shows a tip and keeps the
                // dialog open.
                if (!checkTestReportStatus(status, source, projectId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("制品必须填写制品发布评审报告并审核通过后才可以推送天梯", "PatchfromprojectPlugin_5", "dcs-dcsplat-formplugin", new Object[0]));
                    return;
                }
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, getSelectRows()[0]);
                Map<String, Object> returnData = new HashMap<>(3);
                returnData.put("id", entryRowEntity.get("id"));
                returnData.put("projectid", entryRowEntity.get("projectid"));
                // deploymodel is the push platform value as last set by isShowPushPlatform for the
                // selected project.
                returnData.put("deploymodel", this.getModel().getValue(KEY_PUSHPLATFORM));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    // 公有云 私有化部署 私有链接
    private boolean checkTestReportStatus(String status, String source, Long projectId) {
        //审核通过的
        if ("C".equals(status)) {
            return true;
        }

        //平台自制品
        if ("transPlat".equals(source)) {
            return true;
        }

        List<RelatedProjectInfo> projectInfoList = SerializationUtils.fromJsonStringToList((String) this.getView().getFormShowParameter().getCustomParam("projectList"), RelatedProjectInfo.class);
        RelatedProjectInfo relatedProjectInfo = projectInfoList.stream()
                .filter(projectInfo -> projectInfo.getProjectId().equals(projectId))
                .findFirst()
                .orElse(null);

        // 通用项目
        if (!"cus".equals(relatedProjectInfo.getProjectType())) {
            return true;
        }

        //私有化部署
        String pushPlatform = (String) this.getModel().getValue(KEY_PUSHPLATFORM);
        // For example, a cus project whose row status is not C and whose source is not transPlat,
        // with push platform public, is the only case that reaches the switch query below.
        if (!"public".equals(pushPlatform)) {
            return true;
        }

        //公有云-私有链接
        boolean isOpenSwitch = DcsApiHelper.testReportSwitch(projectId);
        // An open test report switch makes an approved report mandatory, so the result is the
        // negation of the switch.
        return !isOpenSwitch;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            if (KEY_BTN_OK.equals(key)) {
                int[] selectRows = getSelectRows();
                // Cancelling here stops click from running, and click relies on at least one
                // selected row.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个补丁包。", "PatchfromprojectPlugin_0", "dcs-dcsplat-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }


    private int[] getSelectRows() {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        return entryGrid.getSelectRows();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Rerunning initData after the report form closes reloads the grid so that updated report
        // statuses and ids appear. It also resets the combo to the first project.
        initData();
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        if ("testreportstatus".equals(cellClickEvent.getFieldKey())) {
            long projectId = (long) this.getModel().getValue("projectid", cellClickEvent.getRow());
            long buildResultId = (long) this.getModel().getValue("id", cellClickEvent.getRow());

            List<RelatedProjectInfo> projectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
            RelatedProjectInfo projectInfo = projectInfoList == null ? null : projectInfoList.stream().
                    filter(c -> c.getProjectId() != null && c.getProjectId().longValue() == projectId).findFirst().orElse(null);

            // For a project that has PCS links, an 8000 ms tip points the user to PCS and the
            // report form is not opened.
            if (projectInfo != null && projectInfo.getLinkPcsInfoList() != null && !projectInfo.getLinkPcsInfoList().isEmpty()) {
                String tip = ResManager.loadKDString("本制品所属项目已与PCS系统项目关联，可前往【PCS系统-项目-补丁发布】中填报和查看发布评审报告。",
                        "PatchfromprojectPlugin_8", "dcs-dcsplat-formplugin", new Object[0]);
                this.getView().showTipNotification(tip, 8000);
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("dcsplat_testreport_view");
            showParameter.setCaption(ResManager.loadKDString("制品发布评审报告", "PatchfromprojectPlugin_6", "dcs-dcsplat-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // This close callback is what makes closedCallBack refresh the grid when the report
            // tab closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, TESTREPORT_CLOSE_CALLBACK));
            StyleCss styleCss = new StyleCss();

            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // The report form receives the row's project id, build result id and test report id,
            // so it can show an existing report or start a new one for that patch.
            showParameter.setCustomParam("projectId", projectId);
            showParameter.setCustomParam("buildResultId", buildResultId);
            showParameter.setCustomParam("testReportId", this.getModel().getValue("testreportid", cellClickEvent.getRow()));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Double clicks on a cell do nothing.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

}
