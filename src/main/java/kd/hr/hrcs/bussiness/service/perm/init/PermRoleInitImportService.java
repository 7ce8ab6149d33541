package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The role-permission import. It reads the five sheets as the role workbook writes them (column keys in row 1,
 * data after the label rows), creates or updates the roles with their function permissions, the dimensions they
 * control by, their data ranges (business orgs, dimension groups) and field permissions, and records every row,
 * with its errors when it failed, in a new import record. The sheets are read in order and each row is saved at
 * once, so a row finds the roles of the rows before it.
 */
public class PermRoleInitImportService extends PermInitImportService {
    /** The first data row of each sheet. */
    private static final Map<String, Integer> FIRST_ROWS = Map.of("importRoleList", 5, "importRoleFunc", 3, "importRoleDim", 4,
            "importRoleDataRange", 5, "importRoleFp", 3);

    @Override
    public boolean containsValue(String sheetName) {
        return PermRoleTemplateFieldMap.getRoleTemplateNames().containsValue(sheetName);
    }

    @Override
    public Set<String> getSheetNames() {
        return new HashSet<>(PermRoleTemplateFieldMap.getRoleTemplateNames().values());
    }

    @Override
    public JSONObject importData(String url) throws Exception {
        Map<String, List<Map<String, String>>> sheets = readSheets(ImportFileUtil.checkUrl("tempfile", url),
                PermRoleTemplateFieldMap::getRoleTemplateSheetName, FIRST_ROWS::get);
        return new RoleImport().run(sheets);
    }

    private static final class RoleImport extends Import {
        /** Role id # function type id of the data ranges replaced by this import. */
        private final Set<String> replaced = new HashSet<>();

        RoleImport() {
            super(PermRoleTemplateFieldMap.getRoleTemplateNames().keySet(), "rdata_", "roledatavalentry");
        }

        @Override
        JSONObject run(Map<String, List<Map<String, String>>> sheets) {
            sheets.getOrDefault("importRoleList", new ArrayList<>()).forEach(this::role);
            sheets.getOrDefault("importRoleFunc", new ArrayList<>()).forEach(this::funcPerm);
            sheets.getOrDefault("importRoleDim", new ArrayList<>()).forEach(this::roleDims);
            sheets.getOrDefault("importRoleDataRange", new ArrayList<>()).forEach(this::dataRange);
            sheets.getOrDefault("importRoleFp", new ArrayList<>()).forEach(this::fieldPerm);
            saveRecord();
            return counts;
        }

        /** A row of the role list: the role (perm_role) with its names and remarks per language, and its HR part (hrcs_role). */
        private void role(Map<String, String> row) {
            List<String> errors = new ArrayList<>();
            String number = row.get("roleNumber");
            LocaleString name = new LocaleString();
            LocaleString remark = new LocaleString();
            for (EnabledLang lang : new InteServiceImpl().getEnabledLang()) {
                putText(name, lang.getNumber(), row.get("roleName_" + lang.getNumber()));
                putText(remark, lang.getNumber(), row.get("roleRemark_" + lang.getNumber()));
            }
            DynamicObject base = record.getDynamicObjectCollection("rolebaseentry").addNew();
            base.set("rbase_number", number);
            base.set("rbase_name", name.getLocaleValue());
            if (HRStringUtils.isEmpty(number) || name.isEmpty()) {
                errors.add(text("角色编码和角色名称必填。", "30"));
            }
            DynamicObject group = find("perm_rolegroup", "number", row.get("roleGroupNumber"), errors, "角色分组“%s”不存在。", "31");
            String property = row.get("roleProperty");
            if (!"0".equals(property) && !"1".equals(property)) {
                errors.add(text("角色属性只能为0或1。", "32"));
            }
            String intersection = row.get("roleCBisIntersection");
            String yes = ResManager.loadKDString("是", "PermRoleSheetHelper_0", "hrmp-hrcs-formplugin");
            if (!yes.equals(intersection) && !ResManager.loadKDString("否", "PermRoleSheetHelper_1", "hrmp-hrcs-formplugin").equals(intersection)) {
                errors.add(text("控权维度取交集只能为“是”或“否”。", "33"));
            }
            if (HRStringUtils.isEmpty(row.get("useScope"))) {
                errors.add(text("使用范围必填。", "34"));
            }
            DynamicObject adminGroup = find("perm_admingroup", "number", row.get("createAdminGrpNumber"), errors, "管理员组“%s”不存在。", "35");
            Map<DynamicObject, Boolean> openRange = new LinkedHashMap<>();
            for (boolean edit : new boolean[]{false, true}) {
                for (String item : items(row.get(edit ? "openRangeWithEdit" : "openRangeWithView"))) {
                    DynamicObject openGroup = find("perm_admingroup", "number", code(item), errors, "管理员组“%s”不存在。", "35");
                    if (openGroup != null) {
                        openRange.put(openGroup, edit);
                    }
                }
            }
            if (!finish("importRoleList", row, errors)) {
                return;
            }
            HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject role = roleHelper.loadDynamicObject(new QFilter("number", "=", number));
            if (role == null) {
                role = roleHelper.generateEmptyDynamicObject();
                role.set("number", number);
                role.set("enable", "1");
            }
            role.set("name", name);
            role.set("remark", remark);
            role.set("group", group);
            Object roleId = roleHelper.saveOne(role);
            HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
            DynamicObject hrRole = hrRoleHelper.generateEmptyDynamicObject();
            hrRole.set("id", roleId);
            hrRole.set("property", property);
            hrRole.set("cbisintersection", yes.equals(intersection));
            hrRole.set("usescope", row.get("useScope"));
            hrRole.set("createadmingrp", adminGroup);
            openRange.forEach((openGroup, edit) -> {
                DynamicObject rangeRow = hrRole.getDynamicObjectCollection("openrange").addNew();
                rangeRow.set("admingrp", openGroup);
                rangeRow.set("edit", edit);
            });
            hrRoleHelper.saveOne(hrRole);
        }

