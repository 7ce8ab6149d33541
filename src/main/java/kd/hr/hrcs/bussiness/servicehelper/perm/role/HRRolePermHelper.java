/*
 * Collects the ids of roles a user may see, merging the roles the user created with the roles
 * assigned to any of the user's permission files.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色权限
 */
public class HRRolePermHelper {
    /**
     * 用户可见的角色：自己创建的角色和自己被分配的角色
     */
    public static Set<String> queryViewableRoles(long userId) {
        // A set keeps a role only once when the user both created it and holds it.
        Set<String> roleIds = new HashSet<>();
        for (DynamicObject role : new HRBaseServiceHelper("perm_role").queryOriginalCollection("id",
                new QFilter[]{new QFilter("creator", QCP.equals, userId)})) {
            roleIds.add(role.getString("id"));
        }
        // Assignments are matched through any permission file of the user, with no filter on
        // validity dates.
        for (DynamicObject relation : new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalCollection("role",
                new QFilter[]{new QFilter("permfile.user", QCP.equals, userId)})) {
            roleIds.add(relation.getString("role"));
        }
        return roleIds;
    }
}
