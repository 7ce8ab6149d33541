/*
 * Small date and array conversions used by role permission code.
 */
package kd.hr.hrcs.bussiness.util;

import java.lang.reflect.Array;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import com.alibaba.fastjson.util.TypeUtils;

/**
 * 角色权限工具
 */
public class PermRoleUtil {
    /**
     * 时间转为本地时间
     */
    public static LocalDateTime date2LocalTime(Date date) {
        // A null date gives null, and the conversion uses the JVM's default time zone.
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * 日期加若干月
     */
    public static Date dateIncreaseByMonth(Date date, int months) {
        // Calendar uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A day past the target month's end is clamped. For example, Jan 31 plus 1 month gives the
        // last day of February. A negative count goes back in time.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 数组的每个值转为给定类型
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertArray(Class<T> type, Object[] values) {
        // The array is created with the runtime type, so callers get a real T[] and not an
        // Object[].
        T[] result = (T[]) Array.newInstance(type, values.length);
        for (int i = 0; i < values.length; i++) {
            // Each element is converted on its own by fastjson's castToJavaBean.
            result[i] = TypeUtils.castToJavaBean(values[i], type);
        }
        return result;
    }
}
