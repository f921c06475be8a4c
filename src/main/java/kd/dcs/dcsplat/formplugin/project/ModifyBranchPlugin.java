/*
 * Backs a branch-switching dialog. Before binding, it hides the tip control, fills in the
 * explanatory label, and fills the branch combo from the caller's "branchList" show parameter,
 * preselecting the entry equal to "currentBranch". Clicking OK returns the chosen branch and the
 * caller's "projectid" to the parent view, then closes the dialog. registerListener must register
 * the OK button for beforeClick to receive its clicks.
 */
package kd.dcs.dcsplat.formplugin.project;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 切换分支表单插件
 */
public class ModifyBranchPlugin extends AbstractFormPlugin {

  private static final Log logger = LogFactory.getLog(ModifyBranchPlugin.class);
  private static final String BTN_OK = "btnok";
  //协同开发-提示
  private static final String KEY_TIP = "tip";
  //协同开发-分支列表
  private static final String KEY_BRANCHLIST = "branchlist";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(BTN_OK);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    IFormView view = this.getView();

    // The tip control starts hidden and nothing in this plugin shows it again.
    view.setVisible(false, KEY_TIP);
    Label labelap = (Label) this.getControl("labelap");
    labelap.setText(ResManager.loadKDString("提示：协同开发云中所有涉及到分支的功能将默认设置为当前选择的分支，开发平台的协同开发模式将默认使用当前选择的分支进行拉取和提交操作。", "ModifyBranchPlugin_0", "dcs-dcsplat-formplugin"));
    // The opener must supply branchList, because size() is called on it directly, and
    // currentBranch too whenever the list is non-empty.
    List<String> branchList = (List<String>) this.getView().getFormShowParameter().getCustomParam("branchList");
    String currentBranch = (String) this.getView().getFormShowParameter().getCustomParam("currentBranch");
    if (branchList.size() > 0) {
      ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_BRANCHLIST);
      // Capacity 2 is only a sizing hint; the list grows to hold every branch.
      List<ComboItem> comboItems = new ArrayList<>(2);
      for (String branch : branchList) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(branch));
        comboItem.setValue(branch);
        comboItems.add(comboItem);
        // A value is set only when the current branch appears in the list; with no match, this
        // method sets no value.
        if (currentBranch.equals(branch)) {
          this.getModel().setValue(KEY_BRANCHLIST,currentBranch);
        }
      }
      comboEdit.setComboItems(comboItems);
    }
  }
  @Override
  public void beforeClick(BeforeClickEvent evt) {
    Control source = (Control) evt.getSource();
    String itemKey = source.getKey();
    // Clicks from controls with an empty key are ignored.
    if (StringUtils.isEmpty(itemKey)) {
      return;
    }
    switch (itemKey) {
      case BTN_OK:{
        // The parent receives "branchName" from the combo's current model value and "projectid"
        // passed through unchanged from the show parameters.
        Map<String,Object>data = new HashMap<>();
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("projectid");
        data.put("branchName", this.getModel().getValue("branchlist"));
        data.put("projectid", projectId);
        this.getView().returnDataToParent(data);
        // The dialog closes only after the data has been handed back to the parent.
        this.getView().close();
        break;
      }
    }
  }
}
