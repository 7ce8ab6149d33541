/*
 * Builds the writers for the user-permission and role-permission workbooks. The user-permission
 * writer gets its four sheets from one list of MemberRoleSheet rows, and every sheet reports to
 * the same progress callback. The member-role sheet comes first, then the three custom-role
 * sheets. The empty user template first makes one row per enabled perm_role and passes the list
 * through PermHelper.getRole, then takes the same path with dimension values turned off. The
 * role-permission variants hand a RoleExcel to RoleTemplateExcelWriter.addRoleSheets.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Triple;

/** Makes the user-permission workbooks (the member-role sheet and the three custom-role sheets) and the role-permission ones. */
public class PermSheetHelper {
    /** The workbook of the given member-role rows; queryDimValue shows the dimension values. */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                             List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue) {
        TemplateExcelWriter writer = new TemplateExcelWriter();
        // All four sheets share the same row list and callback, so a row in the member-role sheet
        // and its custom-role rows come from the same MemberRoleSheet.
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin"),
                memberRoleSheetList, feedbackProgress, queryDimValue);
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin"),
                memberRoleSheetList, feedbackProgress);
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3",
                "hrmp-hrcs-formplugin"), memberRoleSheetList, feedbackProgress);
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin"),
                memberRoleSheetList, feedbackProgress);
        return writer;
    }

    /** The empty template: one row group without member per enabled role, no dimension values. */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        List<MemberRoleSheet> memberRoleSheetList = new ArrayList<>();
        // Only roles whose enable field is "1" are taken, in order of role number.
        for (DynamicObject role : new HRBaseServiceHelper("perm_role").query("id,number,name",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number")) {
            MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
            memberRoleSheet.setRoleId(role.getString("id"));
            memberRoleSheet.setRoleNumber(role.getString("number"));
            memberRoleSheet.setRoleName(role.getString("name"));
            // The hrcs_role record is looked up by the perm_role id. A role that has no such
            // record still gets a row, with a null property instead of an error.
            DynamicObject hrRole = hrRoleHelper.queryOne(role.getString("id"));
            memberRoleSheet.setRoleProperty(hrRole == null ? null : hrRole.getString("property"));
            memberRoleSheetList.add(memberRoleSheet);
        }
        // The rows are passed through PermHelper.getRole before writing, and dimension values stay
        // off both there and in the writer.
        return getTemplateExcelWriter(feedbackProgress, PermHelper.getRole(feedbackProgress, memberRoleSheetList, false), false);
    }

    /** The empty role template: the five role sheets, headed with every enabled dimension. */
    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        return getRoleTemplateExcelWriter(feedbackProgress, PermRoleSheetHelper.getRole(feedbackProgress, new String[0]));
    }

    /** The role workbook with the rows of the roles. */
    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, RoleExcel roleExcel) {
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter();
        writer.addRoleSheets(roleExcel, feedbackProgress);
        return writer;
    }
}
