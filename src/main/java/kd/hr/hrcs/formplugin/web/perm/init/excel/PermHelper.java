/*
 * Builds MemberRoleSheet rows that describe which roles each user holds and what those roles
 * grant. The entry points getRoleMemberByRoleIds and getRoleMemberByPermFileIds load user-role
 * relation records. doGetRoleMember then attaches data rules, base-data rules and field
 * permissions to each relation. It finishes by calling getRole, which fills in each role's
 * functions, dimension groups, dimension values, structure projects and business-unit orgs.
 * Progress goes to the caller's Consumer as Triple(message, 100, current), rising through 5, 20,
 * 30 and 40, then step by step up to 90 while sheets are processed. queryStructProConfig,
 * getEmptyStructProject and splitByChunkSize handle orgteam dimensions that have no
 * structure-project entries.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class PermHelper {

    private static final Log LOGGER = LogFactory.getLog(PermHelper.class);

    /**
     * Convenience overload that passes generateForEmptyDimGroup as true. With that value,
     * role-only sheets (no member relation) get an empty dimension group instead of a query
     * against hrcs_roledimgrp.
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                List<MemberRoleSheet> memberRoleSheetList,
                                                boolean queryDimValue) {
        return getRole(feedbackProgress, memberRoleSheetList, queryDimValue, true);
    }

    /**
     * Mutates the given sheets in place (setFuns, then setDims and setBuOrgs on each function) and
     * returns those whose funs are non-null. queryDimValue controls whether dimension values and
     * structure projects are resolved. generateForEmptyDimGroup picks the group source for sheets
     * without a relation, and also whether business-unit orgs come from hrcs_userrole or
     * hrcs_rolebu.
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                List<MemberRoleSheet> memberRoleSheetList,
                                                boolean queryDimValue,
                                                boolean generateForEmptyDimGroup) {
        // Collected as a set, so several sheets for the same role share a single IN query.
        Set<String> roleIds = memberRoleSheetList.stream()
                .map(MemberRoleSheet::getRoleId).collect(Collectors.toSet());

        HRBaseServiceHelper roleFunHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");

        // Maps each role id to the set of function ids assigned to it in hrcs_rolebucafunc. Roles
        // without rows are absent and later get an empty function set.
        Map<String, Set<Long>> hrFunMap = Arrays.stream(roleFunHelper.query("role,hrbucafunc",
                        new QFilter[]{new QFilter("role", "in", roleIds)}))
                .map(it -> Pair.of(it.getString("role"), it.getLong("hrbucafunc")))
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toSet())));

        // Union of all function ids across roles, so that every function name is resolved in one
        // query.
        Set<Long> allFunIds = hrFunMap.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        HRBaseServiceHelper hrFunHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        Map<Long, String> allFunMap = Arrays.stream(hrFunHelper.query("id,name",
                        new QFilter[]{new QFilter("id", "in", allFunIds)}))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("name")));

        LOGGER.info("Got role data with hrFunMap: {}, allFunMap: {}.", hrFunMap, allFunMap);
        // First progress step inside getRole: 30 of 100 once function data is loaded.
        feedbackProgress.accept(
                Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]),
                        100L, 30L));

        // Builds one FunctionType per (role, function), with empty dimension and org containers.
        // The keys already come from groupingBy and are unique, so the merge function never runs.
        Map<String, Set<MemberRoleSheet.FunctionType>> roleFunMap = hrFunMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        it -> it.getValue().stream()
                                .map(funId -> new MemberRoleSheet.FunctionType(funId,
                                        allFunMap.get(funId),
                                        new HashSet<>(),
                                        new ArrayList<>()))
                                .collect(Collectors.toSet()),
                        (oldValue, newValue) -> oldValue));

        HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // Only read when both queryDimValue and generateForEmptyDimGroup are true, in the
        // business-unit branch near the end.
        HRBaseServiceHelper userRoleBuHelper = new HRBaseServiceHelper("hrcs_userrole");

        // Gives each sheet clones of its role's FunctionType objects rather than the shared
        // instances in roleFunMap. The later setDims and setBuOrgs calls therefore stay per sheet.
        // The stream also emits one (roleId, functionId) pair per function for the batched queries
        // below.
        List<Pair<String, Long>> roleDimensionFilterList = memberRoleSheetList.stream()
                .flatMap(role -> {
                    Set<MemberRoleSheet.FunctionType> roleFunSet = roleFunMap.getOrDefault(role.getRoleId(), new HashSet<>());
                    role.setFuns(roleFunSet.stream().map(MemberRoleSheet.FunctionType::clone).collect(Collectors.toSet()));
                    return roleFunSet.stream().map(fun -> Pair.of(role.getRoleId(), fun.getId()));
                }).collect(Collectors.toList());

        // The size can exceed the number of distinct pairs, because sheets sharing a role each
        // contribute the same pairs.
        LOGGER.info("Got role dimension filter str size: {}.", roleDimensionFilterList.size());

        // Both maps are keyed "roleId#functionId", the same key built per function further down.
        Map<String, List<DynamicObject>> roleDimensionMap = new HashMap<>();
        Map<String, List<DynamicObject>> roleBuMap = new HashMap<>();

        // Splits the pairs into chunks of at most 100, so that each OR filter and its parameter
        // array stay bounded. For example, 250 pairs give chunks of 100, 100 and 50.
        List<List<Pair<String, Long>>> roleDimensionFilterItemList = Lists.partition(roleDimensionFilterList, 100);

        roleDimensionFilterItemList.forEach(roleDimensionFilterItem -> {

            // 角色ID以参数形式传入过滤条件
            Object[] roleIdParams = roleDimensionFilterItem.stream().map(Pair::getKey).toArray();

            // Role ids are bound as ? parameters in the same order as roleIdParams, while the
            // numeric function ids are inlined. Example: (r1,10),(r2,11) becomes "(role.id = ? and
            // bucafunc.id = 10) or (role.id = ? and bucafunc.id = 11)" with params [r1, r2].
            String roleDimensionFilterStr = roleDimensionFilterItem.stream()
                    .map(fl -> "(role.id = ? and bucafunc.id = " + fl.getValue() + ")")
                    .reduce((acc, item) -> acc + " or " + item)
                    .orElse("1!=1");

            // "1!=1" is only the fallback for an empty chunk; Lists.partition does not produce
            // empty chunks.
            QFilter roleDimensionFilter = QFilter.of(roleDimensionFilterStr, roleIdParams);

            // Groups role-dimension rows by "roleId#functionId". If duplicate pairs land in
            // different chunks, the later putAll replaces the key with rows for that same pair.
            roleDimensionMap.putAll(Arrays.stream(roleDimensionHelper.query("role.id,bucafunc.id,dimension.id,dimension.name,dimension.number,dimension.enable,dimension.datasource,entry.entitytype",
                            new QFilter[]{roleDimensionFilter}))
                    .collect(Collectors.groupingBy(it -> it.getString("role.id") + "#" + it.getString("bucafunc.id"))));

            // Role business-unit rows are loaded only when the BU step later reads roleBuMap,
            // which it does unless both flags are true.
            if (!queryDimValue || !generateForEmptyDimGroup) {
                // Same OR shape as above, but hrcs_rolebu names its columns role and hrbucafunc.
                String roleBuFilterStr = roleDimensionFilterItem.stream()
                        .map(fl -> "(role = ? and hrbucafunc = " + fl.getValue() + ")")
                        .reduce((acc, item) -> acc + " or " + item)
                        .orElse("1!=1");

                QFilter roleBuFilter = QFilter.of(roleBuFilterStr, roleIdParams);

                roleBuMap.putAll(Arrays.stream(roleBuHelper.query("org.id,org.name,org.number,role,hrbucafunc,containssub",
                                new QFilter[]{roleBuFilter}))
                        .collect(Collectors.groupingBy(it -> it.getString("role") + "#" + it.getString("hrbucafunc"))));
            }

        });

        // Progress reaches 40 once the dimension and business-unit data are loaded.
        feedbackProgress.accept(
                Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]),
                        100L, 40L));

        LOGGER.info("Got role data with roleDimensionMap: {}, roleBuMap: {}.", roleDimensionMap, roleBuMap);

        HRBaseServiceHelper roleDimGroupHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        HRBaseServiceHelper userRoleDimGroupHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");

        // Number of sheets processed below; the remaining 50 progress points are split evenly
        // among them.
        long memberCount = memberRoleSheetList.stream().filter(role -> Objects.nonNull(role.getFuns())).count();
        // Example: 3 sheets give 50/3 = 16.66667 at scale 5. Multiplying by index 1, 2 and 3 and
        // truncating with intValue gives 56, 73 and 90. Zero sheets avoid the division and use 0.
        BigDecimal perItemCount = memberCount > 0 ? (new BigDecimal(50).divide(new BigDecimal(memberCount), 5, RoundingMode.HALF_DOWN)) : (new BigDecimal(0));

        // Starts at 1, so the first processed sheet already moves progress past 40 and the last
        // one reaches 90.
        AtomicInteger index = new AtomicInteger(1);
        LOGGER.info("start.");
        // 结构项配置
        HashMap<String, Map<String, Object>> structProConfigMap = new HashMap<>();
        // Lazy-load flag for structProConfigMap. The configuration is fetched at most once per
        // call, and only when an orgteam dimension has no structure-project entries.
        AtomicBoolean initEmptyStructConfig = new AtomicBoolean(false);
        // 批量初始化
        Map<Long, String> allDynaCondNameMap = PermInitServiceHelper.getAllDynaCondNameMap();
        // Loaded once up front; both maps resolve name and number for dimension values whose
        // valtype is "2".
        Map<Long, String> allDynaCondMapIdNumber = PermInitServiceHelper.getAllDynaCondMapIdNumber();

        LOGGER.info("end.");
        // peek is used for its side effects; collect forces it to run once per kept sheet, in list
        // order.
        return memberRoleSheetList.stream().filter(role -> Objects.nonNull(role.getFuns()))
                .peek(role -> {
                    // Progress for the sheet being processed, using the worked values above.
                    feedbackProgress.accept(
                            Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]),
                                    100L, 40L + perItemCount.multiply(new BigDecimal(index.getAndIncrement())).intValue()));

                    role.getFuns().forEach(fun -> {
                        // Same key format used to group roleDimensionMap and roleBuMap.
                        String key = role.getRoleId() + "#" + fun.getId();

                        // Holds the id of a hrcs_userroledimgrp record found for this function.
                        // Each found record overwrites it, so the last dimension with a record
                        // wins. It is later copied onto dims whose group id is 0.
                        AtomicLong defaultGroupId = new AtomicLong(0L);

                        // Each role-dimension row yields zero or more Dim objects, one per
                        // dimension-group record chosen by the branches below.
                        List<MemberRoleSheet.Dim> dims = roleDimensionMap.getOrDefault(key, new ArrayList<>())
                                .stream()
                                /*
                                 * 有用户角色关系时查询hrcs_userroledimgrp -> 无 -> 新增 empty_obj
                                 * 无用户角色关系时按需新增 empty_obj，否则查询hrcs_roledimgrp -> return
                                 */
                                .map(dimension -> {
                                    // Three sources in order: user groups when a non-zero relation
                                    // id exists, a generated empty group when
                                    // generateForEmptyDimGroup is set, otherwise the role's
                                    // groups.
                                    DynamicObject[] roleDimensions;
                                    if (null != role.getMemberRoleRelateId()
                                            && 0L != role.getMemberRoleRelateId()) {
                                        roleDimensions = userRoleDimGroupHelper.query("id,entry.dimension,entry.otclassify,entry.structproject,entry.isall,entry.dimval,entry.valtype,entry.dynacond,entry.containssub", new QFilter[]{
                                                new QFilter("userrolerelat.id", "=", role.getMemberRoleRelateId()),
                                                new QFilter("bucafunc.id", "=", fun.getId()),
                                                new QFilter("entry.dimension.id", "=", dimension.getLong("dimension.id"))
                                        });
                                        // No user group stored for this dimension: a single empty
                                        // object still produces one Dim, so the dimension is not
                                        // dropped.
                                        if (roleDimensions.length <= 0) {
                                            roleDimensions = new DynamicObject[]{userRoleDimGroupHelper.generateEmptyDynamicObject()};
                                        } else {
                                            defaultGroupId.set(roleDimensions[0].getLong("id"));
                                        }
                                    } else if (generateForEmptyDimGroup) {
                                        // No query is made; the Dim carries only the dimension's
                                        // own fields and the empty group's id.
                                        roleDimensions = new DynamicObject[]{roleDimGroupHelper.generateEmptyDynamicObject()};
                                    } else {
                                        // Role-level groups. This can return no rows, in which
                                        // case the dimension produces no Dim for this function.
                                        roleDimensions = roleDimGroupHelper.query("id,entry.dimension,entry.otclassify,entry.structproject,entry.isall,entry.dimval,entry.valtype,entry.dynacond,entry.containssub", new QFilter[]{
                                                new QFilter("role.id", "=", role.getRoleId()),
                                                new QFilter("bucafunc.id", "=", fun.getId()),
                                                new QFilter("entry.dimension.id", "=", dimension.getLong("dimension.id"))
                                        });
                                    }
                                    return Arrays.stream(roleDimensions)
                                            .map(roleDimension -> {
                                                // structProject is filled only for orgteam
                                                // dimensions and dimValueBeans only for the others.
                                                // Both stay empty when queryDimValue is false.
                                                Set<Triple<String, String, List<DimValueBean>>> structProject = new HashSet<>();
                                                String dataSource = dimension.getString("dimension.datasource");
                                                boolean isAll = false;
                                                ArrayList<DimValueBean> dimValueBeans = new ArrayList<>();
                                                ArrayList<DimValueBean> dimValueBeanList = Lists.newArrayListWithCapacity(16);

                                                LOGGER.info("Got role dim data with role-id: {}, func-id: {}, dimension-id: {}, role-dimension: {}.", role.getRoleId(), fun.getId(), dimension.getLong("dimension.id"), roleDimension);
                                                if (queryDimValue) {
                                                    Map<Long, List<String>> dimValueList = new HashMap<>(16);
                                                    DynamicObjectCollection dimensionDynamicObjectCollection = roleDimension.getDynamicObjectCollection("entry");
                                                    // Entries are sorted by valtype in descending string
                                                    // order, so for example "2" comes before "1".
                                                    // Because isAll is overwritten per entry, the last
                                                    // matching entry in this order decides it.
                                                    List<DynamicObject> orderDimValEntry = dimensionDynamicObjectCollection.stream()
                                                            .sorted((o1, o2) -> o2.getString("valtype").compareTo(o1.getString("valtype")))
                                                            .collect(Collectors.toList());

                                                    for (DynamicObject roleDimGroupEntry : orderDimValEntry) {

                                                        // A group can hold entries for several dimensions;
                                                        // only those of the current dimension are used.
                                                        if (dimension.getLong("dimension.id") != roleDimGroupEntry.getLong("dimension.id")) {
                                                            continue;
                                                        }

                                                        isAll = roleDimGroupEntry.getBoolean("isall");
                                                        String dimVal = roleDimGroupEntry.getString("dimval");

                                                        // Only specific, non-empty values are sent for name
                                                        // lookup, but a bean is still created below for
                                                        // every matching entry, including "all" entries.
                                                        if (!isAll) {
                                                            if (HRStringUtils.isNotEmpty(dimVal)) {
                                                                dimValueList.computeIfAbsent(roleDimGroupEntry.getLong("dimension.id"), k -> new ArrayList<>(10)).add(roleDimGroupEntry.getString("dimval"));
                                                            }
                                                        }

                                                        DimValueBean dimValueBean = new DimValueBean(roleDimGroupEntry.getLong("dimension.id"), roleDimGroupEntry.getLong("otclassify.id"),
                                                                dimVal, roleDimGroupEntry.getString("valtype"), roleDimGroupEntry.getBoolean("containssub"), roleDimGroupEntry.getLong("dynacond.id"));
                                                        dimValueBeanList.add(dimValueBean);
                                                    }

                                                    // Resolves the collected values per dimension id
                                                    // into value to Pair(name, code), as read back below
                                                    // via getKey and getValue.
                                                    Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);

                                                    for (DimValueBean dimValueBean : dimValueBeanList) {
                                                        String valueType = dimValueBean.getValueType();
                                                        // For valtype "2", dimVal holds a dynamic-condition
                                                        // id. Long.valueOf throws NumberFormatException if
                                                        // that value is empty or not numeric.
                                                        if (HRStringUtils.equals("2", valueType)) {
                                                            dimValueBean.setDimValName(allDynaCondNameMap.get(Long.valueOf(dimValueBean.getDimVal())));
                                                            dimValueBean.setDimValCode(allDynaCondMapIdNumber.get(Long.valueOf(dimValueBean.getDimVal())));
                                                        } else {
                                                            // For other value types, a bean whose dimension or
                                                            // value is absent from dimValueMap keeps its name
                                                            // and code unset.
                                                            Map<String, Pair<String, String>> stringPairMap = dimValueMap.get(dimValueBean.getDimId());
                                                            if (null != stringPairMap) {
                                                                Pair<String, String> stringStringPair = stringPairMap.get(dimValueBean.getDimVal());
                                                                if (null != stringStringPair) {
                                                                    dimValueBean.setDimValCode(stringStringPair.getValue());
                                                                    dimValueBean.setDimValName(stringStringPair.getKey());
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // orgteam dimensions report their values grouped by
                                                    // structure project. dimValueBeanList is not copied
                                                    // into dimValueBeans in this branch.
                                                    if (HRStringUtils.equals("orgteam", dataSource)) {

                                                        // The value lookup for this dimension only; an empty
                                                        // map when nothing was resolved.
                                                        Map<String, Pair<String, String>> currentDimValueMap = dimValueMap.getOrDefault(dimension.getLong("dimension.id"), new HashMap<>(16));

                                                        // Groups this dimension's entries that carry a
                                                        // structure-project number by "number#name", again
                                                        // sorted by descending valtype.
                                                        Map<String, List<DynamicObject>> listMap = roleDimension.getDynamicObjectCollection("entry")
                                                                .stream()
                                                                .sorted((o1, o2) -> o2.getString("valtype").compareTo(o1.getString("valtype")))
                                                                .filter(roleDimGroupEntry -> roleDimGroupEntry.getLong("dimension.id")
                                                                        == dimension.getLong("dimension.id")
                                                                        && HRStringUtils.isNotEmpty(roleDimGroupEntry.getString("structproject.number")))
                                                                .collect(Collectors.groupingBy(roleDimGroupEntry -> roleDimGroupEntry.getString(
                                                                        "structproject.number") + "#" +
                                                                        roleDimGroupEntry.getString("structproject.name")));

                                                        /*
                                                        在详情存在结构项时，导出要考虑结构项配置出的权限范围，当结构项权限范围为空。获取结构项权限范围为空时，要处理
                                                         */
                                                        if (listMap.isEmpty()) {
                                                            // Loads the full structure-project configuration the
                                                            // first time any sheet needs the fallback; later
                                                            // sheets reuse structProConfigMap.
                                                            if (!initEmptyStructConfig.get()) {
                                                                LOGGER.info("Start init empyt struct config.");
                                                                structProConfigMap.putAll(PermHelper.queryStructProConfig());
                                                                initEmptyStructConfig.set(true);
                                                            }
                                                            // Without explicit structure-project entries, the
                                                            // projects come from the dimension's configured
                                                            // entity properties, each with an empty value list.
                                                            structProject = PermHelper.getEmptyStructProject(role.getRoleId(), dimension.getLong("dimension.id"), fun.getId(), structProConfigMap);
                                                        } else {
                                                            LOGGER.info("currentDimValueMap: {}, listMap: {}", currentDimValueMap, listMap);
                                                            // One Triple per structure project: number, name and
                                                            // the resolved values of its entries.
                                                            structProject = listMap.entrySet().stream().map(entry -> {
                                                                String structProjectNumber = entry.getKey().split("#")[0];
                                                                String structProjectName = entry.getKey().split("#")[1];

                                                                List<DimValueBean> structDimValBeans = Lists.newArrayListWithCapacity(16);
                                                                for (DynamicObject dynamicObject : entry.getValue()) {
                                                                    String dimval = dynamicObject.getString("dimval");
                                                                    boolean containssub = dynamicObject.getBoolean("containssub");

                                                                    String valueType = dynamicObject.getString("valtype");
                                                                    Long dynacond = dynamicObject.getLong("dynacond.id");

                                                                    // Dynamic-condition entries take their name and code
                                                                    // from the preloaded maps, and record the condition
                                                                    // id as both dynacondId and dimVal.
                                                                    if (HRStringUtils.equals("2", valueType)) {
                                                                        DimValueBean dimStructValueBean = new DimValueBean();
                                                                        structDimValBeans.add(dimStructValueBean);
                                                                        dimStructValueBean.setDimValName(allDynaCondNameMap.get(Long.valueOf(dimval)));
                                                                        dimStructValueBean.setDimValCode(allDynaCondMapIdNumber.get(Long.valueOf(dimval)));
                                                                        dimStructValueBean.setContainsSub(containssub);
                                                                        dimStructValueBean.setValueType(valueType);
                                                                        dimStructValueBean.setDynacondId(dynacond);
                                                                        dimStructValueBean.setDimVal(dynacond.toString());
                                                                    } else if (null != dimval) {
                                                                        DimValueBean dimStructValueBean = new DimValueBean();

                                                                        Pair<String, String> stringStringPair = currentDimValueMap.get(dimval);
                                                                        if (stringStringPair == null) {
                                                                            continue;
                                                                        }
                                                                        structDimValBeans.add(dimStructValueBean);

                                                                        dimStructValueBean.setDimValCode(stringStringPair.getValue());
                                                                        dimStructValueBean.setDimValName(stringStringPair.getKey());
                                                                        dimStructValueBean.setContainsSub(containssub);
                                                                    }
                                                                }

                                                                return Triple.of(structProjectNumber, structProjectName, structDimValBeans);
                                                            }).collect(Collectors.toSet());
                                                        }

                                                    } else {
                                                        // Non-orgteam dimensions return every resolved bean
                                                        // as a flat list.
                                                        dimValueBeans.addAll(dimValueBeanList);
                                                    }
                                                }

                                                // The Dim's group id is the id of the group record,
                                                // or of the generated empty object.
                                                return new MemberRoleSheet.Dim(
                                                        roleDimension.getLong("id"),
                                                        dimension.getLong("dimension.id"),
                                                        dimension.getString("dimension.name"),
                                                        dimension.getString("dimension.number"),
                                                        dimension.getInt("dimension.enable"),
                                                        dimension.getString("dimension.datasource"),
                                                        structProject, isAll,
                                                        dimValueBeans
                                                );
                                            }).collect(Collectors.toList());
                                })
                                .flatMap(Collection::stream).collect(Collectors.toList());

                        // Dims whose group id is 0 take the user group id found for another
                        // dimension of the same function, when one was found.
                        fun.setDims(dims.stream().peek(dim -> {
                            if (dim.getGroupId() == 0 && defaultGroupId.get() != 0) {
                                dim.setGroupId(defaultGroupId.get());
                            }
                        }).collect(Collectors.toList()));

                        // When both flags are true, the orgs come from the member's hrcs_userrole
                        // records. Otherwise they come from the role-level rows in roleBuMap.
                        if (generateForEmptyDimGroup) {
                            if (queryDimValue) {
                                // Filters by the sheet's relation id and this function, mapping
                                // each row to (org number, org name, includesuborg).
                                fun.setBuOrgs(Arrays.stream(userRoleBuHelper.query("org.number,org.name,includesuborg",
                                                new QFilter[] { new QFilter("userrolerealt.id", "=", role.getMemberRoleRelateId()),
                                                        new QFilter("bucafunc", "=", fun.getId()) }))
                                        .map(it -> Triple.of(it.getString("org.number"), it.getString("org.name"), it.getBoolean("includesuborg"))).collect(Collectors.toSet()));
                            } else {
                                // Role-level orgs keyed by "roleId#functionId"; a function without
                                // rows gets an empty set.
                                fun.setBuOrgs(roleBuMap.getOrDefault(key, new ArrayList<>()).stream().map(it -> Triple.of(
                                        it.getString("org.number"),
                                        it.getString("org.name"),
                                        it.getBoolean("containssub")
                                )).collect(Collectors.toSet()));
                            }
                        } else {
                            fun.setBuOrgs(roleBuMap.getOrDefault(key, new ArrayList<>()).stream().map(it -> Triple.of(
                                    it.getString("org.number"),
                                    it.getString("org.name"),
                                    it.getBoolean("containssub")
                            )).collect(Collectors.toSet()));
                        }
                    });

                }).collect(Collectors.toList());
    }

    /**
     * filterArr selects the user-role relations directly. roleIds is used only when no relation
     * matches, to still emit one role-only sheet per role. Progress starts at 5.
     */
    public static List<MemberRoleSheet> getRoleMemberByRoleIds(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                               Object[] roleIds,
                                                               QFilter[] filterArr) {
        feedbackProgress.accept(
                Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]),
                        100L, 5L));

        DynamicObject[] userRoleRelates = getUserRelatesByRoleIds(filterArr);

        LOGGER.info("Got user role relation ids: {}.", Arrays.stream(userRoleRelates)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet()));

        return doGetRoleMember(feedbackProgress, userRoleRelates, roleIds);
    }

    /**
     * Selects relations by permission file. Role ids are taken, deduplicated, from the relations
     * found, so the role-only fallback covers just those roles.
     */
    public static List<MemberRoleSheet> getRoleMemberByPermFileIds(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                               Object[] permFileIds) {
        feedbackProgress.accept(
                Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]),
                        100L, 5L));

        DynamicObject[] userRoleRelates = getUserRelatesByPermFields(permFileIds);

        String[] roleIds = Arrays.stream(userRoleRelates)
                .map(it -> it.getString("role.id"))
                .collect(Collectors.toSet())
                .toArray(new String[0]);

        return doGetRoleMember(feedbackProgress, userRoleRelates, roleIds);
    }

    /**
     * Wraps the ids into a single role.id IN filter for the filter-array overload.
     */
    public static DynamicObject[] getUserRelatesByRoleIds(Object[] roleIds) {
        return getUserRelatesByRoleIds(new QFilter[]{
                new QFilter("role.id", "in", roleIds)
        });
    }

    /**
     * Results are ordered by role number, then user name; the sheet list keeps this order.
     */
    public static DynamicObject[] getUserRelatesByRoleIds(QFilter[] filterArr) {
        HRBaseServiceHelper userRoleRelateServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return userRoleRelateServiceHelper.query("user.id,user.name,user.number,permfile.org.id,permfile.org.name,permfile.org.number,role.id,role.number,role.name,customenable,validstart,validend",
                filterArr, "role.number,user.name");
    }

    /**
     * Same columns and ordering as the role-based query, but filtered on permfile.id.
     */
    public static DynamicObject[] getUserRelatesByPermFields(Object[] permFileIds) {
        HRBaseServiceHelper userRoleRelateServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return userRoleRelateServiceHelper.query("user.id,user.name,user.number,permfile.org.id,permfile.org.name,permfile.org.number,role.id,role.number,role.name,customenable,validstart,validend",
                new QFilter[]{
                        new QFilter("permfile.id", "in", permFileIds)
                }, "role.number,user.name");
    }

    /**
     * Builds one sheet per relation, attaches data rules, base-data rules and field permissions
     * keyed by "roleId#relationId", then hands the list to getRole with queryDimValue true.
     */
    private static List<MemberRoleSheet> doGetRoleMember(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                         DynamicObject[] userRoleRelates,
                                                         Object[] roleIds) {
        HRBaseServiceHelper userRoleDataRuleServiceHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper userRoleFieldServiceHelper = new HRBaseServiceHelper("hrcs_userfield");

        // Primary keys of the relations, used as IN values for both the data-rule and
        // field-permission queries.
        Set<Object> userRoleRelateIds = Arrays.stream(userRoleRelates)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        DynamicObject[] userRoleDataRules = userRoleDataRuleServiceHelper.query("userrolerelate.id,userrolerelate.role.id,app,entitytype,dataruleentry.permitem,dataruleentry.datarule,bddataruleentry.propkey,bddataruleentry.propentnum,bddataruleentry.bddatarule",
                new QFilter[]{new QFilter("userrolerelate", "in", userRoleRelateIds)});
        // Keyed "roleId#relationId" to match the lookup made per sheet below.
        Map<String, List<DynamicObject>> roleDataRuleMap = Arrays.stream(userRoleDataRules)
                .collect(Collectors.groupingBy(it -> it.getString("userrolerelate.role.id") + "#" +
                        it.getString("userrolerelate.id")));
        // Entity numbers referenced by base-data rule properties; their names are needed for
        // BaseDataRule labels.
        Set<String> roleBaseDataRulePropEntityNumber = Arrays.stream(userRoleDataRules)
                .flatMap(it -> it.getDynamicObjectCollection("bddataruleentry").stream()
                        .map(roleBaseDataRuleEntry -> roleBaseDataRuleEntry.getString("propentnum")))
                .collect(Collectors.toSet());

        DynamicObject[] userRoleFields = userRoleFieldServiceHelper.query("userrolerealt.id,userrolerealt.role.id,userrolerealt.user.id,app,entitytype.id,entitytype.number,entitytype.name,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite",
                new QFilter[]{new QFilter("userrolerealt", "in", userRoleRelateIds)});
        Map<String, List<DynamicObject>> roleFieldMap = Arrays.stream(userRoleFields)
                .collect(Collectors.groupingBy(it -> it.getString("userrolerealt.role.id") + "#" +
                        it.getString("userrolerealt.id")));

        LOGGER.info("Got role data with roleDataRuleMap: {}, roleBaseDataRulePropEntityNumber: {}, roleFieldMap: {}.", roleDataRuleMap, roleBaseDataRulePropEntityNumber, roleFieldMap);

        Set<String> roleDataRuleAppIds = new HashSet<>(16);
        // Entity numbers from data rules, field permissions and base-data properties are merged so
        // that one bos_entitymeta query resolves every entity name used below.
        Set<String> roleDataRuleEntityNumbers = new HashSet<>(16);

        Arrays.stream(userRoleDataRules).forEach(it -> {
            roleDataRuleAppIds.add(it.getString("app.id"));
            roleDataRuleEntityNumbers.add(it.getString("entitytype.id"));
        });

        Arrays.stream(userRoleFields).forEach(it -> {
            roleDataRuleAppIds.add(it.getString("app.id"));
            roleDataRuleEntityNumbers.add(it.getString("entitytype.id"));
        });

        roleDataRuleEntityNumbers.addAll(roleBaseDataRulePropEntityNumber);

        HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper("bos_entitymeta");
        // Entity number to metadata row; if numbers repeat, the first row is kept.
        Map<String, DynamicObject> roleDataRuleEntityMap = Arrays.stream(entityServiceHelper.query("number,name", new QFilter[]{new QFilter("number", "in", roleDataRuleEntityNumbers)}))
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it, (oldValue, newValue) -> oldValue));

        LOGGER.info("Got role data with roleDataRuleEntityNumbers: {}, roleDataRuleEntityMap: {}, roleDataRuleAppIds: {}.", roleDataRuleEntityNumbers, roleDataRuleEntityMap, roleDataRuleAppIds);


        // With no relation rows, one empty relation per role is created holding only the role.
        // Each role still yields a sheet, but its user and org fields are not loaded from any
        // relation.
        if (userRoleRelates.length == 0) {
            HRBaseServiceHelper userRoleRelateServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("perm_role");

            DynamicObject[] roles = roleServiceHelper.query("id,number,name", new QFilter[]{new QFilter("id", "in", roleIds)});
            userRoleRelates = new DynamicObject[roles.length];
            for (int roleIndex = 0; roleIndex < roles.length; roleIndex++) {
                userRoleRelates[roleIndex] = userRoleRelateServiceHelper.generateEmptyDynamicObject();
                userRoleRelates[roleIndex].set("role", roles[roleIndex]);
            }
        }

        // Progress reaches 20 once all rule and field data are loaded.
        feedbackProgress.accept(
                Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]),
                        100L, 20L));

        List<MemberRoleSheet> memberRoleSheetList = Arrays.stream(userRoleRelates).map(userRoleRelate -> {
            MemberRoleSheet memberRoleSheet = new MemberRoleSheet();

            memberRoleSheet.setMemberId(userRoleRelate.getString("user.id"));
            memberRoleSheet.setMemberNumber(userRoleRelate.getString("user.number"));
            memberRoleSheet.setMemberName(userRoleRelate.getString("user.name"));

            memberRoleSheet.setOrgId(userRoleRelate.getString("permfile.org.id"));
            memberRoleSheet.setOrgNumber(userRoleRelate.getString("permfile.org.number"));
            memberRoleSheet.setOrgName(userRoleRelate.getString("permfile.org.name"));

            memberRoleSheet.setRoleId(userRoleRelate.getString("role.id"));
            memberRoleSheet.setRoleNumber(userRoleRelate.getString("role.number"));
            memberRoleSheet.setRoleName(userRoleRelate.getString("role.name"));

            // getRole uses this id to decide whether to read user-specific dimension groups and
            // business units.
            memberRoleSheet.setMemberRoleRelateId(userRoleRelate.getLong("id"));
            memberRoleSheet.setValidStart(userRoleRelate.getDate("validstart"));
            memberRoleSheet.setValidEnd(userRoleRelate.getDate("validend"));

            memberRoleSheet.setCustomEnable(userRoleRelate.getString("customenable"));

            // A sheet without data-rule rows keeps whatever setDataRules/setBaseDataRules state
            // MemberRoleSheet starts with.
            Optional.ofNullable(roleDataRuleMap.get(memberRoleSheet.getRoleId() + "#" +
                            memberRoleSheet.getMemberRoleRelateId()))
                    .ifPresent(roleDataRules -> {

                        Set<MemberRoleSheet.DataRule> allMemberDataRules = new HashSet<>(16);
                        Set<MemberRoleSheet.BaseDataRule> allMemberBaseDataRules = new HashSet<>(16);

                        roleDataRules.forEach(roleDataRule -> {
                            String appNumber = roleDataRule.getString("app.number");
                            String appName = roleDataRule.getString("app.name");
                            String entityNumber = roleDataRule.getString("entitytype.id");
                            // Rules without an entity type are skipped; their entries are not
                            // added to the sheet.
                            if (HRStringUtils.isEmpty(entityNumber)) {
                                return;
                            }
                            // The entity name comes from the metadata map built above, filled from
                            // the same entitytype values.
                            String entityName = roleDataRuleEntityMap.get(entityNumber).getString("name");

                            // One DataRule per entry. A missing datarule yields "" for its number
                            // and name, while the permission item's fields are read directly.
                            Set<MemberRoleSheet.DataRule> memberDataRules = roleDataRule.getDynamicObjectCollection("dataruleentry").stream()
                                    .map(roleDataRuleEntry -> {
                                        DynamicObject permItem = roleDataRuleEntry.getDynamicObject("permitem");
                                        DynamicObject dataRule = roleDataRuleEntry.getDynamicObject("datarule");

                                        return new MemberRoleSheet.DataRule(
                                                appNumber,
                                                appName,
                                                entityNumber,
                                                entityName,
                                                permItem.getString("id"),
                                                permItem.getString("number"),
                                                permItem.getString("name"),
                                                Optional.ofNullable(dataRule).map(dr -> dr.getString("number")).orElse(""),
                                                Optional.ofNullable(dataRule).map(dr -> dr.getString("name")).orElse("")
                                        );
                                    }).collect(Collectors.toSet());

                            // Base-data entries without a bddatarule are dropped before mapping.
                            Set<MemberRoleSheet.BaseDataRule> memberBaseDataRules = roleDataRule.getDynamicObjectCollection("bddataruleentry").stream()
                                    .filter(roleBaseDataRuleEntry -> null != roleBaseDataRuleEntry.getDynamicObject("bddatarule"))
                                    .map(roleBaseDataRuleEntry -> {
                                        DynamicObject dataRule = roleBaseDataRuleEntry.getDynamicObject("bddatarule");

                                        return new MemberRoleSheet.BaseDataRule(
                                                appNumber,
                                                appName,
                                                entityNumber,
                                                entityName,
                                                roleBaseDataRuleEntry.getString("propkey"),
                                                roleDataRuleEntityMap.get(roleBaseDataRuleEntry.getString("propentnum")).getString("name"),
                                                Optional.ofNullable(dataRule).map(dr -> dr.getString("number")).orElse(""),
                                                Optional.ofNullable(dataRule).map(dr -> dr.getString("name")).orElse("")
                                        );
                                    }).collect(Collectors.toSet());

                            // Rules from every data-rule record of the relation are merged; the
                            // sets drop equal entries.
                            allMemberDataRules.addAll(memberDataRules);
                            allMemberBaseDataRules.addAll(memberBaseDataRules);


                        });

                        memberRoleSheet.setDataRules(allMemberDataRules);
                        memberRoleSheet.setBaseDataRules(allMemberBaseDataRules);
                    });

            // Field permissions are attached the same way, keyed by "roleId#relationId".
            Optional.ofNullable(roleFieldMap.get(memberRoleSheet.getRoleId() + "#" +
                            memberRoleSheet.getMemberRoleRelateId()))
                    .ifPresent(roleFields -> {
                        Set<MemberRoleSheet.FieldPerm> allMemberFieldPerms = new HashSet<>(16);

                        roleFields.forEach(roleField -> {
                            String appNumber = roleField.getString("app.number");
                            String appName = roleField.getString("app.name");
                            String entityNumber = roleField.getString("entitytype.id");
                            String entityName = roleDataRuleEntityMap.get(entityNumber).getString("name");

                            // Parses the entity's metadata into a field id to field name map, used
                            // to label each field permission.
                            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
                            Map<String, String> fieldNameMap = customQuery.parseProperty(EntityMetadataCache.getDataEntityType(entityNumber)).stream()
                                    .reduce(new HashMap<>() , (acc, item) -> {
                                        acc.put(item.get("field_id") , item.get("field_name"));
                                        return acc;
                                    });

                            Set<MemberRoleSheet.FieldPerm> memberFieldPerms = roleField.getDynamicObjectCollection("entryentity").stream()
                                    .map(fieldPermEntry -> {
                                        String fieldNumber = fieldPermEntry.getString("fieldname");
                                        // Fields missing from the parsed metadata get an empty
                                        // name.
                                        String fieldName = fieldNameMap.getOrDefault(fieldNumber , "");

                                        boolean noView = fieldPermEntry.getBoolean("isbanread");
                                        boolean noEdit = fieldPermEntry.getBoolean("isbanwrite");

                                        return new MemberRoleSheet.FieldPerm(
                                                appNumber,
                                                appName,
                                                entityNumber,
                                                entityName,
                                                fieldNumber,
                                                fieldName,
                                                noView,
                                                noEdit
                                        );

                                    }).collect(Collectors.toSet());

                            // Permissions from every field record of the relation are merged into
                            // one set.
                            allMemberFieldPerms.addAll(memberFieldPerms);
                        });

                        memberRoleSheet.setFieldPerms(allMemberFieldPerms);
                    });

            return memberRoleSheet;
        }).collect(Collectors.toList());

        // Always asks getRole for dimension values, with the default of generating empty groups
        // for role-only sheets.
        return getRole(feedbackProgress, memberRoleSheetList, true);
    }

    /**
     * 查询结构项配置列表
     */
    private static HashMap<String, Map<String, Object>> queryStructProConfig() {
        // The query takes no parameters; every dimension-property row is read.
        Object[] param = new Object[]{};
        String sql = "select fentitytypeid,fpropkey from t_hrcs_dimensionprop";
        SetMultimap<String, String> structConfigParam = HashMultimap.create();
        // Collects entity type id to prop keys in a multimap, so repeated keys per entity become
        // one set.
        DB.query(DBRoute.of("hmp"), sql, param, rs -> {
            while (rs.next()) {
                structConfigParam.put(rs.getString("fentitytypeid"), rs.getString("fpropkey"));
            }
            return null;
        });
        HashMap<String, Map<String, Object>> structProConfigMap = new HashMap<>(16);
        Map<String, Set<String>> allStructConfigParam = Multimaps.asMap(structConfigParam);
        // Nothing configured: return the empty map without any remote calls.
        if (ObjectUtils.isEmpty(allStructConfigParam)) {
            return structProConfigMap;
        }

        // 以下逻辑是批量调用
        // 最大分段
        int chunkSize = allStructConfigParam.size();
        // Up to 10000 entities form one chunk; above that, a tenth of the count per chunk, capped
        // at 10000. Example: 25000 entities give chunks of 2500, and 150000 give chunks of 10000.
        if (chunkSize > 10000) {
            chunkSize = allStructConfigParam.size() / 10;
            chunkSize = chunkSize > 10000 ? 10000 : chunkSize;
        }

        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");

        // keys() repeats an entity id once per prop key, so the IN list can hold the same id
        // several times.
        List<String> entityIds = new ArrayList<>(structConfigParam.keys());
        // Model types are loaded once for all entities, so the dynamic-form check below needs no
        // query per entity.
        DynamicObject[] dynamicObjects = entityHelper.queryOriginalArray("id,modeltype",
                new QFilter[]{new QFilter("id", "in", entityIds)});
        Map<String, DynamicObject> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            entityTypeMap.put(dynamicObject.getString("id"), dynamicObject);
        }

        // Each chunk becomes one batchQueryStructProConfig call.
        List<Map<String, Set<String>>> maps = splitByChunkSize(allStructConfigParam, chunkSize);
        for (Map<String, Set<String>> tempStructConfigMap : maps) {
            // Request payload for this chunk: entity id to {"propkey": keys}, plus "baseDataType"
            // for dynamic forms.
            Map<String, Map<String, List<String>>> structConfigMap = Maps.newHashMapWithExpectedSize(16);

            for (Map.Entry<String, Set<String>> entry : tempStructConfigMap.entrySet()) {
                HashMap<String, List<String>> config = new HashMap<>();
                List<String> propKeys = new ArrayList<>(entry.getValue());
                config.put("propkey", propKeys);
                // 实体号
                String entityId = entry.getKey();

                //判断实体是否存在
                if (isExists(entityId)) {
                    // Entities without metadata are left out of the request; the base-data-type
                    // lookup below still runs for them.
                    structConfigMap.put(entityId, config);
                }

                // Entities missing from bos_entityobject skip the dynamic-form step.
                DynamicObject entityType = entityTypeMap.get(entityId);
                if (Objects.nonNull(entityType)) {
                    //判断是否为动态表单类型
                    boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityType);
                    // For dynamic forms, the base-data type numbers configured in
                    // hrcs_dynaformctrl for these prop keys are collected, deduplicated and
                    // non-null.
                    if (isDynamicFormType) {
                        List<String> dataTypes = Arrays.stream(dynaFormCtrl.query("entryentity.propkey,entryentity.bdtype",
                                new QFilter[]{new QFilter("entitytype.id", "=", entityId),
                                        new QFilter("entryentity.propkey", "in", propKeys)})).flatMap(dyItems -> dyItems.getDynamicObjectCollection("entryentity").stream()).filter(
                                dyItem -> propKeys.contains(dyItem.getString("propkey")))
                                .map(dyItem -> dyItem.getString("bdtype.number")).filter(Objects::nonNull).distinct().collect(Collectors.toList());

                        config.put("baseDataType", dataTypes);
                    }
                }

            }

            // Remote haos call. Each returned map carries entitytype and propkey, and its
            // structproject list is read in getEmptyStructProject.
            List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService",
                    "batchQueryStructProConfig", new Object[]{structConfigMap});

            for (Map<String, Object> entry : viewUseConfig) {
                String entityType = (String) entry.get("entitytype");
                String propKey = (String) entry.get("propkey");
                // Keyed "entityType#propKey", the same key getEmptyStructProject builds from
                // t_hrcs_dimensionprop rows; a later entry with the same key replaces an earlier
                // one.
                structProConfigMap.put(entityType + "#" + propKey, entry);

            }
        }

        return structProConfigMap;
    }

    /**
     * 获取为空结构项维度下的结构项
     */
    private static Set<Triple<String, String, List<DimValueBean>>> getEmptyStructProject(
            String roleId, Long dimensionId, Long bucaFuncId, HashMap<String, Map<String, Object>> structProConfigMap) {
        // Parameter order matches the three ? placeholders: role, dimension, then function.
        Object[] param = new Object[]{roleId, dimensionId, bucaFuncId};
        // Selects the entity properties configured for the role-dimension record of this role,
        // dimension and function.
        String sql = "select fentitytypeid,fpropkey from t_hrcs_dimensionprop where fid in " +
                "(select fid from t_hrcs_roledimension where " +
                "froleid = ? and fdimensionid = ? and fbucafuncid = ?)";

        List<Map<String, Object>> viewUseConfig = Lists.newArrayListWithCapacity(16);

        DB.query(DBRoute.of("hmp"), sql, param, rs -> {
            while (rs.next()) {
                // Properties whose configuration was not returned by the remote call are skipped.
                Map<String, Object> config = structProConfigMap.get(rs.getString("fentitytypeid") + "#" + rs.getString("fpropkey"));
                if (Objects.nonNull(config)) {
                    viewUseConfig.add(config);
                }
            }
            return null;
        });

        if (CollectionUtils.isNotEmpty(viewUseConfig)) {
            // 空结构项 结构项下的结构项录入值直接为"" 空集合
            List<DimValueBean> emptyList = new ArrayList<>();
            // Flattens each configuration's structproject list into (number, name, empty list)
            // triples, skipping projects without a number. All triples share one empty list, and
            // the set merges duplicates.
            return viewUseConfig.stream().flatMap(structConfig -> ((List<Map<String, Object>>) structConfig.get("structproject")).stream()
                            .filter(structProject -> ObjectUtils.isNotEmpty(structProject.get("number")))
                            .map(structProject -> Triple.of((String) structProject.get("number"), (String) structProject.get("name"), emptyList)))
                    .collect(Collectors.toSet());
        }
        // No configured property matched, so the dimension gets no structure projects.
        return new HashSet<>();
    }

    /**
     * 判断实体对象是否存在
     *
     * @param entityName 实体名称
     * @return 存在返回true，不存在返回false
     */
    private static boolean isExists(String entityName) {
        // Existence means the metadata cache returns a type; any exception during the lookup is
        // treated as absent.
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            return mainType != null;
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * 按照分段大小分组
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {
        // A null or empty map, or a chunk size below 1, yields an empty list.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }

        int mapSize = map.size();
        // Ceiling division for the list capacity. Example: 25 entries with chunkSize 10 give 2 + 1
        // = 3 groups.
        int groupSize = mapSize / chunkSize + (mapSize % chunkSize == 0 ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);

        // When one chunk covers everything, the input map itself is returned as the only element
        // rather than a copy.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }

        int count = 0;
        Map<K, V> subMap = Maps.newHashMapWithExpectedSize(chunkSize);
        for (Map.Entry<K, V> entry : map.entrySet()) {

            // Fills the current sub-map until it holds chunkSize entries, then starts a new one
            // seeded with the current entry.
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                list.add(subMap);
                subMap = Maps.newHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }
        }

        // Adds the last, possibly partial, sub-map; with 25 entries and chunkSize 10 it holds 5
        // entries.
        list.add(subMap);
        return list;
    }
}
