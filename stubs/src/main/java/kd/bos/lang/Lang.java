package kd.bos.lang;

/** Stand-in of the platform's language: the current one is zh_CN. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
