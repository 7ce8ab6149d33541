/*
 * Turns roles into the rows of the role-permission workbook: each row is a map from column key to
 * cell text, and the rows are put into five lists of a RoleExcel keyed by sheet name. getRole
 * reads the perm_role records once, then fills the role list, the dimension columns, the function
 * rows, the role-dimension rows, the data-range rows and the field-permission rows in that order.
 * Data ranges are not read here but come from PermHelper.getRole, which fills MemberRoleSheet
 * objects built from the roles. Every per-role row starts from roleRow, so all sheets share the
 * roleNumber and roleName keys, and values are shown through valueText in the templates'
 * code【name】 form.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/** Reads roles into the rows of the role-permission workbook. */
public class PermRoleSheetHelper {
    /**
     * The roles' rows on the five sheets, and the dimension columns: every enabled dimension and those the roles
     * use. Progress is reported as PermHelper does (10 once the roles are read, then PermHelper's 30 to 90 for
     * the data ranges). No ids give the dimension columns alone, as the empty template has them.
     */
    public static RoleExcel getRole(Consumer<Triple<String, Long, Long>> feedbackProgress, String[] roleIds) {
        RoleExcel roleExcel = new RoleExcel();
        // Matches the role field of the child records (role dimensions, function permissions,
        // field permissions); the roles themselves are read by id just below.
        QFilter[] roleFilter = {new QFilter("role", "in", roleIds)};
        // Ordered by number, so the role list and data-range rows follow role number order.
        DynamicObject[] roles = new HRBaseServiceHelper("perm_role").query("id,number,name,remark,group.number,group.name",
                new QFilter[]{new QFilter("id", "in", roleIds)}, "number");
        addRoleList(roleExcel, roles);
        // Sends the label, a total of 100 and the 10 reached so far.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 10L));

        // The sort by role, function type and dimension number fixes the order of the "√" rows
        // below and of the joined dimension names in addFuncRows.
        DynamicObject[] roleDims = new HRBaseServiceHelper("hrcs_roledimension").query(
                "role.id,role.number,role.name,bucafunc.id,bucafunc.name,dimension.id,dimension.number,dimension.name",
                roleFilter, "role.number,bucafunc.number,dimension.number");
        addDimColumns(roleExcel, roleDims);
        addFuncRows(roleExcel, roleFilter, roleDims);
        // one row per role and function type, a "√" under each dimension the role controls by
        Map<String, Map<String, String>> dimRows = new LinkedHashMap<>();
        for (DynamicObject roleDim : roleDims) {
            // The key joins role id and function type id, so dimensions of one pair share a row;
            // e.g. role 11 with function 3 on dimensions A and B gives one row with A and B both
            // marked "√".
            dimRows.computeIfAbsent(roleDim.getString("role.id") + '#' + roleDim.getString("bucafunc.id"), key -> {
                Map<String, String> row = roleRow(roleDim.getString("role.number"), roleDim.getString("role.name"));
                row.put("buCaFuncName", roleDim.getString("bucafunc.name"));
                return row;
            }).put(roleDim.getString("dimension.number"), "√");
        }
        roleExcel.getRows("importRoleDim").addAll(dimRows.values());
        // Takes the rest of the progress range; see PermHelper.
        addDataRangeRows(feedbackProgress, roleExcel, roles);
        addFieldPermRows(roleExcel, roleFilter);
        return roleExcel;
    }

