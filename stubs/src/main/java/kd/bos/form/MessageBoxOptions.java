package kd.bos.form;

/** Stand-in of the platform's message box buttons. */
public enum MessageBoxOptions {
    OKCancel
}
