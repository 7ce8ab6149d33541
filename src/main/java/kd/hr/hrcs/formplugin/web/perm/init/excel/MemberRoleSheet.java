/*
 * Holds, in memory, one role's or one member-role relation's permission data while the permission
 * workbooks are read and written. The top-level fields are plain values set one by one; the four
 * collections are handed out and stored by reference, so callers fill them in place. The three
 * rule sets start empty, but funs stays null until setFuns is called. FunctionType is equal by id
 * alone, so a set of function types keeps one entry per id. The three rule kinds compare every
 * field through reflection, so a rule set drops only exact duplicates. Dim holds a dimension's
 * values and, for an org team dimension, one value list per struct project.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.Triple;

/**
 * One member-role row group of the user-permission sheets: a user's relation to a role (or a role
 * without member), its function types with their dimensions and business orgs, and the user's
 * data rules, base-data rules and field permissions under the role.
 */
public class MemberRoleSheet {
    private String memberId;
    private String memberNumber;
    private String memberName;
    private String orgId;
    private String orgNumber;
    private String orgName;
    private String roleId;
    private String roleNumber;
    private String roleName;
    private String roleProperty;
    private Long memberRoleRelateId;
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    /**
     * Null until setFuns; code that streams it, as PermRoleSheetHelper does, needs it set first.
     */
    private Set<FunctionType> funs;
    /**
     * Starts empty so rules can be added to the returned set without a setter call.
     */
    private Set<DataRule> dataRules = new HashSet<>();
    private Set<BaseDataRule> baseDataRules = new HashSet<>();
    private Set<FieldPerm> fieldPerms = new HashSet<>();

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public Long getMemberRoleRelateId() {
        return memberRoleRelateId;
    }

