package kd.bos.orm.query;

/** Stand-in of the platform's filter comparison operators. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_than = ">";
    public static final String in = "in";
}