    private static void addRoleList(RoleExcel roleExcel, DynamicObject[] roles) {
        // One name column and one remark column per enabled language, keyed by name plus "_" and
        // the language number.
        List<EnabledLang> langs = new InteServiceImpl().getEnabledLang();
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        for (DynamicObject role : roles) {
            // The hrcs_role record is looked up by the perm_role record's primary key.
            DynamicObject hrRole = hrRoleHelper.queryOne("property,cbisintersection,usescope,createadmingrp.number,createadmingrp.name,"
                    + "openrange.admingrp.number,openrange.admingrp.name,openrange.edit", role.getPkValue());
            // A role with no hrcs_role record gets an empty object so the reads below need no null
            // checks.
            if (hrRole == null) {
                hrRole = hrRoleHelper.generateEmptyDynamicObject();
            }
            Map<String, String> row = new HashMap<>(32);
            row.put("roleNumber", role.getString("number"));
            for (EnabledLang lang : langs) {
                row.put("roleName_" + lang.getNumber(), localeValue(role, "name", lang));
                row.put("roleRemark_" + lang.getNumber(), localeValue(role, "remark", lang));
            }
            row.put("roleGroupNumber", role.getString("group.number"));
            row.put("roleGroupName", role.getString("group.name"));
            row.put("roleProperty", hrRole.getString("property"));
            row.put("roleCBisIntersection", hrRole.getBoolean("cbisintersection")
                    ? ResManager.loadKDString("是", "PermRoleSheetHelper_0", "hrmp-hrcs-formplugin")
                    : ResManager.loadKDString("否", "PermRoleSheetHelper_1", "hrmp-hrcs-formplugin"));
            row.put("useScope", hrRole.getString("usescope"));
            row.put("createAdminGrpNumber", hrRole.getString("createadmingrp.number"));
            row.put("createAdminGrpName", hrRole.getString("createadmingrp.name"));
            // Two passes split the open-range entries by their edit flag: entries without edit go
            // to openRangeWithView, those with edit to openRangeWithEdit, each joined by newlines;
            // with no entries the column is an empty string.
            for (boolean edit : new boolean[]{false, true}) {
                row.put(edit ? "openRangeWithEdit" : "openRangeWithView", hrRole.getDynamicObjectCollection("openrange").stream()
                        .filter(it -> it.getBoolean("edit") == edit)
                        .map(it -> valueText(it.getString("admingrp.number"), it.getString("admingrp.name"), false))
                        .collect(Collectors.joining("\n")));
            }
            roleExcel.getRows("importRoleList").add(row);
        }
    }

    private static String localeValue(DynamicObject role, String field, EnabledLang lang) {
        // Null when the field has no value; otherwise the text of the one language.
        LocaleString value = (LocaleString) role.getLocaleString(field);
        return value == null ? null : value.get(lang.getNumber());
    }

    /** The dimensions in the order of their numbers; an org team dimension with the struct projects of its team type. */
    private static void addDimColumns(RoleExcel roleExcel, DynamicObject[] roleDims) {
        // Dimensions the roles use are listed even when they are disabled, so no value loses its
        // column.
        Set<Long> usedDimIds = Arrays.stream(roleDims).map(it -> it.getLong("dimension.id")).collect(Collectors.toSet());
        HRBaseServiceHelper projectHelper = new HRBaseServiceHelper("haos_structproject");
        for (DynamicObject dim : new HRBaseServiceHelper("hrcs_dimension").query("id,number,name,datasource,teamtype.id",
                new QFilter[]{new QFilter("enable", "=", "1").or(new QFilter("id", "in", usedDimIds))}, "number")) {
            // Null for any other data source; for an org team dimension, the struct projects of
            // its team type sorted by number, which may be an empty list.
            List<Pair<String, String>> projects = !"orgteam".equals(dim.getString("datasource")) ? null
                    : Arrays.stream(projectHelper.query("number,name", new QFilter[]{new QFilter("teamtype", "=", dim.getLong("teamtype.id"))}, "number"))
                    .map(it -> Pair.of(it.getString("number"), it.getString("name"))).collect(Collectors.toList());
            roleExcel.getDims().add(new RoleExcel.DimColumn(dim.getString("number"), dim.getString("name"), projects));
        }
    }

