package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

/** Stand-in of the HR base layer's extension point of a user's role assignment: may change the role picker. */
public interface IMemAssignRoleCusPlugin {
    default void customRoleF7(ListShowParameter parameter) {
    }
}
