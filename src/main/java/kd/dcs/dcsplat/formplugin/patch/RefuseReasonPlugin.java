/*
 * Opens as a dialog that, when btnok is clicked, sends the text in textareafield back to the
 * parent form as a plain string and then closes.
 */
package kd.dcs.dcsplat.formplugin.patch;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RefuseReasonPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only btnok is registered, so any other key falls through the switch without effect.
        String itemKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        switch (itemKey) {
            case "btnok":
                String refuseReason = getModel().getValue("textareafield").toString();
                // The reason is returned as raw text with no JSON wrapping.
                getView().returnDataToParent(refuseReason);
                getView().close();
                break;
        }
    }
}