    /** A row per permission item a role has on an entity under a function type, with the role's dimensions for it. */
    private static void addFuncRows(RoleExcel roleExcel, QFilter[] roleFilter, DynamicObject[] roleDims) {
        // Same role#function key as the "√" rows; names are joined with a full-width semicolon in
        // dimension number order.
        Map<String, String> dimNames = Arrays.stream(roleDims).collect(Collectors.groupingBy(
                it -> it.getString("role.id") + '#' + it.getString("bucafunc.id"),
                Collectors.mapping(it -> it.getString("dimension.name"), Collectors.joining("；"))));
        for (DynamicObject perm : new HRBaseServiceHelper("hrcs_rolefuncperm").query("role.id,role.number,role.name,app.number,app.name,"
                        + "app.cloud.number,app.cloud.name,entitytype.id,entitytype.name,permitem.name,bucafunc.id,bucafunc.name",
                roleFilter, "role.number,app.number,entitytype.id,permitem.number")) {
            Map<String, String> row = roleRow(perm.getString("role.number"), perm.getString("role.name"));
            row.put("cloudNum", perm.getString("app.cloud.number"));
            row.put("cloudName", perm.getString("app.cloud.name"));
            row.put("appNum", perm.getString("app.number"));
            row.put("appName", perm.getString("app.name"));
            // The entity type's id is its entity number string.
            row.put("entityNum", perm.getString("entitytype.id"));
            row.put("entityName", perm.getString("entitytype.name"));
            row.put("name", perm.getString("permitem.name"));
            row.put("buCaFuncName", perm.getString("bucafunc.name"));
            // Null when the role has no dimension under this function type.
            row.put("dimName", dimNames.get(perm.getString("role.id") + '#' + perm.getString("bucafunc.id")));
            roleExcel.getRows("importRoleFunc").add(row);
        }
    }

    /**
     * A row per role, function type and dimension group (one row when the function type has no group): the
     * business orgs and the group's values of each dimension, or of each struct project of an org team dimension.
     */
    private static void addDataRangeRows(Consumer<Triple<String, Long, Long>> feedbackProgress, RoleExcel roleExcel, DynamicObject[] roles) {
        // Only id, number and name are set; PermHelper.getRole fills the function types and their
        // dimensions.
        List<MemberRoleSheet> sheets = Arrays.stream(roles).map(role -> {
            MemberRoleSheet sheet = new MemberRoleSheet();
            sheet.setRoleId(role.getString("id"));
            sheet.setRoleNumber(role.getString("number"));
            sheet.setRoleName(role.getString("name"));
            return sheet;
        }).collect(Collectors.toList());
        for (MemberRoleSheet sheet : PermHelper.getRole(feedbackProgress, sheets, true, false)) {
            // Sorted by function type id so rows keep a fixed order; getFuns must not be null
            // here.
            for (MemberRoleSheet.FunctionType fun : sheet.getFuns().stream()
                    .sorted(Comparator.comparing(MemberRoleSheet.FunctionType::getId)).collect(Collectors.toList())) {
                // Dimensions without a number are left out; the TreeMap orders groups by ascending
                // group id, e.g. group ids 9, 7, 7 give two rows, group 7 first.
                Collection<List<MemberRoleSheet.Dim>> groups = fun.getDims().stream().filter(dim -> dim.getNumber() != null)
                        .collect(Collectors.groupingBy(MemberRoleSheet.Dim::getGroupId, TreeMap::new, Collectors.toList())).values();
                // With no group, one row still shows the function type and its business orgs.
                for (List<MemberRoleSheet.Dim> group : groups.isEmpty() ? List.of(new ArrayList<MemberRoleSheet.Dim>()) : groups) {
                    Map<String, String> row = roleRow(sheet.getRoleNumber(), sheet.getRoleName());
                    row.put("buCaFuncName", fun.getName());
                    // Orgs sorted by number, one per line.
                    row.put("orgRange", fun.getBuOrgs().stream().sorted(Comparator.comparing(Triple::getLeft))
                            .map(it -> valueText(it.getLeft(), it.getMiddle(), it.getRight())).collect(Collectors.joining("\n")));
                    for (MemberRoleSheet.Dim dim : group) {
                        // A dimension without projects fills the column named by its number; with
                        // projects it fills one column per project, keyed dimension number + "#" +
                        // project number, e.g. "D#P1".
                        if (dim.getStructProject().isEmpty()) {
                            row.put(dim.getNumber(), dimText(dim, dim.getDimValues()));
                        }
                        for (Triple<String, String, List<DimValueBean>> project : dim.getStructProject()) {
                            // A new list, so the dimension's shared values are not changed; its
                            // general values come before the project's own.
                            List<DimValueBean> values = new ArrayList<>(dim.getDimValues());
                            values.addAll(project.getRight());
                            row.put(dim.getNumber() + '#' + project.getLeft(), dimText(dim, values));
                        }
                    }
                    roleExcel.getRows("importRoleDataRange").add(row);
                }
            }
        }
    }

