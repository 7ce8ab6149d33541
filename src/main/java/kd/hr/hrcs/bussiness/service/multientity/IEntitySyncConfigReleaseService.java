package kd.hr.hrcs.bussiness.service.multientity;

/** Syncs an entity's rows into the search index with a mapping rule ("hrentitysyncmapping#parm=<config name>"). */
public interface IEntitySyncConfigReleaseService {
    /** Whether a full sync with the rule is running. */
    boolean isFullSync(String entityNumber, String mappingRule);

    /** Starts a full sync of the entity's rows with the rule. */
    void batchImportData(String entityNumber, String mappingRule);

    /** Stops keeping the index of the sync config up to date: its plan, documents and state go. */
    void stopIncrement(String entityNumber, String mappingRuleParm);
}
