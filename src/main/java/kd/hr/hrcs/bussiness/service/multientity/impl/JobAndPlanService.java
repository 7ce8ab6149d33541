package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.stub.Scheduler;
import kd.hr.hrcs.bussiness.service.multientity.IJobAndPlanService;

/** Jobs of one kind with the scheduler, numbered "<kind>#<entity name>", each running the task with its params. */
public class JobAndPlanService implements IJobAndPlanService {
    private final String kind;
    private final Class<? extends Scheduler.Task> task;

    public JobAndPlanService(String kind, Class<? extends Scheduler.Task> task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void deleteJobAndPlanByQueryEntityName(String name) {
        Scheduler.delete(kind + "#" + name);
    }

    @Override
    public void fixedTimeRelease(Map<String, Object> params, Date time) {
        Scheduler.schedule(kind + "#" + params.get("name"), task, params, time);
    }
}