    public void setMemberRoleRelateId(Long memberRoleRelateId) {
        this.memberRoleRelateId = memberRoleRelateId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    /**
     * The stored set itself, not a copy; changes made through it show in this object.
     */
    public Set<FunctionType> getFuns() {
        return funs;
    }

    public void setFuns(Set<FunctionType> funs) {
        this.funs = funs;
    }

    public Set<DataRule> getDataRules() {
        return dataRules;
    }

    /**
     * Replaces the reference; the set given is kept, not copied.
     */
    public void setDataRules(Set<DataRule> dataRules) {
        this.dataRules = dataRules;
    }

    public Set<BaseDataRule> getBaseDataRules() {
        return baseDataRules;
    }

    public void setBaseDataRules(Set<BaseDataRule> baseDataRules) {
        this.baseDataRules = baseDataRules;
    }

    public Set<FieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(Set<FieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    /** A function type of the role: its dimensions (one group id per stored dim group) and business orgs. */
    public static class FunctionType {
        /**
         * The only field equals and hashCode use.
         */
        private final Long id;
        private final String name;
        /** (org number, org name, contains sub-orgs) */
        private Set<Triple<String, String, Boolean>> buOrgs;
        /**
         * Kept in order; PermRoleSheetHelper splits it into rows by group id.
         */
        private List<Dim> dims;

        /**
         * Both collections are kept as given, so changes to them by the caller show here.
         */
        public FunctionType(Long id, String name, Set<Triple<String, String, Boolean>> buOrgs, List<Dim> dims) {
            this.id = id;
            this.name = name;
            this.buOrgs = buOrgs;
            this.dims = dims;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Set<Triple<String, String, Boolean>> getBuOrgs() {
            return buOrgs;
        }

        public void setBuOrgs(Set<Triple<String, String, Boolean>> buOrgs) {
            this.buOrgs = buOrgs;
        }

        public List<Dim> getDims() {
            return dims;
        }

        public void setDims(List<Dim> dims) {
            this.dims = dims;
        }

        /** A copy whose business orgs and dims can change without touching this one. */
        @Override
        public FunctionType clone() {
            // Shallow: the new set and list hold the same Triple and Dim objects, so setGroupId on
            // a Dim reached through the copy also changes the original's Dim. Both buOrgs and dims
            // must be non-null, since the copy constructors throw NullPointerException on null.
            return new FunctionType(id, name, new HashSet<>(buOrgs), new ArrayList<>(dims));
        }

        @Override
        public boolean equals(Object other) {
            // Two function types with the same id and different names, orgs or dims are equal, so
            // adding the second to a set that holds the first does nothing; two null ids are also
            // equal.
            return other instanceof FunctionType && Objects.equals(id, ((FunctionType) other).id);
        }

        @Override
        public int hashCode() {
            // Hashes the id alone, matching equals.
            return Objects.hashCode(id);
        }
    }

    /** A dimension of a function type, with its values, or per struct project (number, name, values). */
    public static class Dim {
        /**
         * The only field that can change after construction; PermRoleSheetHelper groups dimensions
         * by it into a TreeMap, which needs it non-null for every dimension that has a number.
         */
        private Long groupId;
        private final Long id;
        private final String name;
        private final String number;
        private final int enable;
        private final String dataSource;
        /**
         * Left is the project number, which PermRoleSheetHelper adds to the column key; right is
         * the project's own values.
         */
        private final Set<Triple<String, String, List<DimValueBean>>> structProject;
        /**
         * When true PermRoleSheetHelper writes "ALL" and ignores the values.
         */
        private final boolean all;
        /**
         * Values not tied to a project; for an org team dimension they are put before each
         * project's values.
         */
        private final List<DimValueBean> dimValues;

        public Dim(Long groupId, Long id, String name, String number, int enable, String dataSource,
                   Set<Triple<String, String, List<DimValueBean>>> structProject, boolean all, List<DimValueBean> dimValues) {
            this.groupId = groupId;
            this.id = id;
            this.name = name;
            this.number = number;
            this.enable = enable;
            this.dataSource = dataSource;
            this.structProject = structProject;
            this.all = all;
            this.dimValues = dimValues;
        }

        public Long getGroupId() {
            return groupId;
        }

        public void setGroupId(Long groupId) {
            this.groupId = groupId;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public int getEnable() {
            return enable;
        }

        public String getDataSource() {
            return dataSource;
        }

        public Set<Triple<String, String, List<DimValueBean>>> getStructProject() {
            return structProject;
        }

        public boolean isAll() {
            return all;
        }

        public List<DimValueBean> getDimValues() {
            return dimValues;
        }
    }

    /** What the three rule kinds share: the app and entity they apply to; equal when all fields are. */
    abstract static class EntityRule {
        /**
         * All four fields, together with each subclass's own fields, take part in equality.
         */
        private final String appNumber;
        private final String appName;
        private final String entityNumber;
        private final String entityName;

        EntityRule(String appNumber, String appName, String entityNumber, String entityName) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        @Override
        public boolean equals(Object other) {
            // Reflection compares the fields of the runtime class and its parents, so subclass
            // fields count. Two DataRule objects that differ only in scheme name are unequal and
            // both stay in a set, while a DataRule and a FieldPerm are never equal.
            return EqualsBuilder.reflectionEquals(this, other);
        }

        @Override
        public int hashCode() {
            // Built over the same fields as equals, so equal rules hash alike.
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }

    /** A data rule scheme the user has for a permission item of an entity. */
    public static class DataRule extends EntityRule {
        /**
         * Has no getter but still takes part in equality.
         */
        private final String permItemId;
        private final String permItemNumber;
        private final String permItemName;
        private final String dataRuleSchemeNumber;
        private final String dataRuleSchemeName;

        public DataRule(String appNumber, String appName, String entityNumber, String entityName, String permItemId,
                        String permItemNumber, String permItemName, String dataRuleSchemeNumber, String dataRuleSchemeName) {
            super(appNumber, appName, entityNumber, entityName);
            this.permItemId = permItemId;
            this.permItemNumber = permItemNumber;
            this.permItemName = permItemName;
            this.dataRuleSchemeNumber = dataRuleSchemeNumber;
            this.dataRuleSchemeName = dataRuleSchemeName;
        }

        public String getPermItemName() {
            return permItemName;
        }

        public String getDataRuleSchemeNumber() {
            return dataRuleSchemeNumber;
        }

        public String getDataRuleSchemeName() {
            return dataRuleSchemeName;
        }
    }

    /** A data rule scheme on a base-data property of an entity. */
    public static class BaseDataRule extends EntityRule {
        private final String propKey;
        private final String propEntityName;
        private final String dataRuleSchemeNumber;
        private final String dataRuleSchemeName;

        public BaseDataRule(String appNumber, String appName, String entityNumber, String entityName, String propKey,
                            String propEntityName, String dataRuleSchemeNumber, String dataRuleSchemeName) {
            super(appNumber, appName, entityNumber, entityName);
            this.propKey = propKey;
            this.propEntityName = propEntityName;
            this.dataRuleSchemeNumber = dataRuleSchemeNumber;
            this.dataRuleSchemeName = dataRuleSchemeName;
        }

        public String getPropKey() {
            return propKey;
        }

        public String getPropEntityName() {
            return propEntityName;
        }

        public String getDataRuleSchemeNumber() {
            return dataRuleSchemeNumber;
        }

        public String getDataRuleSchemeName() {
            return dataRuleSchemeName;
        }
    }

    /** A field of an entity the user may not view or not edit. */
    public static class FieldPerm extends EntityRule {
        private final String fieldNumber;
        private final String fieldName;
        /**
         * Independent of noEdit; both may be true.
         */
        private final boolean noView;
        private final boolean noEdit;

        public FieldPerm(String appNumber, String appName, String entityNumber, String entityName, String fieldNumber,
                         String fieldName, boolean noView, boolean noEdit) {
            super(appNumber, appName, entityNumber, entityName);
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.noView = noView;
            this.noEdit = noEdit;
        }

        public String getFieldNumber() {
            return fieldNumber;
        }

        public String getFieldName() {
            return fieldName;
        }

        public boolean isNoView() {
            return noView;
        }

        public boolean isNoEdit() {
            return noEdit;
        }
    }
}
