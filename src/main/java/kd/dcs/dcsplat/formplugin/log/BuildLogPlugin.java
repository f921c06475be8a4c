/*
 * Shows the last build log of a project. afterCreateNewData reads the projectId custom parameter,
 * fetches the log as a JSON string through DcsApiHelper.getLastBuildLog and parses it. initLogInfo
 * then copies its fields onto the form model, a code editor and an error entry grid. When the
 * fetch fails with code "400" and a message saying the user is not a project member, a message box
 * appears whose confirm closes the view through confirmCallBack; any other failure is only logged
 * and leaves the form unfilled.
 */
package kd.dcs.dcsplat.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.dcs.dcsplat.business.api.DcsApiHelper;
import kd.dcs.dcsplat.common.exception.DcsplatException;

public class BuildLogPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(BuildLogPlugin.class);

	/**
	 * This callback id links the not-a-member message box to the close in confirmCallBack.
	 */
	public static final String NOT_PERMISSION_CLOSE_CALLBACK = "not_permission_close_callback";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String buildLog = null;
        // The custom parameter is cast directly to Long, so the caller must pass a Long. A missing
        // value is logged and leaves the form unfilled.
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectId");
        if(projectId == null){
            logger.error("未获取到项目ID。");
            return;
        }
        try {
            buildLog = DcsApiHelper.getLastBuildLog(projectId);
        } catch (DcsplatException ex) {
            logger.error("获取构建日志异常", ex);
            // The membership check compares the message against a localized fragment loaded
            // through ResManager. It matches only when the exception message contains that same
            // text in the current language.
            if("400".equals(ex.getCode()) && ex.getMessage() != null && ex.getMessage().contains(ResManager.loadKDString("未在该项目成员", "BuildLogPlugin_0", "dcs-dcsplat-formplugin", new Object[0]))){
                ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener(NOT_PERMISSION_CLOSE_CALLBACK, this);
                getView().showMessage(ResManager.loadKDString("当前GitLab账号未加入项目成员列表中，请重新确认或使用正确的GitLab账号登录。", "BuildLogPlugin_1", "dcs-dcsplat-formplugin", new Object[0]),
                        MessageTypes.Default, confirmCallBackListener);

            }
            // Every fetch failure returns here, so initLogInfo never receives a log from a failed
            // call.
            return;
        }
        JSONObject data = JSON.parseObject(buildLog);

        initLogInfo(data);
    }
    
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
		if(NOT_PERMISSION_CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId()))
		{
			getView().close();
		}
	}

    /**
     * Copies the top-level fields into lower-case model fields and the log detail into the
     * code_logdetail editor. When runResult is not "1", it also fills the builderrorentity grid
     * from buildErrorEntities.
     */
    private void initLogInfo(JSONObject data) {

        String buildTask = data.getString("buildTask");

        Date createTime = data.getDate("createTime");

        String logNo = data.getString("logNo");

        String pipelineNumber = data.getString("pipelineNumber");

        String scanLog = data.getString("scanLog");

        String reportLog = data.getString("reportLog");

        String runResult = data.getString("runResult");

        String codeLogDetail = data.getString("codeLogDetail");

        JSONArray buildErrorEntities = data.getJSONArray("buildErrorEntities");

        this.getModel().setValue("logno", logNo);

        this.getModel().setValue("buildtask", buildTask);

        this.getModel().setValue("pipelinenumber", pipelineNumber);

        this.getModel().setValue("runresult", runResult);

        this.getModel().setValue("scanlog", scanLog);

        this.getModel().setValue("reportlog", reportLog);

        this.getModel().setValue("createtime", createTime);

        // The log detail goes straight into the editor control rather than through the model.
        CodeEdit codeEdit = (CodeEdit)this.getView().getControl("code_logdetail");
        codeEdit.setText(codeLogDetail);

        // Any runResult other than the string "1", null included, takes this branch and makes the
        // advconap panel visible.
        if (!"1".equals(runResult)) {
            getView().setVisible(true,"advconap");
            // With error rows, advconap is collapsed and the grid is filled. With none, the
            // reasondvconap panel is hidden instead.
            if(buildErrorEntities.size() > 0){
                Container container = (Container) this.getControl("advconap");
                if (container != null)
                    container.setCollapse(true);
                // Existing rows are cleared first, so a repeated load does not append duplicates.
                this.getModel().deleteEntryData("builderrorentity");
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                // The setter starts with no field names and is filled by row index, reusing the
                // JSON keys as entry field keys. For example, three error objects fill rows 0, 1
                // and 2 with four values each, and one batch insert at the end adds them.
                TableValueSetter vs = new TableValueSetter(new String[0]);
                int rowIndex = 0;
                for(Object buildErrorEntity : buildErrorEntities){
                    JSONObject errorJson = (JSONObject) buildErrorEntity;
                    vs.set("buildContent", errorJson.getString("buildContent"), rowIndex);
                    vs.set("buildFalseReason", errorJson.getString("buildFalseReason"), rowIndex);
                    vs.set("logDetailNumber", errorJson.getString("logDetailNumber"), rowIndex);
                    vs.set("solution", errorJson.getString("solution"), rowIndex);
                    ++rowIndex;
                }
                model.batchCreateNewEntryRow("builderrorentity", vs);

            }else {
                getView().setVisible(false,"reasondvconap");
            }

        } else {
            // When runResult is "1", advconap is expanded and the reasondvconap panel is hidden.
            Container adContainer = (Container) this.getControl("advconap");
            if (adContainer != null)
                adContainer.setCollapse(false);
            getView().setVisible(false,"reasondvconap");
        }

    }

}
