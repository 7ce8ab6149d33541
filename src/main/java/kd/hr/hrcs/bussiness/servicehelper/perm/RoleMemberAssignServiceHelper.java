/*
 * Read helpers around permission files and their role relations. They load a file, find its group,
 * list its relations as plain maps, and find a user's main-job department. The class also wraps
 * the platform's mutex and validity-time switches used when pages assign role members.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色成员分配查询服务
 */
public class RoleMemberAssignServiceHelper {
    /**
     * Both helpers are shared by all calls; one covers permission files and one covers user-role
     * relations.
     */
    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    public static DynamicObject getPermFileById(Long permFileId) {
        return PERM_FILE_HELPER.loadDynamicObject(permFileId);
    }

    /**
     * 权限档案所在分组，无分组时为空
     */
    public static DynamicObject getGrpByPermFile(Long permFileId) {
        // A file without a group stores 0, so the filter "permfilegrp > 0" makes the query return
        // null rather than a row.
        return PERM_FILE_HELPER.queryOriginalOne("permfilegrp.id",
                new QFilter[]{new QFilter("id", QCP.equals, permFileId), new QFilter("permfilegrp", QCP.large_than, 0L)});
    }

    /**
     * 用户的主职部门
     */
    public static Object getMainDepIdByUser(long userId) {
        // Part-time job rows are excluded, so only main-job department entries can match.
        DynamicObject mainJob = new HRBaseServiceHelper("bos_user").queryOriginalOne("entryentity.dpt",
                new QFilter[]{new QFilter("id", QCP.equals, userId), new QFilter("entryentity.ispartjob", QCP.not_equals, true)});
        // Returns null when the user has no non-part-time job row.
        return mainJob == null ? null : mainJob.get("entryentity.dpt");
    }

    /**
     * 权限档案的角色分配关系，按创建时间排序
     */
    public static List<Map<String, Object>> getRelationGroupByPermFile(Long permFileId) {
        List<Map<String, Object>> relations = new ArrayList<>();
        // The field list is written once and used both to select columns and as the keys of each
        // row map.
        String fields = "role,customenable,validstart,validend,createtime,creator,sourcetype,sourcebdtype,sourcebd";
        for (DynamicObject relation : USER_ROLE_RELAT_HELPER.queryOriginalCollection("id," + fields,
                new QFilter[]{new QFilter("permfile", QCP.equals, permFileId)}, "createtime")) {
            Map<String, Object> row = new HashMap<>(16);
            for (String field : fields.split(",")) {
                // Each field is copied under its own name.
                row.put(field, relation.get(field));
            }
            // The relation id is stored under "userrolerelateid" rather than "id", because "id" is
            // not in the copied field list.
            row.put("userrolerelateid", relation.get("id"));
            relations.add(row);
        }
        return relations;
    }

    /**
     * 为页面加其角色的分配成员锁；其他页面正在给该角色分配成员时返回false
     */
    public static boolean roleAssignMembHandleLock(IFormView view) {
        // The lock key is entity "perm_role", the role id taken from the page parameter, and
        // operation "assignmember". A role without a roleId parameter gets a null data id.
        return MutexHelper.require(view, "perm_role", RoleServiceHelper.getRoleId(view), "assignmember");
    }

    /**
     * 数据是否被某个页面锁定
     */
    public static boolean isMutexDataLock(String dataId, String entityKey, String operationKey) {
        // MutexHelper.isLocked takes the entity key first and the data id second, which is the
        // reverse of this method's parameter order.
        return MutexHelper.isLocked(entityKey, dataId, operationKey);
    }

    /**
     * 是否启用权限有效期
     */
    public static boolean enablePermValidateTime() {
        return PermCommonUtil.isEnableValidateTime();
    }
}
