/*
 * Validates a dynamic query model and returns failure messages, with an empty list meaning every
 * check passed. pageInfoChecker runs the alias, bracket, field, plugin, number and relation checks
 * and joins their messages. The relation check reads join conditions stored as JSON in the page
 * cache under QueryDynSourcePlugInCache, keyed by parent and child alias. Each condition's fields
 * are resolved to entity properties through the alias lookup in getEntityNumberByAlias. A child
 * field that resolves to no property is treated as literal values and checked against the
 * ValidateType rule for the parent's type.
 */
package kd.hr.hrcs.formplugin.web.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryDynSourceValid;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 *
 * 动态数据模型编辑插件的扩展校验
 *
 */
public class HRQueryDynSourceValid extends QueryDynSourceValid {

    /**
     * 最终校验实体列表校验结果
     *
     * @param dataModel 单据模型
     * @param pageCache 页面级缓存
     * @return 校验失败信息
     */
    public static List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache) {
        List<String> result = new ArrayList<String>();

        // 实体别名公用规则检验
        List<String> aliasRes = entityAliasChecker(dataModel);

        // 所有括号的校验结果
        List<String> bracketsRes = checkAllEntityBrackets(dataModel);

        // 实体字段
        List<String> fieldsRes = checkEntityFields(dataModel);

        // 实体插件
        List<String> pluginRes = pluginChecker(dataModel);

        // 模型编号校验
        String number = (String) dataModel.getValue("number");
        List<String> numberRes = numberChecker(number, dataModel);

        // 校验域模型关联条件
        List<String> relationRes = relationChecker(dataModel, pageCache);

        // Every check runs even if an earlier one fails, and messages are appended in a fixed
        // order (alias, brackets, fields, plugins, number, relation), so the user sees all
        // problems at once.
        result.addAll(aliasRes);
        result.addAll(bracketsRes);
        result.addAll(fieldsRes);
        result.addAll(pluginRes);
        result.addAll(numberRes);
        result.addAll(relationRes);

        return result;
    }

    /**
     * 校验域模型关联条件
     */
    public static List<String> relationChecker(IDataModel dataModel, IPageCache pageCache) {
        List<String> res = new ArrayList<>();
        // Each row names a parent and child alias pair, and every pair needs at least one join
        // condition in the cache; otherwise a message naming the pair, such as A:B, is added.
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryrelationenrtry");
        for (DynamicObject dyc : dynColl) {

            String parentAlias = dyc.getString("parententityalias");
            String childAlias = dyc.getString("childentityalias");
            String pageCacheData = pageCache.get("QueryDynSourcePlugInCache");
            if (pageCacheData != null) {
                // The cache maps "parentAlias:childAlias" to a list of condition maps with
                // parentField, childField and conditionField keys.
                HashMap<String, List> queryDataMap = (HashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
                List<LinkedHashMap<String, String>> conditionList = queryDataMap.get(parentAlias + ":" + childAlias);
                if (conditionList != null && conditionList.size() > 0) {
                    int size = conditionList.size();
                    for (int i = 0; i < size; i++) {
                        LinkedHashMap<String, String> joinCondMap = conditionList.get(i);
                        String parentField = joinCondMap.get("parentField");
                        String childField = joinCondMap.get("childField");
                        // A path with more than three dotted segments is reported, for example
                        // a.b.c.d splits into 4. The row is still type-checked below, so one row
                        // can yield two messages.
                        String[] parentPropNames = StringUtils.split(parentField, true, new char[] {'.'});
                        String[] childPropNames = StringUtils.split(childField, true, new char[] {'.'});
                        if (parentPropNames.length > 3 || childPropNames.length > 3) {
                            res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性层级超过3层，不允许关联。",
                                    "HRQueryDynSourceValid_16", "hrmp-hrcs-formplugin", new Object[] {}), i + 1));
                        }
                        // Message row numbers are 1-based (i + 1). A failing first row gets the ID
                        // or base data message, because it must link key-like fields; a failing
                        // later row gets the type mismatch message.
                        if (!checkFieldProp(parentField, parentAlias, childField, childAlias, dataModel, i, res,
                                joinCondMap.get("conditionField"))) {
                            if (i == 0) {
                                res.add(ResManager.loadKDString("实体关联条件第1行：关联属性仅支持ID或基础资料类型字段。",
                                        "HRQueryDynSourceValid_13", "hrmp-hrcs-formplugin", new Object[] {}));
                            } else {
                                res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性类型与值不匹配。",
                                        "HRQueryDynSourceValid_14", "hrmp-hrcs-formplugin", new Object[] {}), i + 1));
                            }

                        }

                    }
                } else {
                    res.add(String.format(
                        ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件，请设置。", "HRQueryDynSourceValid_12",
                            "hrmp-hrcs-formplugin", new Object[] {}), parentAlias, ":", childAlias));
                }
            } else {
                res.add(String.format(
                    ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件，请设置。", "HRQueryDynSourceValid_12",
                        "hrmp-hrcs-formplugin", new Object[] {}), parentAlias, ":", childAlias));
            }
        }
        return res;
    }

    /**
     * Accepts the property kinds allowed on the first join row: base data, long, bigint, text and
     * varchar. A null property is not an instance of any of them, so it yields false.
     */
    private static <T> boolean enableFieldProp(T t) {
        if (t instanceof BasedataProp || t instanceof LongProp || t instanceof BigIntProp
            || t instanceof TextProp || t instanceof VarcharProp) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether join row line is acceptable. It may add its own message for a like condition
     * on a non-string field, while the caller adds the generic message when this returns false.
     */
    private static boolean checkFieldProp(String parentField, String parentAlias, String childField, String childAlias,
        IDataModel dataModel, int line, List<String> message, String conditionField) {
        getEntityNumberByAlias(childAlias, dataModel);
        // If the parent field path starts with the child alias, the parent side is resolved
        // against the child entity instead.
        Optional<String> first = Arrays.stream(parentField.split("\\.")).findFirst();
        if (first.isPresent() && first.get().equals(childAlias)) {
            parentAlias = childAlias;
        }
        IDataEntityProperty parentProp = getFieldProp(parentField, parentAlias, dataModel);
        IDataEntityProperty childProp = getFieldProp(childField, childAlias, dataModel);
        // Row 0 needs both sides to resolve to key-like properties. A later row passes when both
        // sides resolve to the same Java property type.
        if (line == 0 && enableFieldProp(parentProp) && enableFieldProp(childProp)) {
            return true;
        } else if (line > 0) {
            if (Objects.nonNull(parentProp) && Objects.nonNull(childProp)
                && parentProp.getPropertyType().equals(childProp.getPropertyType())) {
                return true;
            }
            // When only the parent resolves, the child side is taken as literal values, such as
            // 100 or 'abc', to be checked against the parent type.
            if (Objects.nonNull(parentProp) && Objects.isNull(childProp)) {
                // A like or not like on a non-string parent adds a message but does not by itself
                // fail the row; the result still comes from validateProperty.
                if (conditionField.equals("like") || conditionField.equals("not like")) {
                    if (!parentProp.getPropertyType().equals(String.class)
                        && !parentProp.getPropertyType().getSimpleName().endsWith("String")) {
                        message.add(String.format(ResManager.loadKDString("实体关联条件第%s行：非字符串类型无法使用包含条件。",
                            "HRQueryDynSourceValid_15", "hrmp-hrcs-formplugin", new Object[] {}), line + 1));
                    }
                }
                return validateProperty(parentProp, childField);
            }
        }
        // Reached when row 0 has a side that is not key-like, or a later row's parent resolves to
        // no property, or both sides resolve to different types.
        return false;
    }

    private static boolean validateProperty(IDataEntityProperty parentProp, String childField) {
        // A comma list such as "1,2,3" is split into separate values, and each must pass. An empty
        // field gives no values and passes.
        String[] childFieldValues = StringUtils.split(childField, true, new char[] {','});
        for (int i = 0; i < childFieldValues.length; i++) {
            // Every ValidateType is tried for each value. Only the one whose class equals the
            // parent type applies its rule, and each other pass runs the base data check below
            // when the parent is base data.
            for (ValidateType validateType : ValidateType.values()) {
                if (validateType.getValidateName().equals(parentProp.getPropertyType())) {
                    if (!ValidateType.validate(validateType, childFieldValues[i])) {
                        return false;
                    }
                } else if (parentProp.getPropertyType().equals(DynamicObject.class)
                    && parentProp instanceof BasedataProp) {
                    BasedataProp parentBasedataProp = (BasedataProp)parentProp;
                    // For base data with a long id, each value must be a signed integer such as
                    // -12 or 42. For other id types, a value is rejected only when it matches
                    // STRING_TYPE as a whole, such as select or ;.
                    if (parentBasedataProp.getRefIdProp().getPropertyType().getSimpleName()
                        .equalsIgnoreCase("long")) {
                        if (!Pattern.matches(ValidateType.LONG_TYPE.getValidateRules(), childFieldValues[i])) {
                            return false;
                        }
                    }
                    else if (Pattern.matches(ValidateType.STRING_TYPE.getValidateRules(), childFieldValues[i])) {
                        return false;
                    }

                }
            }
        }
        // This is reached when every value passes, or when the parent type is neither listed in
        // ValidateType nor base data, so any value is accepted.
        return true;
    }

    /**
     * Maps a Java property type to the regex a literal join value must satisfy. Pattern.matches is
     * used throughout, so the whole value has to match, not just part of it.
     */
    private enum ValidateType {
        DATE_TYPE("\\d\\d\\d\\d-\\d\\d-\\d\\d*", Date.class),
        /**
         * Digits with an optional two-place fraction: 12 and 12.50 pass, while 12.5 and -3 fail.
         */
        BIG_DECIMAL_TYPE("^[0-9]+(\\.[0-9]{2})?$", BigDecimal.class),
        /**
         * INTEGER and LONG share one rule for an optionally signed integer, so -7 passes and 7.0
         * fails.
         */
        INTEGER_TYPE("^-?\\d+$", Integer.class),
        LONG_TYPE("^-?\\d+$", Long.class),
        I_LOCALE_STRING_TYPE("", ILocaleString.class),
        /**
         * Used as a deny rule: a value is rejected when the whole of it matches one of these
         * keywords or the symbols *, ; or +.
         */
        STRING_TYPE(
            "\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|chr|mid|master|truncate|char|declare|or)\\b|(\\*|;|\\+)",
            String.class);

        private Class<?> validateName;
        private String validateRules;

        ValidateType(String validateRules, Class<?> validateName) {
            this.validateName = validateName;
            this.validateRules = validateRules;
        }

        public Class<?> getValidateName() {
            return validateName;
        }

        private void setValidateName(Class<?> validateName) {
            this.validateName = validateName;
        }

        public String getValidateRules() {
            return validateRules;
        }

        private void setValidateRules(String validateRules) {
            this.validateRules = validateRules;
        }

        /**
         * Text types (String and ILocaleString) accept only values wrapped in single quotes, so
         * 'abc' passes and abc fails, and a quoted value is then checked against STRING_TYPE.
         * Every other type must wholly match its own rule.
         */
        public static boolean validate(ValidateType validateType, String childField) {
            if (validateType.validateName.equals(String.class)
                || validateType.validateName.equals(ILocaleString.class)) {
                if (childField.endsWith("'") && childField.startsWith("'")) {
                    return !Pattern.matches(ValidateType.STRING_TYPE.getValidateRules(), childField);
                }
                return false;
            }
            return Pattern.matches(validateType.validateRules, childField);

        }
    }

    private static IDataEntityProperty getFieldProp(String field, String fieldAlias, IDataModel dataModel) {
        // Only the last dotted segment names the property. For example, a.b.name looks up name in
        // the entity resolved from fieldAlias, not along the path.
        String[] propNames = StringUtils.split(field, true, new char[] {'.'});
        String fieldValue = null;
        // When the split yields no segments, the raw field string is used as the name.
        if (propNames.length == 0) {
            fieldValue = field;
        } else {
            fieldValue = propNames[propNames.length - 1];
        }
        String entityNumber = getEntityNumberByAlias(fieldAlias, dataModel);
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection propertys = dataEntityType.getProperties();
        for (IDataEntityProperty dtProp : propertys) {
            // Entry properties are searched one level deep. Inside the loop, each property of the
            // entry's item type is compared first, then the entry's own name, so a nested field is
            // found by its name alone and the first match wins.
            if (dtProp instanceof EntryProp) {
                EntryProp entryProp = (EntryProp)dtProp;
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryPropertys = entryEntitytype.getProperties();
                for (IDataEntityProperty entryDtProp : entryPropertys) {
                    if (entryDtProp.getName().equals(fieldValue)) {
                        return entryDtProp;
                    }
                    if (dtProp.getName().equals(fieldValue)) {
                        return dtProp;
                    }
                }
            } else {
                if (dtProp.getName().equals(fieldValue)) {
                    return dtProp;
                }
            }
        }
        // No match returns null, which checkFieldProp reads as a literal child value or as a
        // failed row.
        return null;
    }

    private static String getEntityNumberByAlias(String entityAlias, IDataModel dataModel) {
        String entityNumber = null;
        // 根据别名获取实体数据对象
        if (!StringUtils.isEmpty(entityAlias)) {
            // The query entity entry is searched first; if aliases repeat, the first matching row
            // wins.
            DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryentityentry");
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }
        // Falls back to the main entity only when the entry gave no match and the alias equals
        // mainentityalias. Null is returned when neither source matches.
        if (entityNumber == null && entityAlias != null) {
            String mainEntityAlias = (String)dataModel.getValue("mainentityalias");
            // 仅当主实体别名非空且输入的实体别名为主实体别名时，可以获取主实体对象
            if (mainEntityAlias != null && entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity = (DynamicObject)dataModel.getValue("mainentityname");
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString("number");
                }
            }
        }
        return entityNumber;
    }

}
