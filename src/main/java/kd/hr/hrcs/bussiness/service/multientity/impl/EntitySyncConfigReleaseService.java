/*
 * batchImportData hands the sync to the scheduler as a job run at once, and the scheduler later
 * calls execute with the same params. execute rebuilds the index and then marks the config record
 * as incrementally syncing. isFullSync reads that record's status. stopIncrement deletes the
 * planned job, drops the index and resets the record.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Scheduler;
import kd.bos.stub.SearchIndex;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hrcs.bussiness.service.multientity.EsStrageBaseHelper;
import kd.hr.hrcs.bussiness.service.multientity.IEntitySyncConfigReleaseService;

/** Syncs of an entity's rows into the index named by the sync config, whose record the rule's "parm=" names. */
public class EntitySyncConfigReleaseService implements IEntitySyncConfigReleaseService, Scheduler.Task {
    private static final EntitySyncConfigReleaseService INSTANCE = new EntitySyncConfigReleaseService();

    public static EntitySyncConfigReleaseService getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isFullSync(String entityNumber, String mappingRule) {
        // configOf yields an empty string when the rule has no "#parm=", and that empty text is
        // then the name looked up.
        DynamicObject release = EntitySyncConfigDataService.getReleaseInfoByName(configOf(mappingRule));
        return release != null && EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus().equals(release.getString("status"));
    }

    /** Runs the sync as a job now. */
    @Override
    public void batchImportData(String entityNumber, String mappingRule) {
        // The job number is "entitysyncnow#<entity number>", so calls for the same entity share
        // one number; Map.of throws on a null entity number or rule.
        new JobAndPlanService("entitysyncnow", EntitySyncConfigReleaseService.class)
                .fixedTimeRelease(Map.of("name", entityNumber, "mappingRule", mappingRule), new Date());
    }

    @Override
    public void stopIncrement(String entityNumber, String mappingRuleParm) {
        // The job deleted here is the "entitysync" one for the entity, the kind
        // EntitySyncDataJobAndPlanService numbers, not the "entitysyncnow" one that
        // batchImportData schedules.
        new EntitySyncDataJobAndPlanService().deleteJobAndPlanByQueryEntityName(entityNumber);
        // Unlike the other methods, this parameter is already the config name and not a whole
        // rule, so it names the index and the record as it is.
        SearchIndex.drop(mappingRuleParm);
        DynamicObject release = EntitySyncConfigDataService.getReleaseInfoByName(mappingRuleParm);
        if (release != null) {
            release.set("fixedimportdatatime", null);
            release.set("status", EnumQueryEntityReleaseStatus.NONE.getStatus());
            EntitySyncConfigDataService.saveOne(release);
        }
    }

    /** The sync job: the rows into the index, then the record from importing to synced. */
    @Override
    public void execute(Map<String, Object> params) {
        // The config name taken from the rule names both the index written and the record updated.
        String config = configOf((String) params.get("mappingRule"));
        // The status changes only after importRows returns; if the import throws, the record keeps
        // the status it had before.
        EsStrageBaseHelper.importRows((String) params.get("name"), config);
        EntitySyncConfigDataService.updateEsReleaseStatus(config, EnumQueryEntityReleaseStatus.INCREMENT_SYNCING.getStatus());
    }

    private static String configOf(String mappingRule) {
        return StringUtils.substringAfter(mappingRule, "#parm=");
    }
}
