/*
 * Checks the hrcs_workingplan entity for a plan whose given field equals a value, so a caller can
 * spot a duplicate before saving.
 */
package kd.hr.hrcs.bussiness.calendar;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作日历服务
 */
public class WorkingPlanServiceHelper {
    private static final HRBaseServiceHelper WORKING_PLAN_HELPER = new HRBaseServiceHelper("hrcs_workingplan");

    /**
     * 是否存在其他工作日历（不含当前日历）的字段取该值
     */
    public static boolean isExistsOtherWorkingPlan(String field, Object value, Long wpId) {
        QFilter filter = new QFilter(field, QCP.equals, value);
        // With a null wpId, as for a plan not saved yet, every plan is checked and none is
        // excluded.
        if (wpId != null) {
            filter.and(new QFilter("id", QCP.not_equals, wpId));
        }
        return WORKING_PLAN_HELPER.isExists(filter);
    }
}
