/*
 * Reads two facts about the current user from the permission tables: the admin groups whose member
 * list holds the user, and the HR management orgs of the user's permission files. Both methods
 * take the user from the request context, so their results depend on who is calling.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR权限服务
 */
public class HRPermServiceHelper {
    /**
     * 当前用户所在管理员组的最小层级（1为最高），不在任何管理员组时为-1
     */
    public static long getUserGroupMinLevel() {
        // Because level 1 is the highest, the minimum is the user's highest-ranking group. For
        // example, membership in groups of levels 3 and 2 gives 2.
        return new HRBaseServiceHelper("perm_admingroup").queryOriginalCollection("level",
                new QFilter[]{new QFilter("users.user", QCP.equals, RequestContext.get().getCurrUserId())}).stream()
                .mapToLong(group -> group.getLong("level")).min().orElse(-1L);
    }

    /**
     * 当前用户权限档案的HR管理组织
     */
    public static List<Long> getUserPermFile() {
        // distinct() keeps one entry per org when the user has several permission files in the
        // same org. The first occurrence fixes each org's position in the list.
        return new HRBaseServiceHelper("hrcs_userpermfile").queryOriginalCollection("org",
                new QFilter[]{new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())}).stream()
                .map(file -> file.getLong("org")).distinct().collect(Collectors.toList());
    }
}
