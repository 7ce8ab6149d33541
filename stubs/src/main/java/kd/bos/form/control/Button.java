package kd.bos.form.control;

/** Stand-in of the platform's button: a click runs the operation its design binds to it, if any. */
public class Button extends Control {
    private String operationKey;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public void click() {
        super.click();
        if (operationKey != null) {
            getView().invokeOperation(operationKey);
        }
    }
}
