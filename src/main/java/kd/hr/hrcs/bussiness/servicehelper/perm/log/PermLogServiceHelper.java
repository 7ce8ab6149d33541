/*
 * Writes a batch of permission log entries to the log entity in a single save.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限日志
 */
public class PermLogServiceHelper {
    public static void savePermLogs(DynamicObjectCollection logs) {
        // The collection is copied to an array so every entry is saved in one call.
        new HRBaseServiceHelper("hrcs_permlog").save(logs.toArray(new DynamicObject[0]));
    }
}
