/*
 * Backs a dialog for choosing a patch. It follows the same flow as environment selection but has
 * no confirmation step. beforeBindData rebuilds entryentity from the caller's "patches" JSON
 * array, one row per element. beforeClick blocks OK with a tip when nothing is selected, and click
 * returns the first selected row to the parent and closes the dialog.
 */
package kd.dcs.dcsplat.formplugin.project;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;

/**
 * @Description  关联补丁
 **/
public class SelectPatchPlugin extends AbstractBillPlugIn {

  /**
   * 取消关联
   */
  public static final String KEY_BTN_CANCEL = "btncancel";
  /**
   * 确定关联
   */
  public static final String KEY_BTN_OK = "btnok";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(KEY_BTN_CANCEL, KEY_BTN_OK);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    JSONArray patches = (JSONArray) formShowParameter.getCustomParam("patches");
    // Clearing first leaves the entry holding exactly the rows built from patches.
    this.getModel().deleteEntryData("entryentity");
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    TableValueSetter valueSetter = new TableValueSetter();
    int rowIndex = 0;
    for (Object patch : patches) {
      JSONObject jsonObj = (JSONObject) patch;
      // Every value is read as a String except createTime, which is read as a Long; a missing key
      // yields null.
      valueSetter.set("id", jsonObj.getString("id"), rowIndex);
      valueSetter.set("patchname", jsonObj.getString("patchName"), rowIndex);
      valueSetter.set("version", jsonObj.getString("version"), rowIndex);
      valueSetter.set("createtime", jsonObj.getLong("createTime"), rowIndex);
      valueSetter.set("buildcontent", jsonObj.getString("buildContent"), rowIndex);
      valueSetter.set("projectid", jsonObj.getString("projectId"), rowIndex);
      // JSON keys map onto lower-case field keys, such as reportResult to reportresult.
      valueSetter.set("reportresult", jsonObj.getString("reportResult"), rowIndex);
      rowIndex++;
    }
    model.batchCreateNewEntryRow("entryentity", valueSetter);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    if (evt.getSource() instanceof Button) {
      String key = ((Button) evt.getSource()).getKey();
      if (KEY_BTN_OK.equals(key)) {
        // Indexing [0] relies on the non-empty selection enforced in beforeClick; when several
        // rows are checked, only the first is returned.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", getSelectRows()[0]);
        this.getView().returnDataToParent(entryRowEntity);
        this.getView().close();
      }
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
          // Cancelling the event keeps click from running for this press.
          this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个补丁包。", "SelectPatchPlugin_0", "dcs-dcsplat-formplugin"));
          evt.setCancel(true);
        }
      }
    }
  }

  /**
   * Returns the indices of the rows currently selected in the grid, read fresh on each call.
   */
  private int[] getSelectRows() {
    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    return entryGrid.getSelectRows();
  }

}
