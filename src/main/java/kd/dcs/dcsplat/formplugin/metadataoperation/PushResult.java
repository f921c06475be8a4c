/*
 * Shows the outcome of a push: the tip text passed as the tip parameter and, when there are
 * errors, a grid with one row per failed metadata entry. The partbuild operation returns the
 * string build to the parent form and closes the dialog.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PushResult extends AbstractFormPlugin {
    private static final String KEY_FLEXPANELAP="flexpanelap";
    private static final String KEY_TIPTEXT="tiptext";
    private static final String ENTRYENTITY="entryentity";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String tip=(String)this.getView().getFormShowParameter().getCustomParam("tip");
        getModel().setValue(KEY_TIPTEXT,tip);
        String errorMetaNameListStr=(String)this.getView().getFormShowParameter().getCustomParam("errorMetaNameList");
        // A missing parameter or the exact JSON text [] hides the grid. Otherwise each map's
        // number, name and desc become one row, so two error entries give rows 0 and 1, with desc
        // shown as errortext.
        if(errorMetaNameListStr!=null&&!"[]".equals(errorMetaNameListStr)){
            List<Map<String,Object>> errorMetaNameList=SerializationUtils.fromJsonStringToList(errorMetaNameListStr,Map.class);
            for(Map<String,Object> errorMetaName:errorMetaNameList){
                // createNewEntryRow returns the new row's index, which the three setValue calls
                // below target.
                int index=getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("number",errorMetaName.get("number"),index);
                getModel().setValue("name",errorMetaName.get("name"),index);
                getModel().setValue("errortext",errorMetaName.get("desc"),index);
            }
            this.getView().setVisible(true, ENTRYENTITY);
        }
        else{
            this.getView().setVisible(false, ENTRYENTITY);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey=source.getOperateKey();
        if(operateKey.equals("partbuild")){
            this.getView().returnDataToParent("build");
            this.getView().close();
        }
    }
}
