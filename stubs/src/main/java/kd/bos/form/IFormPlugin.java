package kd.bos.form;

import java.util.EventObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/** Stand-in for the host platform's form plugin contract: the events the view raises. */
public interface IFormPlugin {

    void setView(IFormView view);

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);
}