    private static String dimText(MemberRoleSheet.Dim dim, List<DimValueBean> values) {
        // "ALL" wins over any values; null entries are skipped and the rest are one per line, an
        // empty list giving "".
        return dim.isAll() ? "ALL" : values.stream().filter(Objects::nonNull)
                .map(it -> valueText(it.getDimValCode(), it.getDimValName(), it.isContainsSub())).collect(Collectors.joining("\n"));
    }

    /** A value as the permission templates show it, e.g. "org2【X】<包含下级>；". */
    private static String valueText(String code, String name, boolean containsSub) {
        // A false containsSub leaves the third part empty, so the text ends in the name's bracket
        // and the full-width semicolon.
        return String.format(ResManager.loadKDString("%1$s【%2$s】%3$s；", "TemplateExcelWriter_1", "hrmp-hrcs-formplugin"),
                code, name, containsSub ? PermInitServiceHelper.getContainsSubText() : "");
    }

    /** A row per field of an entity a role's field permissions name: whether it may be viewed and edited. */
    private static void addFieldPermRows(RoleExcel roleExcel, QFilter[] roleFilter) {
        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
        for (DynamicObject roleField : new HRBaseServiceHelper("hrcs_rolefield").query("role.number,role.name,app.number,app.name,"
                + "entitytype.id,entitytype.name,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite", roleFilter, "role.number,entitytype.id")) {
            String entityNumber = roleField.getString("entitytype.id");
            Map<String, String> fieldNames = new HashMap<>(16);
            // Maps each field id to its display name; it is rebuilt for every record, even when
            // two records share an entity.
            customQuery.parseProperty(EntityMetadataCache.getDataEntityType(entityNumber))
                    .forEach(it -> fieldNames.put(it.get("field_id"), it.get("field_name")));
            for (DynamicObject field : roleField.getDynamicObjectCollection("entryentity")) {
                Map<String, String> row = roleRow(roleField.getString("role.number"), roleField.getString("role.name"));
                row.put("appNum", roleField.getString("app.number"));
                row.put("appName", roleField.getString("app.name"));
                row.put("entityNum", entityNumber);
                row.put("entityName", roleField.getString("entitytype.name"));
                row.put("fieldNumber", field.getString("fieldname"));
                // A field not found in the entity's properties gets an empty name.
                row.put("fieldName", fieldNames.getOrDefault(field.getString("fieldname"), ""));
                // The stored flags are bans, so they are negated: isbanread true gives 不允许 under
                // view.
                row.put("view", allowText(!field.getBoolean("isbanread")));
                row.put("edit", allowText(!field.getBoolean("isbanwrite")));
                roleExcel.getRows("importRoleFp").add(row);
            }
        }
    }

    private static String allowText(boolean allowed) {
        return allowed ? ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin")
                : ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin");
    }

    /**
     * Every row of every sheet starts with these two keys.
     */
    private static Map<String, String> roleRow(String roleNumber, String roleName) {
        Map<String, String> row = new HashMap<>(16);
        row.put("roleNumber", roleNumber);
        row.put("roleName", roleName);
        return row;
    }
}
