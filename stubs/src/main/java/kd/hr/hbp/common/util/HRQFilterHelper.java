package kd.hr.hbp.common.util;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/** Stand-in of the HR base layer's filter helpers. */
public class HRQFilterHelper {
    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, QCP.equals, value);
    }
}
