package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** Stand-in of the platform's form view. */
public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    void addCustomControls(String... keys);

    <T> T getService(Class<T> serviceClass);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void download(String url);

    /** Makes the given controls (e.g. built at runtime) known to the view by their keys. */
    void createControlIndex(List<Control> controls);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
