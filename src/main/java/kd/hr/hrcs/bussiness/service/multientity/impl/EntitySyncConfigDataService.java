/*
 * Reads and saves hrcs_entitysyncconfig records, each looked up by its name, so sync code can move
 * a record to a new status.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The release records of entity sync configs (hrcs_entitysyncconfig), found by the config's name. */
public class EntitySyncConfigDataService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrcs_entitysyncconfig");

    public static DynamicObject getReleaseInfoByName(String name) {
        // Gives the record with this name, or null when there is none; a status update relies on
        // that null.
        return HELPER.loadDynamicObject(new QFilter("name", "=", name));
    }

    public static Object saveOne(DynamicObject obj) {
        return HELPER.saveOne(obj);
    }

    public static void updateEsReleaseStatus(String name, String status) {
        DynamicObject release = getReleaseInfoByName(name);
        // A name without a record is ignored, so a status update never creates a record.
        if (release != null) {
            release.set("status", status);
            saveOne(release);
        }
    }
}
