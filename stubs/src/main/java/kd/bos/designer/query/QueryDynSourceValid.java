package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's query designer checks on a query data source (form cts_querydynsource):
 * the main entity (mainentityname, mainentityalias), the joined entities (queryentityentry: entitynumber,
 * entityalias, filter), the chosen fields (queryfieldentry: entityalias, fieldname), the plug-ins
 * (pluginentry: pluginname) and the number. Each check gives its messages, empty when all is right.
 */
public class QueryDynSourceValid {
    private static final String WORD = "[A-Za-z][A-Za-z0-9_]*";

    /** Each alias is given, a word, and used once. */
    public static List<String> entityAliasChecker(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        aliases.add((String) dataModel.getValue("mainentityalias"));
        dataModel.getEntryEntity("queryentityentry").forEach(row -> aliases.add(row.getString("entityalias")));
        Set<String> seen = new HashSet<>();
        for (String alias : aliases) {
            if (alias == null || alias.isEmpty()) {
                res.add("实体别名不能为空。");
            } else if (!alias.matches(WORD)) {
                res.add(String.format("实体别名%s只能由字母、数字和下划线组成，且以字母开头。", alias));
            } else if (!seen.add(alias)) {
                res.add(String.format("实体别名%s重复。", alias));
            }
        }
        return res;
    }

    /** The brackets of each joined entity's filter open and close in pairs. */
    public static List<String> checkAllEntityBrackets(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        for (DynamicObject row : dataModel.getEntryEntity("queryentityentry")) {
            String filter = row.getString("filter");
            int depth = 0;
            for (int i = 0; filter != null && i < filter.length() && depth >= 0; i++) {
                depth += filter.charAt(i) == '(' ? 1 : filter.charAt(i) == ')' ? -1 : 0;
            }
            if (depth != 0) {
                res.add(String.format("实体%s的过滤条件括号不匹配。", row.getString("entityalias")));
            }
        }
        return res;
    }

    /** At least one field is chosen, and each is a field of the entity its alias names. */
    public static List<String> checkEntityFields(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        if (dataModel.getEntryEntity("queryfieldentry").isEmpty()) {
            res.add("请选择实体字段。");
        }
        for (DynamicObject row : dataModel.getEntryEntity("queryfieldentry")) {
            String alias = row.getString("entityalias");
            String field = row.getString("fieldname");
            MainEntityType type = EntityMetadataCache.find(entityNumber(alias, dataModel));
            if (type == null || field == null || !type.getProperties().containsKey(field.split("\\.")[0])) {
                res.add(String.format("实体字段%s.%s不存在。", alias, field));
            }
        }
        return res;
    }

    /** Each plug-in is a class on the class path. */
    public static List<String> pluginChecker(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        for (DynamicObject row : dataModel.getEntryEntity("pluginentry")) {
            try {
                Class.forName(row.getString("pluginname"));
            } catch (ClassNotFoundException | NullPointerException e) {
                res.add(String.format("插件%s不存在。", row.getString("pluginname")));
            }
        }
        return res;
    }

    /** The number is given, a word, and no other stored query data source has it. */
    public static List<String> numberChecker(String number, IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        if (number == null || number.isEmpty()) {
            res.add("编码不能为空。");
        } else if (!number.matches(WORD)) {
            res.add("编码只能由字母、数字和下划线组成，且以字母开头。");
        } else if (!Store.load("cts_querydynsourcelist", new QFilter[] {new QFilter("number", "=", number),
            new QFilter("id", "!=", dataModel.getValue("id"))}, null).isEmpty()) {
            res.add(String.format("编码%s已存在。", number));
        }
        return res;
    }

    private static String entityNumber(String alias, IDataModel dataModel) {
        if (alias != null && alias.equals(dataModel.getValue("mainentityalias"))) {
            DynamicObject main = (DynamicObject) dataModel.getValue("mainentityname");
            return main == null ? null : main.getString("number");
        }
        for (DynamicObject row : dataModel.getEntryEntity("queryentityentry")) {
            if (alias != null && alias.equals(row.getString("entityalias"))) {
                return row.getString("entitynumber");
            }
        }
        return null;
    }
}
