package kd.bos.form;

/** Stand-in of the platform's message kinds. */
public enum MessageTypes {
    Default
}
