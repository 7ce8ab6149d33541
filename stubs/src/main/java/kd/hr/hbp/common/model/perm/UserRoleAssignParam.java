/*
 * Only customData can change after construction. getAssignSource returns the same AssignSource
 * every time, so its setters act on this param.
 */
package kd.hr.hbp.common.model.perm;

import java.util.Date;

/** Stand-in of the HR base layer's role assignment of one permission file: role, validity, operator, source. */
public class UserRoleAssignParam {
    private final Long permFileId;
    private final String roleId;
    private final Date validStart;
    private final Date validEnd;
    private final Long operatorId;
    private boolean customData;
    private final AssignSource assignSource = new AssignSource();

    public UserRoleAssignParam(Long permFileId, String roleId, Date validStart, Date validEnd, Long operatorId) {
        this.permFileId = permFileId;
        this.roleId = roleId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.operatorId = operatorId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public boolean isCustomData() {
        return customData;
    }

    public void setCustomData(boolean customData) {
        this.customData = customData;
    }

    public AssignSource getAssignSource() {
        return assignSource;
    }
}
