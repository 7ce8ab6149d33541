package kd.hr.hrcs.bussiness.service.multientity.impl;

/** The planned batch import of a query entity's rows into its index. */
public class EsBatchImportDataJobAndPlanService extends JobAndPlanService {
    public EsBatchImportDataJobAndPlanService() {
        super("esbatchimport", EsQueryEntityReleaseService.class);
    }
}
