package kd.hr.hbp.business.extpoint.permission.role;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in of the HR base layer's extension point of role-permission exports: filters on the exported user-role relations. */
public interface IExportRolePermCusPlugin {
    default List<QFilter> buildPermFileFilter() {
        return new ArrayList<>();
    }
}
