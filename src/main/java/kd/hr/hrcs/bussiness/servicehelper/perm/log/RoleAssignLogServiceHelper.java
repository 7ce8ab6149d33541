/*
 * Turns a role assignment's before or after state into one permission log entry. It appends the
 * entry to a caller-owned collection instead of saving it, so a whole batch can be written later
 * in one call.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

/**
 * 角色分配权限日志
 */
public class RoleAssignLogServiceHelper {
    /**
     * 生成一条角色分配的权限日志（新增取变更后参数，删除取变更前参数），加入日志集合
     */
    public static void roleAssignPermLog(String operationType, UserRoleAssignParam beforeParam, UserRoleAssignParam afterParam,
            int index, DynamicObjectCollection logs) {
        // The after-state wins whenever it is present. A deletion passes a null after-state, so
        // the entry then records the removed values.
        UserRoleAssignParam param = afterParam != null ? afterParam : beforeParam;
        AssignSource source = param.getAssignSource();
        DynamicObject log = new HRBaseServiceHelper("hrcs_permlog").generateEmptyDynamicObject();
        log.set("optype", operationType);
        // The caller's loop index keeps the entries of one batch in order.
        log.set("seq", index);
        log.set("permfile", param.getPermFileId());
        log.set("role", param.getRoleId());
        log.set("validstart", param.getValidStart());
        log.set("validend", param.getValidEnd());
        log.set("customdata", param.isCustomData());
        log.set("pagesource", source.getPageSource());
        log.set("sourcetype", source.getSourceType());
        log.set("schemename", source.getSchemeName());
        log.set("operator", param.getOperatorId());
        // The time recorded is when the entry is built, not when the batch is saved.
        log.set("optime", new Date());
        // Nothing is saved here; the caller saves logs.
        logs.add(log);
    }
}
