package kd.bos.form;

/** Stand-in of the platform's confirm kinds. */
public enum ConfirmTypes {
    Default
}