        private static void putText(LocaleString text, String lang, String value) {
            if (HRStringUtils.isNotEmpty(value)) {
                text.put(lang, value);
            }
        }

        /** A row of the function sheet: a permission item of the role on an entity of an app, under a function type. */
        private void funcPerm(Map<String, String> row) {
            List<String> errors = new ArrayList<>();
            DynamicObject[] target = roleAndFunc(row, errors);
            DynamicObject app = find("bos_app", "number", row.get("appNum"), errors, "应用“%s”不存在。", "26");
            DynamicObject entity = find("bos_entityobject", "id", row.get("entityNum"), errors, "业务对象“%s”不存在。", "27");
            DynamicObject item = find("perm_permitem", "name", row.get("name"), errors, "权限项“%s”不存在。", "13");
            if (finish("importRoleFunc", row, errors)) {
                saveNew("hrcs_rolefuncperm", new String[]{"role", "bucafunc", "app", "entitytype", "permitem"},
                        target[0], target[1], app, entity, item);
            }
        }

        /** A row of the dimension sheet: the dimensions ("√" in their columns) the role controls by under a function type. */
        private void roleDims(Map<String, String> row) {
            List<String> errors = new ArrayList<>();
            DynamicObject[] target = roleAndFunc(row, errors);
            if (finish("importRoleDim", row, errors)) {
                row.forEach((key, value) -> {
                    if (dims.containsKey(key) && "√".equals(value)) {
                        saveNew("hrcs_roledimension", new String[]{"role", "bucafunc", "dimension"}, target[0], target[1], dims.get(key));
                    }
                });
            }
        }

        /**
         * A row of the data range sheet: business orgs of the role under a function type, and a dimension group of
         * the values in the dimension columns. The first row of a role and function type replaces its stored ones.
         */
        private void dataRange(Map<String, String> row) {
            DynamicObject entry = record.getDynamicObjectCollection("roledataentry").addNew();
            List<String> errors = new ArrayList<>();
            DynamicObject[] target = roleAndFunc(row, errors);
            entry.set("rdata_rolenumber", row.get("roleNumber"));
            entry.set("rdata_bucafunc", target[1]);
            orgRange(row.get("orgRange"), entry, errors);
            dimValues(row, target[0], target[1], row.get("roleNumber"), row.get("buCaFuncName"), entry, errors);
            if (!finish("importRoleDataRange", row, errors)) {
                return;
            }
            QFilter[] filters = {new QFilter("role", "=", target[0].getPkValue()), new QFilter("bucafunc", "=", target[1].getPkValue())};
            HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_rolebu");
            HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
            if (replaced.add(target[0].getPkValue() + "#" + target[1].getPkValue())) {
                buHelper.deleteByFilter(new QFilter[]{filters[0], new QFilter("hrbucafunc", "=", target[1].getPkValue())});
                groupHelper.deleteByFilter(filters);
            }
            Map<?, ?> containsSub = JSON.parseObject(entry.getString("rdata_orgcontainssubstr"));
            for (DynamicObject org : entry.getDynamicObjectCollection("rdata_orgrange")) {
                DynamicObject bu = rowOf("hrcs_rolebu", new String[]{"role", "hrbucafunc", "org"}, target[0], target[1], (DynamicObject) org.get("fbasedataid"));
                bu.set("containssub", "1".equals(containsSub.get(org.getString("fbasedataid_id"))));
                buHelper.saveOne(bu);
            }
            if (!entry.getDynamicObjectCollection("roledatavalentry").isEmpty()) {
                groupHelper.saveOne(dimGroup("hrcs_roledimgrp", "role", target[0], target[1], entry));
            }
        }

