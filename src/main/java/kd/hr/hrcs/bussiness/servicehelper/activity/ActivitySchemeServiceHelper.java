package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动方案服务
 */
public class ActivitySchemeServiceHelper {
    /**
     * The activity scheme of the number and version, holding only its entry rows of the activity;
     * null when there is no such scheme.
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String props, String number, String version,
            long activityId) {
        DynamicObject scheme = new HRBaseServiceHelper("hrcs_activityscheme").queryOne(props,
                new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)});
        if (scheme != null) {
            scheme.getDynamicObjectCollection("actschemeentry").removeIf(it -> it.getLong("activity") != activityId);
        }
        return scheme;
    }
}
