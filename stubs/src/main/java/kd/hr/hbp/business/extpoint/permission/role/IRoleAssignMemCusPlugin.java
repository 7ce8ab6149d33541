package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

/** Stand-in of the HR base layer's extension point of a role's member assignment: may change the permission-file picker. */
public interface IRoleAssignMemCusPlugin {
    default void customPermFileF7(ListShowParameter parameter) {
    }
}
