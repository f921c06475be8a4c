/*
 * Backs a form that lists the check-out and check-in history of one project and lets a user force
 * a check-in of a selected row. Before binding, initData fills the project drop-down, loads that
 * project's history into the entry grid and shows the cached GitLab user in gitaccount. A force
 * check-in starts in beforeDoOperation, which checks the user's role in the project and opens a
 * confirmation. confirmCallBack then builds the request from the grid's current row, sends it and
 * removes that row on success. Both steps read the drop-down value and the grid's current row.
 */
package kd.dcs.dcsplat.formplugin.checkout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;
import kd.dcs.dcsplat.common.model.CheckOutHistory;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.request.CheckOutRequest;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

/**
 * 签出签入历史记录
 */
public class CheckHistoryPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Log logger = LogFactory.getLog(CheckHistoryPlugin.class);

    /**
     * Resource source name passed with every localized message key in this class.
     */
    private static final String SOURCE_TYPE = "dcs-dcsplat-formplugin";
    /**
     * Keys of the project drop-down and of the history entry grid; the force check-in reads these
     * same keys back.
     */
    private static final String PROJECTCOMBO = "projectlist";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Callback id that ties the confirmation opened in beforeDoOperation to the branch handled in
     * confirmCallBack.
     */
    private final String CALLBACK_CONFIRM_FORCE_CHECKIN = "callback_confirm_force_checkin";

    /**
     * Loads data before the form binds, so the drop-down, the grid rows and gitaccount are already
     * in the model when the view renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

    }

    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * 初始化数据.
     */
    private void initData() {
        // Order matters: fullProjectCombo sets the project value that initCheckEntity parses. Any
        // failure, including a missing project value failing Long.parseLong, skips the remaining
        // steps and is shown as an error notification instead of propagating.
        try {
            fullProjectCombo();
            initCheckEntity();
            // gitaccount is later compared against project member emails in beforeDoOperation.
            GitLabLoginInfo gitLabLoginInfo = AppCacheUtil.getGitLabLoginInfo();
            getModel().setValue("gitaccount", gitLabLoginInfo.getUser());
        } catch (Exception e) {
            logger.error("initData", e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("初始化失败：%s", "CheckHistoryPlugin_0", SOURCE_TYPE, new Object[0]), e.getMessage()));
        }
    }

    /**
     * 初始化工程下拉框.
     */
    private void fullProjectCombo() {
        ComboEdit comboEdit = this.getControl(PROJECTCOMBO);
        List<ComboItem> comboItems = new ArrayList<>(10);
        List<RelatedProjectInfo> relatedProjectInfoList = MetaDataOperationUtil.getProjectInfoList(false);
        for (RelatedProjectInfo project : relatedProjectInfoList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(project.getProjectName()));
            comboItem.setValue(project.getProjectId().toString());
            comboItems.add(comboItem);
        }
        // The preselected project comes from the projectId custom parameter of the show parameter
        // and is set only when at least one project exists. With no projects the value stays empty
        // and the later parse fails.
        if (relatedProjectInfoList.size() > 0) {
            Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
            this.getModel().setValue(PROJECTCOMBO, projectId);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 初始化签出签入记录列表
     */
    private void initCheckEntity() throws DcsplatException {
        // The combo holds the project id as a string, so it is parsed back to a Long; an empty
        // selection throws here.
        Long projectId = Long.parseLong((String) getModel().getValue(PROJECTCOMBO));
        List<CheckOutHistory> checkOutHistoryList = DcsApiHelper.getCheckHistoryByProjectId(projectId);
        if (checkOutHistoryList != null && checkOutHistoryList.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            TableValueSetter vs = new TableValueSetter();

            // Row i of the setter matches element i of the list, so the grid keeps the order
            // returned by the API. All rows are created in one batch call after the loop.
            for (int i = 0; i < checkOutHistoryList.size(); i++) {
                vs.set("checkoutnumber", checkOutHistoryList.get(i).getNumber(), i);
                vs.set("checkstatus", checkOutHistoryList.get(i).getCheckStatus(), i);
                vs.set("cloudnumber", checkOutHistoryList.get(i).getCloudNumber(), i);
                vs.set("appnumber", checkOutHistoryList.get(i).getAppNumber(), i);
                vs.set("metatype", checkOutHistoryList.get(i).getMetaType(), i);
                vs.set("checkoutemail", checkOutHistoryList.get(i).getCheckOutUserEmail(), i);
                vs.set("checkoutusername", checkOutHistoryList.get(i).getCheckOutUserName(), i);
                vs.set("checkoutdate", checkOutHistoryList.get(i).getCheckOutDate(), i);
                vs.set("checkinemail", checkOutHistoryList.get(i).getCheckInUserEmail(), i);
                vs.set("checkinusername", checkOutHistoryList.get(i).getCheckInUserName(), i);
                vs.set("checkindate", checkOutHistoryList.get(i).getCheckInDate(), i);
                vs.set("checkoutbranch", checkOutHistoryList.get(i).getCheckOutBranch(), i);
                vs.set("checkinbranch", checkOutHistoryList.get(i).getCheckInBranch(), i);
            }
            model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations supply a key checked here; any other source leaves the key
        // empty and falls to the default branch.
        Object source = args.getSource();
        String operate = "";
        if (source instanceof Donothing) {
            operate = ((Donothing) source).getOperateKey();
        }
        switch (operate) {
            case "forcecheckin":
                Long projectId = Long.parseLong((String) getModel().getValue(PROJECTCOMBO));
                RelatedProjectInfo projectInfo = MetaDataOperationUtil.getProjectByProjectId(null, projectId);
                String gitAccount = (String) getModel().getValue("gitaccount");
                // Continues only if some project member has an email equal to gitaccount, ignoring
                // case, and a role code of "1". Otherwise an error is shown and no confirmation
                // opens.
                if (projectInfo.getMemberInfoList().stream().noneMatch(c -> c.getMemberEMail().equalsIgnoreCase(gitAccount)
                        && "1".equals(c.getUserRole()))) {
                    getView().showErrorNotification(ResManager.loadKDString("只有项目管理员可以强制签入。", "CheckHistoryPlugin_1", SOURCE_TYPE, new Object[0]));
                    break;
                }
                getView().showConfirm(ResManager.loadKDString("强制签入会导致当前元数据的修改内容丢失，是否强制继续签入？", "CheckHistoryPlugin_2", SOURCE_TYPE, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_CONFIRM_FORCE_CHECKIN));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Proceeds only for this callback id and a Yes result; any other result does nothing.
        if (messageBoxClosedEvent.getCallBackId().equals(CALLBACK_CONFIRM_FORCE_CHECKIN)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            try {
                // 签出请求body
                Long projectId = Long.parseLong((String) getModel().getValue(PROJECTCOMBO));
                // The target is the grid's current row; the same index is used to delete that row
                // after a successful check-in.
                int index = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                DynamicObject selectedData = getModel().getEntryRowEntity(ENTRYENTITY, index);
                CheckOutRequest checkOutRequest = new CheckOutRequest();
                checkOutRequest.setProjectId(projectId);
                checkOutRequest.setCheckOutAppNumber(selectedData.getString("appnumber"));
                checkOutRequest.setCheckOutNumber(selectedData.getString("checkoutnumber"));
                checkOutRequest.setCheckOutCloudNumber(selectedData.getString("cloudnumber"));
                checkOutRequest.setMetadataType(selectedData.getString("metatype"));

                MetaDataOperationUtil.getRequestBody(checkOutRequest);

                CustomApiResult<String> result = DcsApiRequestUtil.checkInForce(checkOutRequest);
                if (!result.isStatus()) {
                    logger.error("checkIn失败！{}", result.getMessage());
                    // 如果签入失败，根据失败原因进行提示
                    switch (result.getErrorCode()) {
                        case "403":
                            getView().showErrorNotification(ResManager.loadKDString("当前用户无权签入。", "CheckHistoryPlugin_3", SOURCE_TYPE, new Object[0]));
                            break;
                        case "304":
                            getView().showErrorNotification(ResManager.loadKDString("元数据已经被签入。", "CheckHistoryPlugin_4", SOURCE_TYPE, new Object[0]));
                            break;
                        default:
                            getView().showErrorNotification(String.format(ResManager.loadKDString("强制签入失败：%s", "CheckHistoryPlugin_5", SOURCE_TYPE, new Object[0]), result.getMessage()));
                    }
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("强制签入成功。", "CheckHistoryPlugin_6", SOURCE_TYPE, new Object[0]));
                    // 强制签入成功后，刷新表格，只保留未签入的记录
                    getModel().deleteEntryRow(ENTRYENTITY, index);
                }
            } catch (Exception e) {
                // Any exception, such as a failed parse or row lookup, is logged and shown with
                // its message, and the grid is left unchanged.
                logger.error("CALLBACK_CONFIRM_FORCE_CHECKIN", e);
                getView().showErrorNotification(String.format(ResManager.loadKDString("强制签入失败：%s", "CheckHistoryPlugin_5", SOURCE_TYPE, new Object[0]), e.getMessage()));
            }
        }
    }

}
