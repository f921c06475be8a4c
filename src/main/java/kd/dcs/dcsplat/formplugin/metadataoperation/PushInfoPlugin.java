/*
 * When the push operation runs, returns the value of the PUSHCONTENT field to the parent form and
 * closes the dialog; other operations pass through untouched.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PushInfoPlugin extends AbstractFormPlugin {


    private static final String KEY_PUSHCONTENT="PUSHCONTENT";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey=source.getOperateKey();
        if(operateKey.equals("push")){
            Object pushContent=this.getModel().getValue(KEY_PUSHCONTENT);
            this.getView().returnDataToParent(pushContent);
            this.getView().close();
        }
    }
}
