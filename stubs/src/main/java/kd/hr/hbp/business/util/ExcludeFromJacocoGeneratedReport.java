package kd.hr.hbp.business.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in of the HR base layer's marker for code left out of coverage reports. */
@Retention(RetentionPolicy.CLASS)
public @interface ExcludeFromJacocoGeneratedReport {
}
