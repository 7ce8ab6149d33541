package kd.bos.form;

/** Stand-in of the platform's form plug-in interface: the view it serves. */
public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();
}
