/*
 * Shows a confirmation dialog before metadata is deleted from the repository. The label text is
 * set from a localized resource when the dialog binds its data. Only the OK button reports back:
 * it returns "ok" to the parent and closes the dialog. Closing the dialog any other way returns no
 * data.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 删除元数据提示框
 *
 */
public class DeleteGitlabTipPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Label labelap = this.getControl("labelap");
        labelap.setText(ResManager.loadKDString("\u5220\u9664\u4ed3\u5e93\u4e2d\u7684\u5143\u6570\u636e\u540e\u5c06\u65e0\u6cd5\u56de\u6eda\uff0c\u5bb9\u6613\u9020\u6210\u5f00\u53d1\u6210\u679c\u4e22\u5931\uff0c\u8bf7\u8c28\u614e\u64cd\u4f5c\u3002\u786e\u5b9a\u5220\u9664\u5417\uff1f",
                "DeleteGitlabTipPlugin_0", "dcs-dcsplat-formplugin"));
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String itemKey = ((Control) e.getSource()).getKey();

        // This guard is needed because switching on a null string throws a NullPointerException.
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }

        switch (itemKey) {
            case "btnok":
                this.getView().returnDataToParent("ok");
                this.getView().close();
                break;
        }
    }

}
