package kd.hr.hrcs.bussiness.service.multientity;

import java.util.Date;
import java.util.Map;

/** A kind of scheduled job kept per entity: one job with a plan that runs it once. */
public interface IJobAndPlanService {
    void deleteJobAndPlanByQueryEntityName(String name);

    /** Schedules the job for params "name" (and what else the job needs) to run once at the time. */
    void fixedTimeRelease(Map<String, Object> params, Date time);
}
