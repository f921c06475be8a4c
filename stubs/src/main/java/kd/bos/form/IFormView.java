package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** Stand-in for the host platform's form view, as the plugins call it; {@code kd.bos.mvc.form.FormView} implements it. */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void close();
}
