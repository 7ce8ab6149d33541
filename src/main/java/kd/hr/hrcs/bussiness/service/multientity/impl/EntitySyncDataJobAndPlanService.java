package kd.hr.hrcs.bussiness.service.multientity.impl;

/** The planned sync of an entity's rows with its mapping rule (params "name", "mappingRule"). */
public class EntitySyncDataJobAndPlanService extends JobAndPlanService {
    public EntitySyncDataJobAndPlanService() {
        super("entitysync", EntitySyncConfigReleaseService.class);
    }
}