        /** A row of the field sheet: whether the role may view and edit a field of an entity. */
        private void fieldPerm(Map<String, String> row) {
            List<String> errors = new ArrayList<>();
            DynamicObject role = find("perm_role", "number", row.get("roleNumber"), errors, "角色“%s”不存在。", "23");
            DynamicObject app = find("bos_app", "number", row.get("appNum"), errors, "应用“%s”不存在。", "26");
            DynamicObject entity = find("bos_entityobject", "id", row.get("entityNum"), errors, "业务对象“%s”不存在。", "27");
            String field = row.get("fieldNumber");
            Boolean[] access = fieldAccess(entity, field, row.get("view"), row.get("edit"), errors);
            if (!finish("importRoleFp", row, errors)) {
                return;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolefield");
            DynamicObject fields = helper.loadDynamicObject(new QFilter[]{new QFilter("role", "=", role.getPkValue()),
                    new QFilter("app", "=", app.getPkValue()), new QFilter("entitytype", "=", entity.getPkValue())});
            if (fields == null) {
                fields = helper.generateEmptyDynamicObject();
                fields.set("role", role);
                fields.set("app", app);
                fields.set("entitytype", entity);
            }
            fields.getDynamicObjectCollection("entryentity").removeIf(it -> StringUtils.equals(field, it.getString("fieldname")));
            DynamicObject fieldRow = fields.getDynamicObjectCollection("entryentity").addNew();
            fieldRow.set("fieldname", field);
            fieldRow.set("isbanread", !access[0]);
            fieldRow.set("isbanwrite", !access[1]);
            helper.saveOne(fields);
        }

        /** The role and function type of a row; once found, the role has the function type. */
        private DynamicObject[] roleAndFunc(Map<String, String> row, List<String> errors) {
            DynamicObject role = find("perm_role", "number", row.get("roleNumber"), errors, "角色“%s”不存在。", "23");
            DynamicObject func = find("hbss_hrbucafunc", "name", row.get("buCaFuncName"), errors, "职能类型“%s”不存在。", "1");
            if (role != null && func != null) {
                saveNew("hrcs_rolebucafunc", new String[]{"role", "hrbucafunc"}, role, func);
            }
            return new DynamicObject[]{role, func};
        }

        /** The stored row of the entity whose fields are the objects, or a new (unsaved) one with them. */
        private static DynamicObject rowOf(String entity, String[] fields, DynamicObject... values) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter[] filters = new QFilter[fields.length];
            for (int i = 0; i < fields.length; i++) {
                filters[i] = new QFilter(fields[i], "=", values[i].getPkValue());
            }
            DynamicObject row = helper.loadDynamicObject(filters);
            if (row == null) {
                row = helper.generateEmptyDynamicObject();
                for (int i = 0; i < fields.length; i++) {
                    row.set(fields[i], values[i]);
                }
            }
            return row;
        }

        /** Saves a row of the entity whose fields are the objects, unless one is stored. */
        private static void saveNew(String entity, String[] fields, DynamicObject... values) {
            DynamicObject row = rowOf(entity, fields, values);
            if (!row.getDataEntityState().getFromDatabase()) {
                new HRBaseServiceHelper(entity).saveOne(row);
            }
        }

        /** Records the row of the sheet (as its JSON) with its errors, and counts it; true when it succeeded. */
        private boolean finish(String sheetKey, Map<String, String> row, List<String> errors) {
            DynamicObject entry = record.getDynamicObjectCollection("rolerowentry").addNew();
            entry.set("rrow_sheet", sheetKey);
            entry.set("rrow_data", JSON.toJSONString(new HashMap<>(row)));
            return finish(entry, "rrow_errormsg", sheetKey, errors);
        }
    }
}
