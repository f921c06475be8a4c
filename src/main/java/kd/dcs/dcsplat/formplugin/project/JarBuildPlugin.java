/*
 * Prepares the jar-build dialog. Before binding, it hides the tip and shows a notice that the
 * patch holds only plugin code. It fills the branch combo from the opener's "id" and "branchList"
 * parameters and the product version combo from the platform's version list. When the jarbuild
 * operation is about to run, the chosen version and branch are returned to the parent under
 * buildversion and branchName, and the dialog closes. Versions are loaded up front, and a failed
 * fetch is only logged.
 */
package kd.dcs.dcsplat.formplugin.project;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

/**
 * jar包构建插件
 */
public class JarBuildPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(JarBuildPlugin.class);

    /**
     * 产品版本
     */
    private static final String KEY_PRODUCTVERSIONCHECK = "productversioncheck";
    /**
     * 分支列表
     */
    private static final String KEY_BRANCHLIST = "branchlist";
    /**
     * 说明
     */
    private static final String KEY_TIP = "tip";

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TIP});

        final Label label = this.getControl("labelap");
        label.setText(ResManager.loadKDString("提示：Jar包构建的补丁包只包含插件代码，不包含元数据和SQL文件。",
                "JarBuildPlugin_0", "dcs-dcsplat-formplugin"
        ));

        final Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("id");

        // Branch rules match the full-build dialog: the current branch is preselected when listed;
        // otherwise a tip is shown and "main" is selected. A single-entry list hides the combo.
        final String currentBranch = MetaDataOperationUtil.getBranchByProjectId(projectId);

        final List<String> branchList = (List<String>) this.getView().getFormShowParameter().getCustomParam("branchList");
        if (branchList.size() > 0) {
            final ComboEdit comboEdit = this.getControl(KEY_BRANCHLIST);
            final List<ComboItem> comboItems = new ArrayList<>(2);
            for (final String branch : branchList) {
                final ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(branch));
                comboItem.setValue(branch);
                comboItems.add(comboItem);
            }

            // For example, ["main","dev"] with current "dev" selects dev; ["main"] with current
            // "old" shows the tip, selects main and hides the combo.
            if (branchList.contains(currentBranch)) {
                this.getModel().setValue(KEY_BRANCHLIST, currentBranch);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前默认分支已被删除，已切换为main分支。",
                        "JarBuildPlugin_1", "dcs-dcsplat-formplugin"
                ));
                this.getModel().setValue(KEY_BRANCHLIST, "main");
            }

            comboEdit.setComboItems(comboItems);
            if (branchList.size() == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BRANCHLIST});
            }
        }

        // 调用开发平台接口
        if (projectId != null) {
            List<String> versionList = null;
            try {
                versionList = DcsApiRequestUtil.getVersionList(projectId);
            } catch (final Exception ex) {
                logger.error("getVersionList", ex);
            }

            if (versionList != null && versionList.size() > 0) {
                final ComboEdit comboEdit = this.getControl(KEY_PRODUCTVERSIONCHECK);
                final List<ComboItem> comboItems = new ArrayList<>(2);
                for (final String buildversion : versionList) {
                    final ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(buildversion));
                    comboItem.setValue(buildversion);
                    comboItems.add(comboItem);
                }
                comboEdit.setComboItems(comboItems);
                // 默认选择第一个版本
                if (versionList.size() < 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PRODUCTVERSIONCHECK});
                } else {
                    // The first version in list order becomes the default, e.g. "v3" from
                    // ["v3","v2"].
                    this.getModel().setValue(KEY_PRODUCTVERSIONCHECK, versionList.get(0));
                }
                // Returning here keeps the version combo visible. Every other path, namely a null
                // project id, a failed request or an empty list, falls through to the hide below.
                return;
            }
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PRODUCTVERSIONCHECK});
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate source = (FormOperate) args.getSource();
        final String operateKey = source.getOperateKey();
        // Only the jarbuild operation is intercepted; it is not cancelled here, and any other
        // operation passes through untouched.
        if (operateKey.equals("jarbuild")) {
            final Map<String, Object> data = new HashMap<>();
            // The raw model values are sent; either may be null when its combo was hidden and
            // nothing was selected.
            data.put("buildversion", this.getModel().getValue(KEY_PRODUCTVERSIONCHECK));
            data.put("branchName", this.getModel().getValue(KEY_BRANCHLIST));
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}
