/*
 * Backs a dialog for choosing a related environment. Before binding, each element of the caller's
 * "envs" JSON array becomes one row of entryentity, replacing any existing rows. After binding, a
 * lone row is selected automatically. Pressing OK goes first through beforeClick, which cancels
 * with a tip when no row is selected; click then asks a yes/no confirmation. Only a Yes in
 * confirmCallBack returns the first selected row to the parent and closes the dialog, with
 * TIP_INFO_CALLBACK linking the confirmation box to that handler.
 */
package kd.dcs.dcsplat.formplugin.project;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * @Description  关联环境
 **/
public class SelectEnvPlugin extends AbstractBillPlugIn {

  public static final String KEY_BTN_CANCEL = "btncancel";
  public static final String KEY_BTN_OK = "btnok";
  /**
   * Callback id shared by the confirmation opened in click and the check in confirmCallBack; both
   * must use the same value.
   */
  public static final String TIP_INFO_CALLBACK = "tip_info_callback";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(KEY_BTN_CANCEL, KEY_BTN_OK);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    JSONArray envs = (JSONArray) formShowParameter.getCustomParam("envs");
    // Clearing first leaves the entry holding exactly the rows built from envs.
    this.getModel().deleteEntryData("entryentity");
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    // Values are collected per row index and created in one batch after the loop; for example, two
    // envs fill indices 0 and 1, and batchCreateNewEntryRow then adds two rows.
    TableValueSetter valueSetter = new TableValueSetter();
    int rowIndex = 0;
    for (Object env : envs) {
      JSONObject jsonObj = (JSONObject) env;
      valueSetter.set("domain", jsonObj.getString("domain"), rowIndex);
      // JSON keys differ from field keys (createTime to createtime, projectNo to projectnumber,
      // envType to tenant_env_type), and a missing key yields null from getString.
      valueSetter.set("createtime", jsonObj.getString("createTime"), rowIndex);
      valueSetter.set("projectname", jsonObj.getString("projectName"), rowIndex);
      valueSetter.set("projectnumber", jsonObj.getString("projectNo"), rowIndex);
      valueSetter.set("tenant_env_type", jsonObj.getString("envType"), rowIndex);
      rowIndex++;
    }
    model.batchCreateNewEntryRow("entryentity", valueSetter);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
    // Only a single row is preselected; with several rows the user must pick one.
    if (entrys.size() == 1) {
      entryGrid.selectRows(new int[]{0}, 0);
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    if (evt.getSource() instanceof Button) {
      String key = ((Button) evt.getSource()).getKey();
      // This handler only opens the confirmation; the selected row is read later, in
      // confirmCallBack.
      if (KEY_BTN_OK.equals(key)) {
        String confirmText = ResManager.loadKDString("是否确认将选中的补丁推送到天梯？", "SelectEnvPlugin_1", "dcs-dcsplat-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(TIP_INFO_CALLBACK, this);
        this.getView().showConfirm(confirmText, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
      }
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    // It needs both the matching callback id and a Yes answer; answering No leaves the dialog
    // open.
    if (TIP_INFO_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())
      && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
      // The selection is read again when the callback runs, and only the first selected row is
      // returned even if several are checked.
      DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", getSelectRows()[0]);
      this.getView().returnDataToParent(entryRowEntity);
      this.getView().close();
    }
  }

  @Override
  public void beforeClick(BeforeClickEvent evt) {
    super.beforeClick(evt);
    if (evt.getSource() instanceof Button) {
      String key = ((Button) evt.getSource()).getKey();
      if (KEY_BTN_OK.equals(key)) {
        int[] selectRows = getSelectRows();
        if (selectRows.length == 0) {
          // Cancelling the event here stops the OK click from going on to click.
          this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个关联环境。", "SelectEnvPlugin_0", "dcs-dcsplat-formplugin"));
          evt.setCancel(true);
        }
      }
    }
  }

  private int[] getSelectRows() {
    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    return entryGrid.getSelectRows();
  }

}
