/*
 * Drives the confirmation dialog for a full metadata build. Before binding, it fills the warning
 * text and header, hides the version panel and loads the branch combo from the opener's "id" and
 * "branchList" custom parameters. Ticking codebuild reveals the version combo and fills it from
 * the platform's version list for that project. Clearing codebuild hides the combo and panel
 * again. Pressing btnok returns codebuild, the chosen branch and the chosen version to the parent
 * under codeBuild, branchName and buildversion, then closes the dialog.
 */
package kd.dcs.dcsplat.formplugin.project;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;
import kd.dcs.dcsplat.common.utils.MetaDataOperationUtil;

/**
 * 构建确认页插件
 */
public class BuildConfirmPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BuildConfirmPlugin.class);

    /**
     * 代码构建
     */
    private static final String KEY_CODEBUILD = "codebuild";
    /**
     * 分支列表
     */
    private static final String KEY_BRANCHLIST = "branchlist";
    /**
     * 发布版本列表
     */
    private static final String KEY_VERSIONLIST = "versionlist";
    /**
     * 发布版本容器
     */
    private static final String KEY_FLEXPANELAP = "flexpanelap";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click reacts to no other control.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The text is shown in largetextfield, so its breaks must be real line-break characters
        // for the numbered points and the final warning to appear on separate lines.
        String tiptext = ResManager.loadKDString("您即将发起“全量元数据”构建：" +
                "\r\n\r\n1、该操作将打包GitLab仓库中全部的元数据。" +
                "\r\n2、请确保：" +
                "\r\n（1）GitLab仓库中所有元数据已同步至最新版本；" +
                "\r\n（2）团队成员已停止相关元数据的修改操作。" +
                "\r\n\r\n "
                + "注意：构建的补丁部署后将覆盖历史版本，无法回退。",
                "BuildConfirmPlugin_3", "dcs-dcsplat-formplugin"
        );
        // 将转义形式的换行符还原为实际换行
        tiptext = tiptext.replace("\\r", "\r").replace("\\n", "\n");
        this.getModel().setValue("largetextfield", tiptext);

        final String tipHeader = ResManager.loadKDString("即将发起全量元数据构建：",
                "BuildConfirmPlugin_2", "dcs-dcsplat-formplugin"
        );
        final Label label = this.getView().getControl("labelap1");
        label.setText(tipHeader);

        // The version panel starts hidden. checkVersion shows it when codebuild is ticked and hides
        // it again when codebuild is cleared.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_FLEXPANELAP});

        // Runs at the end of beforeBindData, so the branch selection and the hidden versionlist
        // are in place before the form binds its data.
        initBranchCombo();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only a change to codebuild has an effect; every other field falls through to the empty
        // default branch.
        final String fieldKey = e.getProperty().getName();

        switch (fieldKey) {
            case KEY_CODEBUILD:
                this.checkVersion();
                break;
            default:
                break;
        }
    }

    /**
     * The cast unboxes the codebuild value, so the field must hold a Boolean. The versions are
     * fetched again on every tick, so re-ticking refreshes the combo items from the platform.
     */
    private void checkVersion() {
        boolean isCodeBuild = (boolean) this.getModel().getValue(KEY_CODEBUILD);
        if (!isCodeBuild) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_VERSIONLIST});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_FLEXPANELAP});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_VERSIONLIST});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_FLEXPANELAP});

        // The project id comes from the opener's "id" parameter. When it is null, the panel is
        // shown but the combo keeps whatever items it already had.
        final Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("id");

        // 调用开发平台接口
        if (projectId != null) {
            List<String> versionList = null;
            // When the request fails, the message is shown to the user and logged, and versionList
            // stays null. The combo is then left unchanged.
            try {
                versionList = DcsApiRequestUtil.getVersionList(projectId);
            } catch (final Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
                logger.error("getVersionList", ex);
            }

            if (versionList != null && versionList.size() > 0) {
                final ComboEdit comboEdit = this.getControl(KEY_VERSIONLIST);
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
                    this.getView().setVisible(Boolean.FALSE, new String[]{KEY_VERSIONLIST});
                } else {
                    // For example, versions ["v3","v2"] produce two items in that order, and "v3",
                    // the first entry, is selected.
                    this.getModel().setValue(KEY_VERSIONLIST, versionList.get(0));
                }
            }
        }
    }

    /**
     * Builds the branch combo from "branchList" and preselects the project's current branch when
     * that branch is in the list; otherwise it shows a tip and selects "main". For example,
     * ["main","dev"] with current "dev" selects dev and the combo stays visible. ["main"] with
     * current "feature" shows the tip, selects main and hides the single-item combo.
     */
    private void initBranchCombo() {
        final Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("id");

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

            if (branchList.contains(currentBranch)) {
                this.getModel().setValue(KEY_BRANCHLIST, currentBranch);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前默认分支已被删除，已切换为main分支。",
                        "BuildConfirmPlugin_1", "dcs-dcsplat-formplugin"
                ));
                this.getModel().setValue(KEY_BRANCHLIST, "main");
            }

            comboEdit.setComboItems(comboItems);
            if (branchList.size() == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BRANCHLIST});
            }
        }
        // versionlist is hidden whatever the branch list holds; only checkVersion makes it visible
        // again.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_VERSIONLIST});
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            final Object codeBuild = this.getModel().getValue(KEY_CODEBUILD);
            final String branchName = (String) this.getModel().getValue(KEY_BRANCHLIST);
            // The version is read even when codebuild is cleared, so it carries the last selected
            // value, or null if nothing was ever chosen.
            final String version = (String) this.getModel().getValue(KEY_VERSIONLIST);
            final Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("codeBuild", codeBuild);
            returnData.put("branchName", branchName);
            returnData.put("buildversion", version);
            // The map is handed to the parent view before close, so the parent can read the
            // selection once the dialog is gone.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
