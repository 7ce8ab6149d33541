/*
 * Fills an assignment log's source from the stored relation: its source type always, and a scheme
 * name only for a dynamic-scheme source.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;

/**
 * 角色分配日志业务处理
 */
public class RoleAssignLogBussinessHelper {
    /**
     * 从分配关系取来源类型，来源为动态范围方案时取方案名称
     */
    public static void setSourceTypeAndSchemeName(AssignSource assignSource, Long userRoleRelateId) {
        // Reads the relation's source fields together with the linked source object's name.
        DynamicObject relation = new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalOne("sourcetype,sourcebdtype,sourcebd.name",
                new QFilter("id", QCP.equals, userRoleRelateId));
        assignSource.setSourceType(relation.getString("sourcetype"));
        // For any other source type the scheme name is left as it was on assignSource.
        if ("hrcs_dynascheme".equals(relation.getString("sourcebdtype"))) {
            assignSource.setSchemeName(relation.getString("sourcebd.name"));
        }
    }
}
