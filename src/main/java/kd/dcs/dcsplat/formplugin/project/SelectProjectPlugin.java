/*
 * Backs a dialog for choosing a project. Before binding, it shows or hides the tip label depending
 * on the caller's "autoPopup" parameter. It then rebuilds entryentity from the "projects" JSON
 * array, one row per element. Each row defaults dblinkaudit to true when auditLink is absent, and
 * keeps a JSON copy of limitClouds only for the "part" control scope. OK flows through
 * beforeClick, which requires a selection, and then through click, which returns the first
 * selected row and closes the dialog.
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
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;

public class SelectProjectPlugin extends AbstractBillPlugIn {

	public static final String KEY_BTN_CANCEL = "btncancel";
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
		JSONArray projects = (JSONArray) formShowParameter.getCustomParam("projects");
		// autoPopup is compared as a String, so any value other than "true", including null, hides
		// the tip.
		String popup = (String) formShowParameter.getCustomParam("autoPopup");
		if("true".equals(popup)){
			Label tip = (Label) this.getControl("tip");
			// The text is set only if the label exists, but visibility is set in every case.
			if(null != tip){
				tip.setText(ResManager.loadKDString("系统已自动检测可关联项目，也可以点击\"关联项目\"按钮进行关联。", "SelectProjectPlugin_1", "dcs-dcsplat-formplugin"));
			}
			this.getView().setVisible(Boolean.TRUE,"tip");
		} else {
			this.getView().setVisible(Boolean.FALSE,"tip");
		}
		// Clearing first leaves the entry holding exactly the rows built from projects.
		this.getModel().deleteEntryData("entryentity");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter valueSetter = new TableValueSetter();
		int rowIndex = 0;
		for (Object project : projects) {
			JSONObject jsonObj = (JSONObject) project;
			valueSetter.set("id", jsonObj.getLong("id"), rowIndex);
			valueSetter.set("number", jsonObj.getString("number"), rowIndex);
			valueSetter.set("name", jsonObj.getString("name"), rowIndex);
			valueSetter.set("type", jsonObj.getString("projectType"), rowIndex);
			valueSetter.set("creator", jsonObj.getString("creatorName"), rowIndex);
			valueSetter.set("isvcode", jsonObj.getString("isvCode"), rowIndex);
			valueSetter.set("createtime", jsonObj.getLong("createTime"), rowIndex);
			// A missing or null auditLink counts as true; for example, null gives true, true gives
			// true, and false gives false.
			valueSetter.set("dblinkaudit",
					(jsonObj.getBoolean("auditLink") == null || jsonObj.getBoolean("auditLink")), rowIndex);
			String controlScope = jsonObj.getString("controlScope");
			valueSetter.set("controlscope", controlScope, rowIndex);
			// For any other scope, clouds stays unset for that row; for "part", the limitClouds
			// array is stored as its JSON text.
			if ("part".equals(controlScope)) {
				JSONArray limitClouds = jsonObj.getJSONArray("limitClouds");
				valueSetter.set("clouds", JSONObject.toJSONString(limitClouds), rowIndex);
			}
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
				// Indexing [0] relies on the selection check in beforeClick; when several rows are
				// checked, only the first is returned.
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
					this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个项目。", "SelectProjectPlugin_0", "dcs-dcsplat-formplugin"));
					// Cancelling the event keeps click from running for this press.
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
