package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in of the HR base layer's date helpers. */
public class HRDateTimeUtils {
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
