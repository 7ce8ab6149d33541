/*
 * readSheets turns the workbook into, for each sheet, a list of maps from column key to text. An
 * Import object then walks the sheets in a fixed order: user roles first, then data rules, base
 * data rules and field permissions. That order lets later sheets use relations made earlier in the
 * same run. Each row becomes an entry of the record, holding its errors, and only rows without
 * errors add objects to the in-memory maps and lists. Nothing is saved until every row is done;
 * run then saves the record and, in one batch per entity, what the rows made.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The user-permission import. It reads the four sheets as the template writes them (column keys in
 * row 1, data from row 5 on the user-role sheet and from row 3 on the others), finds users, permission
 * files, orgs, roles, function types, dimensions and their values by number, writes the users' roles
 * with their dimension values and business orgs, data rules and field permissions, and records every
 * row, with its errors when it failed, in a new import record.
 */
public class PermInitImportService {
    /**
     * Component passed to ResManager for every message built by text().
     */
    private static final String COMPONENT = "hrmp-hrcs-formplugin";

    /** Whether the sheet is one of the template's. */
    public boolean containsValue(String sheetName) {
        // Compares against the template's sheet names, which are the values of templateNames and
        // not its keys.
        return PermTemplateFieldMap.templateNames().containsValue(sheetName);
    }

    /** The sheet name without blanks around it. */
    public String dealSheetName(String sheetName) {
        // StringUtils.trim gives null for a null name.
        return StringUtils.trim(sheetName);
    }

    /** The names of the sheets a file must have. */
    public Set<String> getSheetNames() {
        // A fresh set on each call, so callers may change it.
        return new HashSet<>(PermTemplateFieldMap.templateNames().values());
    }

