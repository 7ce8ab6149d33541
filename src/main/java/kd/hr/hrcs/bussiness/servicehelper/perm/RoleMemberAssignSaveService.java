/*
 * Saves and deletes user-role assignment relations. Each save writes one relation per
 * permission-file and role pair at once. It also builds a matching log entry into a shared
 * collection, which is written in a single call after the loop. Deletion first checks that every
 * given relation id still exists under the given permission files and roles. Only then does it
 * remove the custom data rows, followed by the relations.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;

/**
 * 角色成员分配保存服务
 */
public class RoleMemberAssignSaveService {
    /** 来源类型：手工分配 */
    private static final String SOURCE_HAND = "1";
    /**
     * The two entity helpers are created once and shared by all calls; one is for the relation
     * rows and one for their custom data rows.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    private static final HRBaseServiceHelper USER_ROLE_CUSTOM_HELPER = new HRBaseServiceHelper("hrcs_userrolecustom");

    /**
     * 给权限档案分配角色（手工分配，sourceId 为来源对象，无来源时为0），并记录权限日志
     */
    public static void saveUserRole(String[] roleIds, Long permFileId, Date validStart, Date validEnd, String operationType,
            Long sourceId, String pageSource) {
        // Log entries from every pair gather here and are saved together once all relations have
        // been saved.
        DynamicObjectCollection logs = new DynamicObjectCollection();
        for (int i = 0; i < roleIds.length; i++) {
            // The loop index becomes the log entry's sequence number, so the entries keep the
            // order of roleIds.
            saveRelation(permFileId, roleIds[i], validStart, validEnd, operationType, pageSource, i, logs);
        }
        PermLogServiceHelper.savePermLogs(logs);
    }

    /**
     * 给角色分配成员（多个权限档案，手工分配），并记录权限日志
     */
    public static void saveRoleMember(Long[] permFileIds, String roleId, Date validStart, Date validEnd, String operationType,
            Long sourceId, String pageSource) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        for (int i = 0; i < permFileIds.length; i++) {
            saveRelation(permFileIds[i], roleId, validStart, validEnd, operationType, pageSource, i, logs);
        }
        PermLogServiceHelper.savePermLogs(logs);
    }

    /**
     * Builds a new relation from scratch, with the current request user as creator and the
     * permission file's owner as user. It saves the relation immediately, then adds a log entry
     * describing the same values to logs.
     */
    private static void saveRelation(Long permFileId, String roleId, Date validStart, Date validEnd, String operationType,
            String pageSource, int index, DynamicObjectCollection logs) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject relation = USER_ROLE_RELAT_HELPER.generateEmptyDynamicObject();
        relation.set("user", PermFilesServiceHelper.getUserIdByPermFile(permFileId));
        relation.set("permfile", permFileId);
        relation.set("role", roleId);
        relation.set("validstart", validStart);
        relation.set("validend", validEnd);
        // "0" marks a fresh relation that has no custom data yet.
        relation.set("customenable", "0");
        relation.set("createtime", new Date());
        relation.set("creator", userId);
        relation.set("sourcetype", SOURCE_HAND);
        USER_ROLE_RELAT_HELPER.saveOne(relation);
        // The after-state mirrors the saved relation, with the current user as operator, so the
        // log shows what was just written.
        UserRoleAssignParam afterParam = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, userId);
        afterParam.getAssignSource().setObType(operationType);
        afterParam.getAssignSource().setPageSource(pageSource);
        afterParam.getAssignSource().setSourceType(SOURCE_HAND);
        // The before-state is null because this is an addition, so the log entry is built from
        // afterParam alone.
        RoleAssignLogServiceHelper.roleAssignPermLog(operationType, null, afterParam, index, logs);
    }

    /**
     * 删除权限档案的角色分配关系及其自定义数据；关系已不存在或不属于该档案与角色时不删除，返回false
     *
     * @param relationCustoms 分配关系id -> 是否自定义（"1"为有自定义数据）
     */
    public static boolean deleteMemberRole(String[] roleIds, Long permFileId, Map<Long, String> relationCustoms) {
        return deleteRelations(new QFilter("permfile", QCP.equals, permFileId), new QFilter("role", QCP.in, roleIds), relationCustoms);
    }

    /**
     * 删除角色的成员分配关系及其自定义数据；关系已不存在或不属于该角色与这些档案时不删除，返回false
     */
    public static boolean deleteRoleMember(String roleId, Set<Long> permFileIds, Map<Long, String> relationCustoms) {
        return deleteRelations(new QFilter("permfile", QCP.in, permFileIds), new QFilter("role", QCP.equals, roleId), relationCustoms);
    }

    private static boolean deleteRelations(QFilter permFileFilter, QFilter roleFilter, Map<Long, String> relationCustoms) {
        // A relation id matches only if it also meets the permission-file filter and the role
        // filter.
        QFilter[] filters = {new QFilter("id", QCP.in, relationCustoms.keySet()), permFileFilter, roleFilter};
        // Any id that is missing or belongs to another file or role lowers the row count. For
        // example, 3 ids with one already deleted give 2 rows, which is not 3, so nothing is
        // deleted and false is returned. An empty map gives 0 rows against size 0, so the check
        // passes.
        if (USER_ROLE_RELAT_HELPER.query(filters).length != relationCustoms.size()) {
            return false;
        }
        // Only entries whose value is exactly "1" count as having custom data; any other value,
        // including null, is skipped.
        List<Long> customRelations = relationCustoms.entrySet().stream().filter(entry -> "1".equals(entry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // Custom rows are removed before the relations they point to.
        USER_ROLE_CUSTOM_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", QCP.in, customRelations)});
        USER_ROLE_RELAT_HELPER.delete(relationCustoms.keySet().toArray());
        return true;
    }
}
