package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Scheduler;
import kd.hr.hbp.business.servicehelper.EntityEsConfigService;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hrcs.bussiness.service.multientity.EsStrageBaseHelper;

/** Batch imports of a query entity's rows into the index named by the query entity. */
public class EsQueryEntityReleaseService implements Scheduler.Task {
    private static final EsQueryEntityReleaseService INSTANCE = new EsQueryEntityReleaseService();

    public static EsQueryEntityReleaseService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a batch import as a job run now: 1 when the release record shows one running, else 0
     * (the record, if there is one yet, then shows it running).
     */
    public int batchImportData(String queryEntityName) {
        DynamicObject release = releaseOf(queryEntityName);
        String importing = EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus();
        if (release != null && importing.equals(release.getString("status"))) {
            return 1;
        }
        if (release != null) {
            release.set("status", importing);
            EntityEsConfigService.saveOne(release);
        }
        new JobAndPlanService("esimportnow", EsQueryEntityReleaseService.class).fixedTimeRelease(Map.of("name", queryEntityName), new Date());
        return 0;
    }

    /** The import job: the rows into the index, then the record from importing to synced. */
    @Override
    public void execute(Map<String, Object> params) {
        String queryEntityName = (String) params.get("name");
        EsStrageBaseHelper.importRows(queryEntityName, queryEntityName);
        DynamicObject release = releaseOf(queryEntityName);
        release.set("status", EnumQueryEntityReleaseStatus.INCREMENT_SYNCING.getStatus());
        release.set("essynctime", new Date());
        EntityEsConfigService.saveOne(release);
    }

    private static DynamicObject releaseOf(String queryEntityName) {
        return EntityEsConfigService.getEntityReleaseInfoById(EsStrageBaseHelper.getQueryEntity(queryEntityName).getId());
    }
}