    /** Dimension numbers to ids: the enabled dimensions, or all of them with withDisabled. */
    public Map<String, Long> getDims(boolean withDisabled) {
        // enable is compared with the string "1"; with withDisabled no filter is applied at all.
        QFilter[] filters = withDisabled ? new QFilter[0] : new QFilter[]{new QFilter("enable", "=", "1")};
        // When two rows share a number, the first one read wins through the merge function, so
        // duplicates don't throw.
        return Arrays.stream(new HRBaseServiceHelper("hrcs_dimension").queryOriginalArray("id,number", filters))
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it.getLong("id"), (a, b) -> a));
    }

    /**
     * Imports the uploaded file (its URL). Gives the succeeded and failed rows of each sheet (under the
     * sheet key and the key + "F"), and the new record's "recordId" and "number".
     */
    public JSONObject importData(String url) throws Exception {
        // The user-role sheet's data starts at row 5 and every other sheet's at row 3; checkUrl's
        // result is the path readSheets opens.
        Map<String, List<Map<String, String>>> sheets = readSheets(ImportFileUtil.checkUrl("tempfile", url),
                PermTemplateFieldMap::getTemplateSheetName, key -> "importUserR".equals(key) ? 5 : 3);
        // "dim_" is the field prefix of the record's user-role entry and "userdimvalueentry" its
        // collection of dimension values.
        return new Import(PermTemplateFieldMap.templateNames().keySet(), "dim_", "userdimvalueentry").run(sheets);
    }

    /** Each sheet's data rows as column key -> text: the sheets keyOf knows, from their first data row on. */
    static Map<String, List<Map<String, String>>> readSheets(String path, Function<String, String> keyOf,
                                                             ToIntFunction<String> firstRow) throws Exception {
        Map<String, List<Map<String, String>>> sheets = new HashMap<>(8);
        // For each sheet, column index to column key, taken from row 1 and used to name the cells
        // of later rows.
        Map<String, Map<Integer, String>> keys = new HashMap<>(8);
        try (InputStream in = new FileInputStream(path)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Sheets keyOf maps to null are not in the template and are skipped, as are
                    // rows with no cells.
                    String sheetKey = keyOf.apply(row.getSheetName());
                    if (sheetKey == null || row.getData().isEmpty()) {
                        return;
                    }
                    // Row 1 has to be read before a sheet's data rows, since they look up its
                    // keys. Rows between are ignored: rows 2 to 4 of the user-role sheet, and row
                    // 2 of the others.
                    if (row.getRowNum() == 1) {
                        keys.put(sheetKey, row.getData());
                    } else if (row.getRowNum() >= firstRow.applyAsInt(sheetKey)) {
                        Map<String, String> values = new HashMap<>(16);
                        // A cell under a column with no key goes under a null key, which the next
                        // step removes. Text is trimmed so later lookups by number match.
                        row.getData().forEach((col, text) -> values.put(keys.get(sheetKey).get(col), text.trim()));
                        values.remove(null);
                        sheets.computeIfAbsent(sheetKey, k -> new ArrayList<>()).add(values);
                    }
                }
            });
        }
        // A sheet without data rows has no list at all, which run covers with getOrDefault.
        return sheets;
    }

    /**
     * The message key is "PermInitImportService_" plus key, and args fill the %s places in order.
     */
    static String text(String text, String key, Object... args) {
        return ResManager.loadKDString(text, "PermInitImportService_" + key, COMPONENT, args);
    }

    /**
     * One import: the record, the counts and what it writes, saved at the end. The record's rows keep
     * their org ranges and dimension values in fields of dimPrefix, the values in the entry valueEntry.
     */
    static class Import {
        /**
         * One helper both finds stored relations and saves the new ones.
         */
        private final HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        /**
         * The import record; each sheet row adds an entry to one of its four entry collections,
         * whether or not the row succeeds.
         */
        final DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").generateEmptyDynamicObject();
        /**
         * JSONObject(true) keeps insertion order; it holds the success and failure counts of each
         * sheet, then recordId and number.
         */
        final JSONObject counts = new JSONObject(true);
        /**
         * Every dimension, enabled or not, by number; with a repeated number the one read last is
         * kept.
         */
        final Map<String, DynamicObject> dims = new HashMap<>(16);
        private final String dimPrefix;
        private final String valueEntry;
        /** Relations made here, by permission file id # role id. */
        private final Map<String, DynamicObject> relations = new LinkedHashMap<>();
        /**
         * Dimension groups and org rows of the successful user-role rows, saved in run.
         */
        private final List<DynamicObject> dimGroups = new ArrayList<>();
        private final List<DynamicObject> userRoles = new ArrayList<>();
        /** Data rules and field permissions, by relation key # app id # entity. */
        private final Map<String, DynamicObject> dataRules = new LinkedHashMap<>();
        /**
         * Keyed like dataRules, so rows on the same file, role, app and entity share one object
         * and edit its entries.
         */
        private final Map<String, DynamicObject> fieldPerms = new LinkedHashMap<>();

        Import(Collection<String> sheetKeys, String dimPrefix, String valueEntry) {
            this.dimPrefix = dimPrefix;
            this.valueEntry = valueEntry;
            // Every sheet starts at 0 for both counts, so counts holds them even for empty sheets;
            // key importUserR gives importUserR and importUserRF.
            sheetKeys.forEach(key -> {
                counts.put(key, 0);
                counts.put(key + "F", 0);
            });
            // An empty filter array means no filter, so disabled dimensions are included too.
            for (DynamicObject dim : new HRBaseServiceHelper("hrcs_dimension").query(new QFilter[0])) {
                dims.put(dim.getString("number"), dim);
            }
        }

        /** Saves the record with a new number; gives its id, which the counts also get with the number. */
        Object saveRecord() {
            // The number is "PI" plus the current time to the second, so two imports in the same
            // second get the same number.
            record.set("number", "PI" + HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
            Object recordId = new HRBaseServiceHelper("hrcs_perminitrecord").saveOne(record);
            // The id goes into the counts as a string.
            counts.put("recordId", String.valueOf(recordId));
            counts.put("number", record.getString("number"));
            return recordId;
        }

        JSONObject run(Map<String, List<Map<String, String>>> sheets) {
            // User roles run first so the rule sheets find this run's relations through
            // relations.containsKey; a sheet that isn't there is skipped.
            sheets.getOrDefault("importUserR", new ArrayList<>()).forEach(this::userRole);
            sheets.getOrDefault("importUserDr", new ArrayList<>()).forEach(this::dataRule);
            sheets.getOrDefault("importUserBD", new ArrayList<>()).forEach(this::baseDataRule);
            sheets.getOrDefault("importUserFp", new ArrayList<>()).forEach(this::fieldPerm);
            // The record is saved before the relations because each new relation points to it as
            // its source bill.
            Object recordId = saveRecord();
            relations.values().forEach(relation -> {
                // Source type "3" with the record as source marks relations this import made;
                // relations already stored are not in this map and are not saved here.
                relation.set("sourcetype", "3");
                relation.set("sourcebdtype", "hrcs_perminitrecord");
                relation.set("sourcebd", recordId);
            });
            // Relations are saved before the groups, org rows, data rules and field permissions
            // that point at them.
            relationHelper.save(relations.values().toArray(new DynamicObject[0]));
            new HRBaseServiceHelper("hrcs_userroledimgrp").save(dimGroups.toArray(new DynamicObject[0]));
            new HRBaseServiceHelper("hrcs_userrole").save(userRoles.toArray(new DynamicObject[0]));
            new HRBaseServiceHelper("hrcs_userdatarule").save(dataRules.values().toArray(new DynamicObject[0]));
            new HRBaseServiceHelper("hrcs_userfield").save(fieldPerms.values().toArray(new DynamicObject[0]));
            return counts;
        }

        /** A row of the user-role sheet: a role of a user with its function type, data scope, orgs and dimension values. */
        private void userRole(Map<String, String> row) {
            DynamicObject entry = record.getDynamicObjectCollection("userdimentry").addNew();
            List<String> errors = new ArrayList<>();
            // member holds user, org, role and permission file in that order; any may be null, its
            // error already added.
            DynamicObject[] member = member(row, entry, "dim_", errors);
            // The function type is found by its name, not its number.
            DynamicObject func = find("hbss_hrbucafunc", "name", row.get("butype"), errors, "职能类型“%s”不存在。", "1");
            entry.set("dim_bucafunc", func);
            // Checks the role is granted this function type; skipped when either is missing, since
            // that already has its error.
            if (member[2] != null && func != null && !new HRBaseServiceHelper("hrcs_rolebucafunc").isExists(new QFilter[]{
                    new QFilter("role", "=", member[2].getPkValue()), new QFilter("hrbucafunc", "=", func.getPkValue())})) {
                errors.add(text("角色“%s”没有职能类型“%s”。", "2", row.get("rolenum"), row.get("butype")));
            }
            String scope = row.get("datascope");
            // the texts the template writes
            String customEnable = ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin").equals(scope) ? "1"
                    : ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", "hrmp-hrcs-formplugin").equals(scope) ? "0" : null;
            if (customEnable == null) {
                errors.add(text("数据范围属性只能为“自定义范围”或“与角色范围一致”。", "5"));
            }
            entry.set("dim_customenable", customEnable);
            // Validity dates are read and checked only when the platform enables validity time;
            // otherwise the entry, and so a new relation, gets no dates.
            if (PermCommonUtil.isEnableValidateTime()) {
                Date start = parseDate(row.get("starttime"));
                Date end = parseDate(row.get("endtime"));
                if (start == null || end == null) {
                    errors.add(text("有效开始日期和有效结束日期必填，格式为YYYY-MM-DD、YYYY年MM月DD日或YYYY/MM/DD。", "6"));
                } else if (end.before(start)) {
                    errors.add(text("有效结束日期不能早于有效开始日期。", "7"));
                }
                entry.set("dim_validstart", start);
                entry.set("dim_validend", end);
            }
            // Orgs and dimension values are read only for a custom range; with the role's range
            // the row makes no org rows or group.
            if ("1".equals(customEnable)) {
                orgRange(row.get("buorg"), entry, errors);
                dimValues(row, member[2], func, row.get("rolenum"), row.get("butype"), entry, errors);
            }
            // Permission file id # role id, or null when either is missing.
            String key = relationKey(member);
            // A relation already stored for this file and role is an error, unless this run made
            // it from an earlier row; then the row adds to that relation.
            if (key != null && !relations.containsKey(key) && storedRelation(member) != null) {
                errors.add(text("用户已分配角色“%s”。", "8", row.get("rolenum")));
            }
            // A failed row stops here: it keeps its entry and error text but makes nothing.
            if (!finish(entry, "dim_errormsg", "importUserR", errors)) {
                return;
            }
            // The first successful row of a file and role makes the relation with its dates and
            // range setting; later rows reuse it unchanged.
            DynamicObject relation = relations.computeIfAbsent(key, k -> newRelation(member, entry));
            // A dimension group is made only when the row has dimension values.
            if (!entry.getDynamicObjectCollection("userdimvalueentry").isEmpty()) {
                dimGroups.add(dimGroup("hrcs_userroledimgrp", "userrolerelat", relation, func, entry));
            }
            // The org-id-to-"1" map orgRange wrote as JSON; "{}" stands in when the field is
            // empty.
            Map<?, ?> containsSub = JSON.parseObject(StringUtils.defaultIfEmpty(entry.getString("dim_orgcontainssubstr"), "{}"));
            // One hrcs_userrole per org of the row; includesuborg is true only when the map holds
            // "1" for the org's id as a string.
            for (DynamicObject org : entry.getDynamicObjectCollection("dim_orgrange")) {
                DynamicObject userRole = new HRBaseServiceHelper("hrcs_userrole").generateEmptyDynamicObject();
                userRole.set("userrolerealt", relation);
                userRole.set("bucafunc", func);
                userRole.set("org", org.get("fbasedataid"));
                userRole.set("includesuborg", "1".equals(containsSub.get(org.getString("fbasedataid_id"))));
                userRoles.add(userRole);
            }
        }

        /**
         * member[0] is the user, member[3] the permission file, member[2] the role; dates and
         * range setting come from the row's entry.
         */
        private DynamicObject newRelation(DynamicObject[] member, DynamicObject entry) {
            DynamicObject relation = relationHelper.generateEmptyDynamicObject();
            relation.set("user", member[0]);
            relation.set("permfile", member[3]);
            relation.set("role", member[2]);
            relation.set("validstart", entry.get("dim_validstart"));
            relation.set("validend", entry.get("dim_validend"));
            relation.set("customenable", entry.get("dim_customenable"));
            relation.set("createtime", new Date());
            relation.set("creator", RequestContext.get().getCurrUserId());
            return relation;
        }

        /** A dimension group of the owner and function type with the dimension values of the record's row. */
        DynamicObject dimGroup(String entity, String ownerField, DynamicObject owner, DynamicObject func, DynamicObject entry) {
            // Copies each value of the row field by field, dropping the prefix: with "dim_",
            // dim_isall goes to isall.
            DynamicObject group = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
            group.set(ownerField, owner);
            group.set("bucafunc", func);
            for (DynamicObject value : entry.getDynamicObjectCollection(valueEntry)) {
                DynamicObject groupEntry = group.getDynamicObjectCollection("entry").addNew();
                for (String field : new String[]{"dimension", "structproject", "isall", "dimval", "valtype", "dynacond", "containssub"}) {
                    groupEntry.set(field, value.get(dimPrefix + field));
                }
            }
            return group;
        }

        /** Business orgs "number【name】<包含下级>；", one a line. */
        void orgRange(String text, DynamicObject entry, List<String> errors) {
            // Org id as a string to "1" for orgs marked to include subordinates; unmarked orgs are
            // left out.
            Map<String, String> containsSub = new HashMap<>(8);
            for (String item : items(text)) {
                // An unknown org adds its error and is skipped; the other orgs of the cell are
                // still added.
                DynamicObject org = find("bos_org", "number", code(item), errors, "业务组织“%s”不存在。", "9");
                if (org != null) {
                    DynamicObject range = entry.getDynamicObjectCollection(dimPrefix + "orgrange").addNew();
                    range.set("fbasedataid", org);
                    range.set("fbasedataid_id", org.getLong("id"));
                    // The mark counts anywhere in the item's text.
                    if (item.contains(PermInitServiceHelper.getContainsSubText())) {
                        containsSub.put(org.getString("id"), "1");
                    }
                }
            }
            // Written even with no marked orgs, as "{}".
            entry.set(dimPrefix + "orgcontainssubstr", JSON.toJSONString(containsSub));
        }

        /** The values in the dimension columns ("number" or "number#structure project"): ALL, or codes of the dimension's data or of dynamic conditions. */
        void dimValues(Map<String, String> row, DynamicObject role, DynamicObject func, String roleNumber, String funcName,
                       DynamicObject entry, List<String> errors) {
            // Dimensions the role controls for this function type; empty when role or function
            // type is missing.
            Set<Long> roleDims = role == null || func == null ? new HashSet<>() : Arrays.stream(new HRBaseServiceHelper("hrcs_roledimension")
                    .queryOriginalArray("dimension", new QFilter[]{new QFilter("role", "=", role.getPkValue()), new QFilter("bucafunc", "=", func.getPkValue())}))
                    .map(it -> it.getLong("dimension")).collect(Collectors.toSet());
            // Only columns whose key, before "#", is a dimension number are read; others such as
            // usernum are skipped. A column "D1#S1" means dimension D1 under structure project S1.
            for (Map.Entry<String, String> cell : row.entrySet()) {
                String[] key = cell.getKey().split("#");
                DynamicObject dim = dims.get(key[0]);
                if (dim == null) {
                    continue;
                }
                // A column of a dimension the role doesn't control is an error, and its values are
                // not read.
                if (!roleDims.contains(dim.getLong("id"))) {
                    errors.add(text("角色“%s”的职能类型“%s”不控制维度“%s”。", "10", roleNumber, funcName, dim.getString("name")));
                    continue;
                }
                // A project named in the column but not found adds an error; the values are still
                // read with a null project.
                DynamicObject project = key.length > 1 ? find("haos_structproject", "number", key[1], errors, "结构方案“%s”不存在。", "11") : null;
                // Exactly "ALL" adds one entry covering all values, and nothing else is read from
                // the cell.
                if ("ALL".equals(cell.getValue())) {
                    dimValue(entry, dim, project, null, null, false);
                    continue;
                }
                for (String item : items(cell.getValue())) {
                    // Each item is first looked up by number in the dimension's own entity, and
                    // only when absent as a dynamic condition number.
                    DynamicObject value = new HRBaseServiceHelper(dim.getString("entitytype.id")).loadDynamicObject(new QFilter("number", "=", code(item)));
                    DynamicObject cond = value != null ? null : new HRBaseServiceHelper("hrcs_dynacond").loadDynamicObject(new QFilter("number", "=", code(item)));
                    if (value == null && cond == null) {
                        errors.add(text("维度“%s”的值“%s”不存在。", "12", dim.getString("name"), code(item)));
                    } else {
                        // For a condition the condition is passed as both value and cond, so
                        // dimval holds its id and valtype is "2".
                        dimValue(entry, dim, project, value != null ? value : cond, cond, item.contains(PermInitServiceHelper.getContainsSubText()));
                    }
                }
            }
        }

        /** A value of a dimension; without a value it covers all, with a dynamic condition it is of type "2". */
        private void dimValue(DynamicObject entry, DynamicObject dim, DynamicObject project, DynamicObject value, DynamicObject cond, boolean containsSub) {
            DynamicObject dimValue = entry.getDynamicObjectCollection(valueEntry).addNew();
            dimValue.set(dimPrefix + "dimension", dim);
            dimValue.set(dimPrefix + "structproject", project);
            // isall is true only for the ALL case; dimval keeps the id as a string.
            dimValue.set(dimPrefix + "isall", value == null);
            dimValue.set(dimPrefix + "dimval", value == null ? null : value.getString("id"));
            dimValue.set(dimPrefix + "valtype", cond == null ? "1" : "2");
            dimValue.set(dimPrefix + "dynacond", cond);
            dimValue.set(dimPrefix + "containssub", containsSub);
        }

        /** A row of the data rule sheet: data rules of permission items on an entity. */
        private void dataRule(Map<String, String> row) {
            // Every data rule row gets an entry in the record, successful or not.
            DynamicObject entry = record.getDynamicObjectCollection("userdataruleentry").addNew();
            List<String> errors = new ArrayList<>();
            DynamicObject[] target = target(row, entry, "dr_", errors);
            List<DynamicObject> items = new ArrayList<>();
            // Permission items are separated only by ASCII ";" and found by name; a blank cell
            // gives no items and no error of its own.
            for (String name : StringUtils.split(StringUtils.defaultString(row.get("perm")), ";")) {
                DynamicObject item = find("perm_permitem", "name", name.trim(), errors, "权限项“%s”不存在。", "13");
                if (item != null) {
                    items.add(item);
                    entry.getDynamicObjectCollection("dr_permitemmulti").addNew().set("fbasedataid", item);
                }
            }
            // One rule, found by number, applies to every item of the row.
            DynamicObject rule = find("hrcs_datarule", "number", row.get("rulenum"), errors, "数据规则方案“%s”不存在。", "14");
            entry.set("dr_datarule", rule);
            if (finish(entry, "dr_errormsg", "importUserDr", errors)) {
                // Data rule rows and base data rows share one hrcs_userdatarule object per
                // relation, app and entity through the dataRules map.
                DynamicObject dataRule = rulesOf(target, "hrcs_userdatarule", "userrolerelate", dataRules);
                for (DynamicObject item : items) {
                    // the imported rule of a permission item replaces the stored one
                    dataRule.getDynamicObjectCollection("dataruleentry").removeIf(it -> item.getString("id").equals(it.getString("permitem.id")));
                    DynamicObject ruleEntry = dataRule.getDynamicObjectCollection("dataruleentry").addNew();
                    ruleEntry.set("permitem", item);
                    ruleEntry.set("datarule", rule);
                }
            }
        }

        /** A row of the base data sheet: the data rule of a base data field of an entity. */
        private void baseDataRule(Map<String, String> row) {
            DynamicObject entry = record.getDynamicObjectCollection("userbdentry").addNew();
            List<String> errors = new ArrayList<>();
            DynamicObject[] target = target(row, entry, "bd_", errors);
            entry.set("bd_propkey", row.get("basedataprop"));
            // The property is looked up by its key on the entity's type; only a base data property
            // passes.
            IDataEntityProperty prop = target[5] == null ? null
                    : EntityMetadataCache.getDataEntityType(target[5].getString("id")).getProperties().get(row.get("basedataprop"));
            // With no entity its error already fails the row, so the property isn't checked.
            if (target[5] != null && !(prop instanceof BasedataProp)) {
                errors.add(text("基础资料属性“%s”不存在。", "15", row.get("basedataprop")));
            }
            DynamicObject rule = find("hrcs_datarule", "number", row.get("rulenum"), errors, "数据规则方案“%s”不存在。", "14");
            entry.set("bd_datarule", rule);
            if (finish(entry, "bd_errormsg", "importUserBD", errors)) {
                DynamicObjectCollection ruleEntries = rulesOf(target, "hrcs_userdatarule", "userrolerelate", dataRules)
                        .getDynamicObjectCollection("bddataruleentry");
                // A rule already there for the same property, stored or from an earlier row, is
                // replaced.
                ruleEntries.removeIf(it -> row.get("basedataprop").equals(it.getString("propkey")));
                DynamicObject ruleEntry = ruleEntries.addNew();
                ruleEntry.set("propkey", row.get("basedataprop"));
                // A row that gets here had an entity and passed the base data check, so the cast
                // holds.
                ruleEntry.set("propentnum", ((BasedataProp) prop).getBaseEntityId());
                ruleEntry.set("bddatarule", rule);
            }
        }

        /** A row of the field sheet: whether a field of an entity may be seen and edited. */
        private void fieldPerm(Map<String, String> row) {
            DynamicObject entry = record.getDynamicObjectCollection("userfieldentry").addNew();
            List<String> errors = new ArrayList<>();
            DynamicObject[] target = target(row, entry, "field_", errors);
            String field = row.get("fieldprop");
            entry.set("field_propkey", field);
            // access may hold nulls; they are set on the entry, but the row then fails.
            Boolean[] access = fieldAccess(target[5], field, row.get("view"), row.get("edit"), errors);
            entry.set("field_canread", access[0]);
            entry.set("field_canwrite", access[1]);
            if (finish(entry, "field_errormsg", "importUserFp", errors)) {
                DynamicObjectCollection fieldEntries = rulesOf(target, "hrcs_userfield", "userrolerealt", fieldPerms)
                        .getDynamicObjectCollection("entryentity");
                // Any entry for the same field, stored or from an earlier row, is replaced.
                fieldEntries.removeIf(it -> field.equals(it.getString("fieldname")));
                DynamicObject fieldEntry = fieldEntries.addNew();
                fieldEntry.set("fieldname", field);
                // Stored as bans, the inverse of the imported access: view allowed gives isbanread
                // false.
                fieldEntry.set("isbanread", !access[0]);
                fieldEntry.set("isbanwrite", !access[1]);
            }
        }

        /** Whether the field of the entity may be viewed and edited ("允许"/"不允许"); errors when it is not the entity's or the texts don't fit. */
        static Boolean[] fieldAccess(DynamicObject entity, String field, String viewText, String editText, List<String> errors) {
            // Field keys come from the entity and from the fields of its entries, as the field
            // choice page lists them.
            if (entity != null && new ChoiceFieldPageCustomQueryService().parseProperty(EntityMetadataCache.getDataEntityType(
                    entity.getString("id"))).stream().noneMatch(it -> it.get("field_id").equals(field))) {
                errors.add(text("字段属性“%s”不存在。", "16", field));
            }
            Boolean view = allowed(viewText);
            Boolean edit = allowed(editText);
            if (view == null || edit == null) {
                errors.add(text("查看和编辑只能为“允许”或“不允许”。", "17"));
            } else if (!view && edit) {
                errors.add(text("不允许查看时，请设置为不允许编辑。", "18"));
            }
            // Nulls are returned as they are, alongside their error.
            return new Boolean[]{view, edit};
        }

        private static Boolean allowed(String text) {
            // Must match the localized texts exactly; anything else, blank included, gives null.
            return ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin").equals(text) ? Boolean.TRUE
                    : ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin").equals(text) ? Boolean.FALSE : null;
        }

        /** User, org, role and the user's permission file in the org; each one not found adds its error. */
        private DynamicObject[] member(Map<String, String> row, DynamicObject entry, String prefix, List<String> errors) {
            // Each lookup adds its own error, so a row can collect several at once.
            DynamicObject user = find("bos_user", "number", row.get("usernum"), errors, "工号“%s”的用户不存在。", "21");
            DynamicObject org = find("bos_org", "number", row.get("orgnum"), errors, "HR管理组织“%s”不存在。", "22");
            DynamicObject role = find("perm_role", "number", row.get("rolenum"), errors, "角色“%s”不存在。", "23");
            DynamicObject permFile = null;
            // The permission file is sought only when user and org were both found; it is the
            // user's file in that HR org.
            if (user != null && org != null) {
                permFile = new HRBaseServiceHelper("hrcs_userpermfile").loadDynamicObject(new QFilter[]{
                        new QFilter("user", "=", user.getPkValue()), new QFilter("org", "=", org.getPkValue())});
                if (permFile == null) {
                    errors.add(text("用户“%s”在HR管理组织“%s”下没有权限档案。", "24", row.get("usernum"), row.get("orgnum")));
                }
            }
            // Set with the sheet's prefix, nulls included, so the entry shows what was found.
            entry.set(prefix + "user", user);
            entry.set(prefix + "fileorg", org);
            entry.set(prefix + "role", role);
            return new DynamicObject[]{user, org, role, permFile};
        }

        /** The member, its relation (made here or stored), app and entity of a row of the three rule sheets. */
        private DynamicObject[] target(Map<String, String> row, DynamicObject entry, String prefix, List<String> errors) {
            DynamicObject[] member = member(row, entry, prefix, errors);
            String key = relationKey(member);
            // A relation made earlier in this run wins; otherwise the stored one is loaded.
            DynamicObject relation = key == null ? null : relations.containsKey(key) ? relations.get(key) : storedRelation(member);
            // A null key means the role or file is missing and already has its error, so none is
            // added twice.
            if (key != null && relation == null) {
                errors.add(text("用户“%s”没有角色“%s”。", "25", row.get("usernum"), row.get("rolenum")));
            }
            DynamicObject app = find("bos_app", "number", row.get("appnum"), errors, "应用“%s”不存在。", "26");
            // The entitynum cell is matched against the entity's id.
            DynamicObject entity = find("bos_entityobject", "id", row.get("entitynum"), errors, "业务对象“%s”不存在。", "27");
            entry.set(prefix + "app", app);
            entry.set(prefix + "entitytype", entity);
            // Order: user, relation, app, permission file, role, entity; rulesOf and the sheet
            // methods read it by these indexes.
            return new DynamicObject[]{member[0], relation, app, member[3], member[2], entity};
        }

        /** The data rules (or field permissions) of the target's relation, app and entity: made here, stored, or new. */
        private DynamicObject rulesOf(DynamicObject[] target, String entity, String relationField, Map<String, DynamicObject> made) {
            // Called only for rows without errors, so file, role, app, entity and relation are all
            // there; the key reads like "file#role#app#entity".
            String key = target[3].getPkValue() + "#" + target[4].getPkValue() + "#" + target[2].getPkValue() + "#" + target[5].getPkValue();
            return made.computeIfAbsent(key, k -> {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
                // A relation whose primary key value is null gets no lookup of stored rules and
                // starts a new object.
                Object relationId = target[1].getPkValue();
                DynamicObject rules = relationId == null ? null : helper.loadDynamicObject(new QFilter[]{new QFilter(relationField, "=", relationId),
                        new QFilter("app", "=", target[2].getPkValue()), new QFilter("entitytype", "=", target[5].getPkValue())});
                // Without a stored object a new one is made; a stored one is reused, its entries
                // edited in place, and saved again in run.
                if (rules == null) {
                    rules = helper.generateEmptyDynamicObject();
                    rules.set(relationField, target[1]);
                    rules.set("app", target[2]);
                    rules.set("entitytype", target[5]);
                }
                return rules;
            });
        }

        private static String relationKey(DynamicObject[] member) {
            // File 10 and role 20 give "10#20".
            return member[2] == null || member[3] == null ? null : member[3].getPkValue() + "#" + member[2].getPkValue();
        }

        private DynamicObject storedRelation(DynamicObject[] member) {
            // Matched on file and role only, whatever the relation's dates.
            return relationHelper.loadDynamicObject(new QFilter[]{new QFilter("permfile", "=", member[3].getPkValue()),
                    new QFilter("role", "=", member[2].getPkValue())});
        }

        /** The row whose field has the value, or null with the error. */
        static DynamicObject find(String entity, String field, String value, List<String> errors, String message, String key) {
            // An empty value isn't looked up and counts as not found; a null value shows as "" in
            // the message.
            DynamicObject found = HRStringUtils.isEmpty(value) ? null
                    : new HRBaseServiceHelper(entity).loadDynamicObject(new QFilter(field, "=", value));
            if (found == null) {
                errors.add(text(message, key, StringUtils.defaultString(value)));
            }
            return found;
        }

        /** Writes the errors to the record's row and counts it; true when it succeeded. */
        boolean finish(DynamicObject entry, String errorField, String sheetKey, List<String> errors) {
            // Messages are joined with no separator; each one ends with its own full stop.
            entry.set(errorField, errors.isEmpty() ? null : String.join("", errors));
            // Success is counted under the sheet key, failure under the key plus "F".
            String countKey = errors.isEmpty() ? sheetKey : sheetKey + "F";
            counts.put(countKey, counts.getIntValue(countKey) + 1);
            return errors.isEmpty();
        }

        /** The items of a cell, one a line or ";" between. */
        static List<String> items(String text) {
            // Splits on full-width "；", ASCII ";" and newlines, dropping blank parts: "A;B\n\nC"
            // gives A, B, C; items keep their spaces, which code trims.
            return Arrays.stream(StringUtils.defaultString(text).split("[；;\\n]"))
                    .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }

        /** The code of an item "code【name】<包含下级>", the name and the mark optional. */
        static String code(String item) {
            // Cuts at "【", then at the include-subordinates mark, then trims: "001【X】" gives
            // "001".
            return StringUtils.substringBefore(StringUtils.substringBefore(item, "【"), PermInitServiceHelper.getContainsSubText()).trim();
        }

        private static Date parseDate(String text) {
            // Three formats, tried in order; STRICT with uuuu rejects days that don't exist, such
            // as the 30th of February.
            for (String pattern : new String[]{"uuuu-MM-dd", "uuuu年MM月dd日", "uuuu/MM/dd"}) {
                try {
                    // The date becomes midnight in the server's time zone.
                    return Date.from(LocalDate.parse(StringUtils.defaultString(text), DateTimeFormatter.ofPattern(pattern)
                            .withResolverStyle(ResolverStyle.STRICT)).atStartOfDay(ZoneId.systemDefault()).toInstant());
                } catch (DateTimeParseException e) {
                    // not in this format
                }
            }
            // Null for blank text or text in none of the formats.
            return null;
        }
    }
}
