/*
 * Drives a dialog that asks whether to run a code build and, if so, which product version to
 * build. beforeBindData hides the version combo and its tip controls. Ticking codebuild makes
 * checkVersion load the versions for the project id passed in the show parameter and preselect the
 * first one. The partbuild operation checks that a code build has a version, then returns a map
 * with the keys code and version to the parent form and closes.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.dcs.dcsplat.common.utils.DcsApiRequestUtil;

public class PartBuildPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(PartBuildPlugin.class);

    private static final String KEY_TIPTEXT = "tiptext";
    private static final String KEY_CODEBUILD = "codebuild";
    private static final String ENTRYENTITY = "entryentity";
    private static final String KEY_PRODUCTVERSIONCHECK = "productversioncheck";
    private static final String KEY_FLEXPANELAPTip = "flexpanelap2";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // All three controls start hidden. Only the version combo is ever shown again, and only by
        // checkVersion after a non-empty version list arrives.
        this.getView().setVisible(false, KEY_FLEXPANELAPTip);
        this.getView().setVisible(false, KEY_TIPTEXT);
        this.getView().setVisible(false, KEY_PRODUCTVERSIONCHECK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the codebuild field reacts; changes to any other field fall through to the default
        // branch and do nothing.
        switch (fieldKey) {
            case KEY_CODEBUILD:
                checkVersion();
                break;
            default:
                break;
        }
    }

    private void checkVersion() {
        boolean isCodeBuild = (Boolean) this.getModel().getValue(KEY_CODEBUILD);
        // Unticking hides the controls but leaves the model's selected version in place, and
        // beforeDoOperation still puts that value in the returned map.
        if (!isCodeBuild) {
            this.getView().setVisible(false, KEY_PRODUCTVERSIONCHECK);
            this.getView().setVisible(false, KEY_FLEXPANELAPTip);
            return;
        }
        // The project id comes from the custom parameter id set by the opener. Without it nothing
        // is requested and the combo stays as it was.
        Long projectId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        if (projectId != null) {
            List<String> versionList = null;
            // A failed version request is shown and logged, and the combo stays as it was (hidden
            // on the first tick).
            try {
                versionList = DcsApiRequestUtil.getVersionList(projectId);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
                logger.error("getVersionList", ex);
            }
            // A null list after a failed request, or an empty list, leaves the combo's items and
            // visibility untouched.
            if (versionList != null && versionList.size() > 0) {
                ComboEdit comboEdit = this.getControl(KEY_PRODUCTVERSIONCHECK);
                List<ComboItem> comboItems = new ArrayList<>(2);
                // Each version string is both caption and value, so productversioncheck holds the
                // version text itself.
                for (String buildversion : versionList) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(buildversion));
                    comboItem.setValue(buildversion);
                    comboItems.add(comboItem);
                }
                comboEdit.setComboItems(comboItems);
                if (versionList.size() < 1) {
                    this.getView().setVisible(false, KEY_PRODUCTVERSIONCHECK);
                } else {
                    this.getView().setVisible(true, KEY_PRODUCTVERSIONCHECK);
                    // The first returned version is preselected, so a list of 7.0 then 6.0 selects
                    // 7.0 and a code build can be confirmed without touching the combo.
                    this.getModel().setValue(KEY_PRODUCTVERSIONCHECK, versionList.get(0));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("partbuild")) {
            String version = (String) this.getModel().getValue(KEY_PRODUCTVERSIONCHECK);
            boolean isCodeBuild = (Boolean) this.getModel().getValue(KEY_CODEBUILD);
            // A code build with no version shows the error and returns before returnDataToParent
            // and close, so the dialog stays open for a choice.
            if (isCodeBuild && StringUtils.isBlank(version)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择构建版本。", "PartBuildPlugin_2", "dcs-dcsplat-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("code", isCodeBuild);
            data.put("version", version);
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}
