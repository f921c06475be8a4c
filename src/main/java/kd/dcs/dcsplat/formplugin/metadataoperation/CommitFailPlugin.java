/*
 * Fills a result dialog listing metadata that failed to push. The opening form passes the list as
 * JSON in the custom parameter "errorMetaNameList". The dialog shows a fixed localized tip above
 * one grid row per failed item.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommitFailPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(CommitFailPlugin.class);
    private static final String KEY_TIPTEXT = "tiptext";

    private static final String ENTRYENTITY = "entryentity";


    @Override
    @SuppressWarnings("unchecked")
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String errorMetaNameListStr = (String) getView().getFormShowParameter().getCustomParam("errorMetaNameList");
        // Each map is expected to carry "number", "name" and "desc"; desc fills the errortext
        // column.
        List<Map<String, Object>> errorMetaNameList = SerializationUtils.fromJsonStringToList(errorMetaNameListStr, Map.class);

        // 提示语句
        getModel().setValue(KEY_TIPTEXT, ResManager.loadKDString("\u5143\u6570\u636e\u63a8\u9001\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u5931\u8d25\u539f\u56e0\u3002", "CommitFailPlugin_0", "dcs-dcsplat-formplugin"));

        // Rows are added in list order; an empty list leaves the grid empty and shows only the tip
        // text.
        for (Map<String, Object> errorMetaName : errorMetaNameList) {
            // 每条失败记录新增一行分录
            int index = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("number", errorMetaName.get("number"), index);
            getModel().setValue("name", errorMetaName.get("name"), index);
            getModel().setValue("errortext", errorMetaName.get("desc"), index);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }
}
