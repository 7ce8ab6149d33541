/*
 * Returns the user a permission file belongs to, by loading the whole file record and reading its
 * user id.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;

/**
 * 权限档案服务
 */
public class PermFilesServiceHelper {
    /**
     * 权限档案的用户id
     */
    public static Long getUserIdByPermFile(Long permFileId) {
        // Only the "user.id" value of the loaded permission file is returned.
        return RoleMemberAssignServiceHelper.getPermFileById(permFileId).getLong("user.id");
    }
}
