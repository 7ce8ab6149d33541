/*
 * Rebuilds the assignment parameters of a stored user-role relation as they stand before a change.
 * It reads the hrcs_userrolerelat row, then marks the result as custom data with the row's source
 * type.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

/**
 * 角色分配参数构建
 */
public class RoleAssignParamBuilder {
    /**
     * 自定义分配关系变更前的分配参数
     */
    public static UserRoleAssignParam buildBeforeUserRoleAssignParams(String roleId, Long userRoleRelateId) {
        // Expects a stored relation with this id; the loaded row is used directly.
        DynamicObject relation = new HRBaseServiceHelper("hrcs_userrolerelat").loadDynamicObject(userRoleRelateId);
        UserRoleAssignParam param = new UserRoleAssignParam(relation.getLong("permfile.id"), roleId, relation.getDate("validstart"),
                relation.getDate("validend"), RequestContext.get().getCurrUserId());
        param.setCustomData(true);
        param.getAssignSource().setSourceType(relation.getString("sourcetype"));
        return param;
    }
}
