package kd.bos.form;

/** Stand-in of the platform's ways to show a form. */
public enum ShowType {
    Default, Modal, MainNewTabPage
}
