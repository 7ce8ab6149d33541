package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import kd.bos.dataentity.entity.DynamicObject;

/** Kinds of the entities permissions are controlled on. */
public class EntityCtrlServiceHelper {
    /** Whether the entity (a bos_entityobject row) is of the dynamic form model type. */
    public static boolean checkModelType(DynamicObject entityType) {
        return "DynamicFormModel".equals(entityType.getString("modeltype"));
    }
}
