/*
 * Shows the role rows of one permission initialisation record in the grid roledataentrymodel. The
 * record's id arrives as the recordId form parameter. The grid has three fixed columns plus one
 * text column for each dimension found in the record. The same column set is built three times:
 * loadCustomControlMetas sends column metadata to the client, getEntityType registers a text
 * property for each column key on a cloned entity type, and beforeBindData attaches runtime
 * controls and fills the rows. Plain dimension columns are keyed by dimension id, and org-team
 * dimensions get one column per team type keyed dimId#typeId. Rows are filled by collecting
 * per-row maps into parallel lists, resolving ids to names in one batch, and writing joined text
 * into each cell.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 权限角色初始化数据展示插件
 */
public class PermRoleInitDrPlugin extends HRDynamicFormBasePlugin {

    /**
     * Used only to log a failed entity type clone in getEntityType.
     */
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitDrPlugin.class);

    /**
     * Sends the column layout for the dynamic grid to the client; it must produce the same column
     * keys that getEntityType registers as properties and that beforeBindData adds as runtime
     * controls.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        String recordId = (String) customParams.get("recordId");
        // Without a record id no columns are added, so the grid keeps only what its design
        // defines.
        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }
        // Queries the dimensions straight from the record through queryInitDimensions, bypassing
        // the page cache used by getInitDims.
        EntryAp entryAp = createEntryAp(recordId);
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", "roledataentrymodel");
        // Only the columns part of the generated grid metadata is sent, under the grid id, so it
        // attaches to the existing roledataentrymodel control.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * Supplies an entity type whose roledataentrymodel entry has a text property for each column
     * key, so the model can hold the strings written later. With no record id the original type is
     * left in place.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            super.getEntityType(args);
        } else {
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                // The registrations below are made on a clone, so the type passed in as the
                // original is not changed.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }
            // Property keys registered here must match the column keys from createEntryAp, or the
            // setValue calls in paintDynaDimCols would target fields the entry does not have.
            registerDynamicProps(newMainType, recordId);
            args.setNewEntityType(newMainType);
        }

    }

    /**
     * Order matters: columns are frozen, the dynamic field controls are added to the grid and
     * indexed, and only then is data painted into them.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 冻结固定列
        freezeColumn();

        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isNotEmpty(recordId)) {
            EntryAp entryAp = createEntryAp(recordId);
            IFormView formView = getView();
            EntryGrid entryGrid = (EntryGrid) formView.getControl("roledataentrymodel");
            // The runtime container built from the same EntryAp used in loadCustomControlMetas
            // yields one field control per column; these are appended to the grid's own items.
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            entryGrid.getItems().addAll(fieldEdits);
            // Indexing the new controls lets the view resolve them by key when values are bound.
            getView().createControlIndex(entryGrid.getItems());
            paintInitData(recordId);
        }



    }


    /**
     * Runs before the record id check, so the three fixed columns are pinned even when no dynamic
     * columns exist.
     */
    private void freezeColumn() {
        EntryGrid grid = (EntryGrid) getControl("roledataentrymodel");
        grid.setColumnProperty("rdata_rolename", "isFixed", true);
        grid.setColumnProperty("rdata_bucafunc", "isFixed", true);
        grid.setColumnProperty("rdata_orgrange", "isFixed", true);

    }

    /**
     * 填充权限初始化方案数据
     *
     * @param recordId
     */
    private void paintInitData(String recordId) {
        // Loads the initialisation record by its id; paintDimEntry reads its role data entries,
        // and getRoleNameMap loads the same record again unless the role names are cached.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        // 初始化主明细entity
        DynamicObject initRecord = serviceHelper.queryOne(recordId);
        paintDimEntry(initRecord, recordId);
    }

    /**
     * 处理权限初始信息，包含角色，业务组织职能，业务组织范围和权限初始动态维度
     *
     * @param initRecord
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void paintDimEntry(DynamicObject initRecord, String recordId) {

        // Rows are ordered by role number followed by function name, so a role's rows stay
        // together, e.g. "R01" with "HR" sorts on "R01HR". This order fixes the row index shared
        // by the grid and every list below.
        List<DynamicObject> dimCol = initRecord.getDynamicObjectCollection("roledataentry").stream()
                .sorted(Comparator.comparing(dy -> dy.getString("rdata_rolenumber") + dy.getString("rdata_bucafunc.name"))).collect(Collectors.toList());
        // 第1列业务数据
        TableValueSetter dataValueSetter = new TableValueSetter(new String[] {"rdata_rolename", "rdata_bucafunc", "rdata_orgrange"});
        // 处理角色名称展示
        Map<String, String> roleNameMap = getRoleNameMap(recordId);
        // 处理第1列，角色，业务组织职能，业务组织范围
        List<Map<Long, List<String>>> dimValList = new ArrayList<>(10);
        // Each of these lists receives exactly one element per sorted row, in the same order, so
        // position i in every list and grid row i describe the same role row.
        List<Map<Long, List<String>>> dimValListContainsSub = new ArrayList<>(10);
        List<Map<Long, List<Long>>> dimValListWithDynaCond = new ArrayList<>(10);
        List<Map<String, List<Long>>> orgTeamDimValListWithDynaCond = new ArrayList<>(10);
        // Collects, across all rows, the non-dynamic values per dimension id so their names can be
        // resolved in a single batch call.
        Map<Long, List<String>> allDimValList = new HashMap<>(16);
        List<Map<String, List<String>>> otDimValList = new ArrayList<>(10);
        List<Map<String, List<String>>> otDimValListContainsSub = Lists.newArrayListWithCapacity(16);
        List<List<String>> isAllDimValList = new ArrayList<>(10);
        for (DynamicObject dataRow : dimCol) {
            String roleNumber = dataRow.getString("rdata_rolenumber");
            // 处理第1列，角色，业务组织职能，业务组织范围
            dataRow.getString("rdata_bucafunc.id");

            String funcName = dataRow.getString("rdata_bucafunc.name");
            String funcNumber = dataRow.getString("rdata_bucafunc.number");

            // Function number "11" is shown with a fixed localized caption instead of its stored
            // name.
            if (HRStringUtils.equals(funcNumber, "11")) {
                // 编号为11时，展示职能名称为 HR管理组织
                funcName = ResManager.loadKDString("HR管理组织", "PermRoleInitDrPlugin_4", "hrmp-hrcs-formplugin");
            }

            DynamicObjectCollection orgRange = dataRow.getDynamicObjectCollection("rdata_orgrange");
            String orgRangeContainsSub = dataRow.getString("rdata_orgcontainssubstr");
            // The helper turns the org range and its contains-subordinates string into one display
            // text for the third fixed column.
            String orgRangeInfo = PermInitServiceHelper.getOrgInfo(dataRow, orgRange, orgRangeContainsSub);
            // A role number missing from the record's rolebaseentry gives a null role name for
            // this cell.
            dataValueSetter.addRow(new Object[] {roleNameMap.get(roleNumber), funcName, orgRangeInfo});
            // 处理动态列数据
            DynamicObjectCollection dimValCol = dataRow.getDynamicObjectCollection("roledatavalentry");
            Map<Long, List<String>> temp = new HashMap<>(16);
            Map<String, List<String>> tempOt = new HashMap<>(16);
            HashMap<Long, List<String>> containsSubTempMap = Maps.newHashMapWithExpectedSize(16);
            HashMap<Long, List<Long>> dynaCondTempMap = Maps.newHashMapWithExpectedSize(16);
            HashMap<String, List<Long>> orgTeamdynaCondTempMap = Maps.newHashMapWithExpectedSize(16);
            HashMap<String, List<String>> containsSubtempOtMap = Maps.newHashMapWithExpectedSize(16);
            // Holds the ids, as strings, of dimensions set to all values for this row; they become
            // column keys later.
            List<String> isAllTemp = new ArrayList<>(dimValCol.size());
            for (DynamicObject dimVal : dimValCol) {
                Long dimId = dimVal.getLong("rdata_dimension.id");
                String dimValId = dimVal.getString("rdata_dimval");
                String datasource = dimVal.getString("rdata_dimension.datasource");
                boolean isAll = dimVal.getBoolean("rdata_isall");
                boolean containsSub = dimVal.getBoolean("rdata_containssub");
                String dim_valtype = dimVal.getString("rdata_valtype");
                Long dim_dynacond = dimVal.getLong("rdata_dynacond.id");
                // 是否录入动态条件
                if (HRStringUtils.equals("2", dim_valtype)) {
                    // 当为动态时，无论是否全部，都记录动态条件id
                    if (HRStringUtils.equals(datasource, "orgteam")) {
                        // Org-team conditions are keyed by dimension and team type, e.g. dimension
                        // 5 with type 9 gives "5#9", the same key as that type's column.
                        String otClassId = dimVal.getString("rdata_structproject.id");
                        // 当权限初始维度为 ORGTEAM 类型时，动态条件需要有一个组织团队类型 ID，以区分开相同组织的不同类型
                        String id = dimId + "#" + otClassId;

                        // Several dynamic conditions on the same key accumulate in one list and
                        // are later joined into one cell.
                        List<Long> orgTeamListTemp = orgTeamdynaCondTempMap.get(id);
                        if (null == orgTeamListTemp) {
                            orgTeamListTemp = new ArrayList<>(10);
                            orgTeamListTemp.add(dim_dynacond);
                            orgTeamdynaCondTempMap.put(id, orgTeamListTemp);
                        } else {
                            orgTeamListTemp.add(dim_dynacond);
                        }
                    } else {
                        // Dynamic conditions of other datasources are grouped by dimension id
                        // alone, matching the plain column key.
                        List<Long> valDynaCond = dynaCondTempMap.get(dimId);
                        if (null == valDynaCond) {
                            valDynaCond = new ArrayList<>(10);
                            valDynaCond.add(dim_dynacond);
                            dynaCondTempMap.put(dimId, valDynaCond);
                        } else {
                            valDynaCond.add(dim_dynacond);
                        }
                    }
                } else {// 非动态时
                    // 是否全部，全部时不录入维度值
                    if (isAll) {
                        // No value ids are kept for an all-values dimension; paintDynaDimCols
                        // writes "ALL" into its column.
                        isAllTemp.add(String.valueOf(dimId));
                    } else { // 如果非全部，按维度分组收集维度值，用于后台批量查询对应维度对象信息
                        // vals and valContainsSubs grow in step, so position i in both refers to
                        // the same value; value "1001" with containsSub true is recorded as
                        // "1001_1", and as "1001_0" otherwise.
                        List<String> vals = temp.get(dimId);
                        List<String> valContainsSubs = containsSubTempMap.get(dimId);
                        if (null == vals) {
                            vals = new ArrayList<>(10);
                            vals.add(dimValId);
                            temp.put(dimId, vals);

                            // The flag list may be absent even when the value list exists only on
                            // the first value of a dimension, so it is created on demand in both
                            // branches.
                            if (valContainsSubs == null) {
                                valContainsSubs = new ArrayList<>(10);
                            }
                            String containsSubStr = containsSub ? "1" : "0";
                            valContainsSubs.add(dimValId + "_" + containsSubStr);
                            containsSubTempMap.put(dimId, valContainsSubs);

                        } else {
                            vals.add(dimValId);
                            if (valContainsSubs == null) {
                                valContainsSubs = new ArrayList<>(10);
                            }
                            String containsSubStr = containsSub ? "1" : "0";
                            valContainsSubs.add(dimValId + "_" + containsSubStr);
                            containsSubTempMap.put(dimId, valContainsSubs);
                        }
                        // 如果是组织团队维度，必须考虑该组织如果存在多个组织团队类型的维度值的场景
                        if (HRStringUtils.equals(datasource, "orgteam")) {
                            // Org-team values are also kept under dimId#typeId, besides temp, so
                            // they can be shown per team type while still entering the batch name
                            // lookup through allDimValList.
                            String structprojectId = dimVal.getString("rdata_structproject.id");
                            String id = dimId + "#" + structprojectId;

                            List<String> values = tempOt.get(id);
                            List<String> valuesContainsSubs = containsSubtempOtMap.get(id);
                            if (null == values) {
                                values = new ArrayList<>(10);
                                values.add(dimValId);
                                tempOt.put(id, values);

                                if (valuesContainsSubs == null) {
                                    valuesContainsSubs = new ArrayList<>(10);
                                }
                                String containsSubStr = containsSub ? "1" : "0";
                                valuesContainsSubs.add(dimValId + "_" + containsSubStr);
                                containsSubtempOtMap.put(id, valuesContainsSubs);
                            } else {
                                values.add(dimValId);
                                if (valuesContainsSubs == null) {
                                    valuesContainsSubs = new ArrayList<>(10);
                                }
                                String containsSubStr = containsSub ? "1" : "0";
                                valuesContainsSubs.add(dimValId + "_" + containsSubStr);
                                containsSubtempOtMap.put(id, valuesContainsSubs);
                            }

                        }
                    }
                }

            }

            // Each row's values are merged into the union by dimension; duplicates across rows are
            // kept, and a new list is made so the row's own list is not extended by later rows.
            for (Map.Entry<Long, List<String>> entry : temp.entrySet()) {
                Long key = entry.getKey();
                List<String> value = entry.getValue();
                List<String> dimVals = allDimValList.get(key);
                if (null == dimVals) {
                    allDimValList.put(key, Lists.newArrayList(value));
                } else {
                    dimVals.addAll(value);
                }
            }
            // All seven lists get an entry for every row, even when its maps are empty, which
            // keeps the index alignment that paintDynaDimCols relies on.
            dimValList.add(temp);
            dimValListContainsSub.add(containsSubTempMap);
            otDimValList.add(tempOt);
            otDimValListContainsSub.add(containsSubtempOtMap);
            dimValListWithDynaCond.add(dynaCondTempMap);
            orgTeamDimValListWithDynaCond.add(orgTeamdynaCondTempMap);
            isAllDimValList.add(isAllTemp);

        }
        // 批量新增固定列数据行
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Creates one grid row per sorted data row, in the same order, so model row index equals
        // list index.
        model.batchCreateNewEntryRow("roledataentrymodel", dataValueSetter);

        // Dynamic cells can only be written once the rows exist, so this follows the batch row
        // creation.
        paintDynaDimCols(allDimValList, dimValList, otDimValList, isAllDimValList, dimValListContainsSub, otDimValListContainsSub,
                dimValListWithDynaCond, orgTeamDimValListWithDynaCond);
    }

    /**
     * Resolves the collected ids into display names and writes one joined string per dimension
     * cell, row by row. Plain dimensions, their dynamic conditions, org-team type columns and
     * org-team conditions are handled in that order, and the condition loops append to what the
     * value loops wrote.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void paintDynaDimCols(Map<Long, List<String>> allDimValList, List<Map<Long, List<String>>> dimValList,
                                  List<Map<String, List<String>>> otDimValList, List<List<String>> isAllDimValList,
                                  List<Map<Long, List<String>>> dimValListContainsSub, List<Map<String, List<String>>> otDimValListContainsSub,
                                  List<Map<Long, List<Long>>> dimValListWithDynaCond,
                                  List<Map<String, List<Long>>> orgTeamDimValListWithDynaCond) {
        // 处理动态列,获取普通维度值对象名称信息
        // key: dimId,value: dimVal,ValName
        List<Long> orgteamIds = Lists.newArrayListWithCapacity(16);
        // Org-team value ids are parsed as Long for the lookup, so a non-numeric value id there
        // throws NumberFormatException.
        for (Map<String, List<String>> map : otDimValList) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                orgteamIds.addAll(entry.getValue().stream().map(it -> Long.valueOf(it)).collect(Collectors.toList()));
            }
        }

        // Result maps dimension id to value id to a pair whose key is used as the display name.
        Map<Long, Map<String, Pair<String, String>>> allDimInfo = PermInitServiceHelper.structDimInfoById(allDimValList, orgteamIds);
        // All dynamic condition names are loaded once, then looked up by condition id for every
        // row.
        Map<Long, String> allDynaCondNameMap = PermInitServiceHelper.getAllDynaCondNameMap();

        // 赋值到单据明细中，结束初始化
        getModel().beginInit();
        // 维度值之间的间隔符
        String separator = ";";
        for (int index = 0; index < dimValList.size(); index++) {
            Map<Long, List<String>> valMap = dimValList.get(index);
            Map<Long, List<String>> valMapContainsSub = dimValListContainsSub.get(index);
            Map<String, List<String>> otValMapContainsSub = otDimValListContainsSub.get(index);
            Map<String, List<String>> otValMap = otDimValList.get(index);
            Map<Long, List<Long>> dimValWithDynaCondMap = dimValListWithDynaCond.get(index);
            Map<String, List<Long>> orgTeamDimValWithDynaCondMap = orgTeamDimValListWithDynaCond.get(index);
            // 将已录入的全部值置入维度分录中
            int finalIndex = index;
            // finalIndex is an effectively final copy of the loop index, needed for use inside the
            // lambda; each all-values dimension column gets the text "ALL".
            isAllDimValList.get(index).forEach(it -> getModel().setValue(it, "ALL", finalIndex));

            // Turns org-team keys such as "5#9" into dimension id 5; these dimensions are shown in
            // their per-type columns, not in a plain column.
            List<Long> otDimIds = otValMap.keySet().stream().map(it -> Long.valueOf(it.split("#")[0])).collect(Collectors.toList());
            for (Map.Entry<Long, List<String>> valEntry : valMap.entrySet()) {
                Long dimId = valEntry.getKey();

                List<String> valEntryContainsSub = valMapContainsSub.get(dimId);

                Map<String, Pair<String, String>> valInfo = allDimInfo.get(dimId);
                // A dimension with no resolved names is skipped, so its cell stays empty unless a
                // dynamic condition fills it.
                if (MapUtils.isEmpty(valInfo)) {
                    continue;
                }
                if (otDimIds.contains(dimId)) {
                    continue;
                }
                List<String> value = valEntry.getValue();
                ArrayList<String> valueContainsSub = Lists.newArrayListWithCapacity(16);
                for (int i = 0; i < value.size(); i++) {
                    String dimVal = value.get(i);
                    //根据_1 判断维度值是否包含下级
                    String dimValContainsSub = valEntryContainsSub.get(i);
                    if (dimValContainsSub.contains("_1")) {
                        if (valInfo.containsKey(dimVal)) {
                            String valName = valInfo.get(dimVal).getKey();

                            valueContainsSub.add(ResManager.loadKDString("%s<包含下级>",
                                    "PermRoleInitDrPlugin_3", "hrmp-hrcs-formplugin", new Object[]{valName}));
                        }
                    }
                    else {
                        if (valInfo.containsKey(dimVal)) {
                            String valName = valInfo.get(dimVal).getKey();
                            valueContainsSub.add(valName);
                        }
                    }
                }
                // Names are joined with ";", e.g. "Sales;Finance<包含下级>" for two values where the
                // second includes subordinates.
                getModel().setValue(String.valueOf(dimId), String.join(separator, valueContainsSub), index);
            }

            // 处理动态条件并与普通维度已录入数据合并
            for (Map.Entry<Long, List<Long>> valDynaEntry : dimValWithDynaCondMap.entrySet()) {
                Long dimId = valDynaEntry.getKey();
                // Dimensions that hold org-team values in this row are left to the org-team
                // columns.
                if (otDimIds.contains(dimId)) {
                    continue;
                }
                // 从动态条件Id获取动态条件名称
                List<Long> dynaValues = valDynaEntry.getValue();
                ArrayList<String> dynaValueName = Lists.newArrayListWithCapacity(16);
                for (Long dynacondId : dynaValues) {
                    dynaValueName.add(allDynaCondNameMap.get(dynacondId));
                }
                // Reads what the value loop just wrote for this cell and appends condition names,
                // e.g. "A;B" plus conditions C1 and C2 gives "A;B;C1;C2".
                String subEntryValue = (String) getModel().getValue(String.valueOf(dimId), index);
                if (HRStringUtils.isEmpty(subEntryValue)) {
                    getModel().setValue(String.valueOf(dimId), String.join(separator, dynaValueName), index);
                } else {
                    getModel().setValue(String.valueOf(dimId), subEntryValue + separator + String.join(separator, dynaValueName), index);
                }

            }

            // 处理组织团队动态列
            for (Map.Entry<String, List<String>> otValEntry : otValMap.entrySet()) {
                String key = otValEntry.getKey();
                // 获取维度范围信息
                List<String> otValues = otValMapContainsSub.get(key);
                // The part before "#" is the dimension id used to find resolved names; the full
                // key is the column key.
                String dimIdStr = key.split("#")[0];
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(Long.valueOf(dimIdStr));
                if (MapUtils.isEmpty(valInfo)) {
                    continue;
                }
                List<String> value = otValEntry.getValue();
                ArrayList<String> otValueContainsSubList = Lists.newArrayListWithCapacity(16);
                for (int i = 0; i < value.size(); i++) {
                    String otValue = value.get(i);
                    // otValues comes from the flag map under the same key and grew in step with
                    // value, so index i pairs each value with its own flag.
                    String otValueContainsSub = otValues.get(i);
                    if (otValueContainsSub.contains("_1")) {
                        if (valInfo.containsKey(otValue)) {
                            String valName = valInfo.get(otValue).getKey();
                            otValueContainsSubList.add(ResManager.loadKDString("%s<包含下级>", "PermRoleInitDrPlugin_3", "hrmp-hrcs-formplugin", new Object[]{valName}));
                        }

                    } else {
                        if (valInfo.containsKey(otValue)) {
                            String valName = valInfo.get(otValue).getKey();
                            otValueContainsSubList.add(valName);
                        }
                    }

                }
                // Writes the team-type column whose key equals the map key, e.g. "5#9".
                getModel().setValue(key, String.join(separator, otValueContainsSubList), index);
            }

            // 处理动态条件并与组织团队合并
            for (Map.Entry<String, List<Long>> valDynaEntry : orgTeamDimValWithDynaCondMap.entrySet()) {
                String key = valDynaEntry.getKey();
                // 获取动态条件名称
                List<Long> dynaValues = valDynaEntry.getValue();
                ArrayList<String> dynaValueName = Lists.newArrayListWithCapacity(16);
                for (Long dynacondId : dynaValues) {
                    dynaValueName.add(allDynaCondNameMap.get(dynacondId));
                }
                // Same merge as for plain dimensions, but keyed by dimId#typeId, so conditions
                // land in the matching team-type column.
                String subEntryValue = (String) getModel().getValue(key, index);
                if (HRStringUtils.isEmpty(subEntryValue)) {
                    getModel().setValue(key, String.join(separator, dynaValueName), index);
                } else {
                    getModel().setValue(key, subEntryValue + separator + String.join(separator, dynaValueName), index);
                }
            }

        }

        // Ends the init bracket opened before the row loop; all cell writes above happen inside
        // it.
        getModel().endInit();
    }

    /**
     * Returns role number to role name from the record's rolebaseentry, caching it as JSON in the
     * page cache under recordId#roleNameInfo. A missing page cache only disables caching.
     */
    @NotNull
    private Map<String, String> getRoleNameMap(String recordId) {
        IPageCache pageCache = getPageCache();
        String roleNameKey = recordId + "#" + "roleNameInfo";

        // A cached map is read back from JSON, so later calls skip the database query.
        if (Objects.nonNull(pageCache) && HRStringUtils.isNotEmpty(pageCache.get(roleNameKey))) {
            return (Map<String, String>) SerializationUtils.fromJsonString(pageCache.get(roleNameKey), Map.class);
        }

        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = permInitRecordHelper.queryOne(recordId);
        DynamicObjectCollection roleBaseCol = recordItem.getDynamicObjectCollection("rolebaseentry");
        // If two base rows share a role number, the later row's name wins.
        Map<String, String> roleNameMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : roleBaseCol) {
            String rbaseName = dynamicObject.getString("rbase_name");
            String rbaseNumber = dynamicObject.getString("rbase_number");
            roleNameMap.put(rbaseNumber, rbaseName);
        }

        if (Objects.nonNull(pageCache)) {
            pageCache.put(roleNameKey, SerializationUtils.toJsonString(roleNameMap));
        }

        return roleNameMap;
    }

    /**
     * Registers a text property on the roledataentrymodel entry for each fixed column, each
     * org-team type column and each plain dimension column. Dimension keys come from getInitDims,
     * which may return cached maps.
     */
    private void registerDynamicProps(MainEntityType newMainType, String recordId) {
        // 1.获取主实体roledataentrymodel中维度分录的实体信息
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("roledataentrymodel");
        // 2. 注册权限初始字段到分录实体，包括:
        // 角色：rdata_rolename 职能类型: rdata_bucafunc 业务范围:rdata_orgrange
        Map<String, String> regularColInfo = buildRegularColInfo();
        // Properties are registered by the same keys used as grid column keys; the three fixed
        // keys come from buildRegularColInfo.
        regularColInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        // 3.注册动态维度字段到分录实体
        Map<String, String> dynaDimInfos = new HashMap<>(16);
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo = new LinkedHashMap<>(16);
        // 获取普通维度与组织团队维度信息
        getInitDims(recordId, dynaDimInfos, orgTeamDimInfo);

        // 处理组织团队维度
        for (Map<String, String> otMap : orgTeamDimInfo.values()) {
            // Only the inner dimId#typeId keys become properties; the outer dimId#dimName keys are
            // used only as column group headers.
            otMap.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        }
        dynaDimInfos.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
    }

    /**
     * Builds the grid layout: fixed columns first, then one group per org-team dimension, then
     * plain dimension columns in the order from getDimList.
     */
    private EntryAp createEntryAp(String recordId) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        // 维度信息, 组织团队维度,key:{维度id}#{维度名称}
        Map<String, String> dimensionInfos = new LinkedHashMap<>(16);
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo = new LinkedHashMap<>(16);
        // Fills both maps in place: dimensionInfos maps dimension id to name, and orgTeamDimInfo
        // maps dimId#dimName to a map from dimId#typeId to type name.
        queryInitDimensions(recordId, dimensionInfos, orgTeamDimInfo);
        // 添加固定列
        // 角色：rdata_rolename 职能类型: rdata_bucafunc 业务范围:rdata_orgrange
        Map<String, String> regularColInfo = buildRegularColInfo();
        // Insertion order of the LinkedHashMaps sets the column order on screen.
        dynaAddColumn(entryAp, regularColInfo);
        // 添加组织团队维度列
        createOtDim(entryAp, orgTeamDimInfo);
        // 添加维度列
        dynaAddColumn(entryAp, dimensionInfos);
        return entryAp;
    }

    /**
     * 创建组织团队列，以维度id#导入的组织团队类型id为字段key值，
     * 
     * @param entryAp
     * @param orgTeamDimInfo
     */
    private void createOtDim(EntryAp entryAp, LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo) {
        if (MapUtils.isEmpty(orgTeamDimInfo)) {
            return;
        }

        for (Map.Entry<String, LinkedHashMap<String, String>> dimEntry : orgTeamDimInfo.entrySet()) {
            String key = dimEntry.getKey();
            // The key has the form dimId#dimName, so the second part is used as the group caption.
            String[] dimInfos = key.split("#");

            EntryFieldGroupAp otFieldGroupAp = new EntryFieldGroupAp();
            otFieldGroupAp.setId(key);
            otFieldGroupAp.setKey(key);
            otFieldGroupAp.setName(new LocaleString(dimInfos[1]));

            // 构建该组织团队维度下包含的类型列
            Map<String, String> otMap = dimEntry.getValue();

            for (Map.Entry<String, String> otEntry : otMap.entrySet()) {
                String otKey = otEntry.getKey();

                // Each team type becomes one text column keyed dimId#typeId, matching the keys
                // written by paintDynaDimCols.
                EntryFieldAp textFieldAp = createTextFieldAp(otKey, otEntry.getValue());
                otFieldGroupAp.getItems().add(textFieldAp);
            }
            entryAp.getItems().add(otFieldGroupAp);
        }
    }

    /**
     * Fills both maps from the page cache when both cached strings are present; otherwise it
     * queries them and caches both under recordId#dynaDimInfos and recordId#orgTeamDimInfo. The
     * suppressed warnings cover the raw Map.class deserialisation.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void getInitDims(String recordId, Map<String, String> dynaDimInfos,
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo) {
        IPageCache pageCache = getPageCache();
        String dynaDimKey = recordId + "#" + "dynaDimInfos";
        String otDimKey = recordId + "#" + "orgTeamDimInfo";
        String dynaDimInfoStr = pageCache.get(dynaDimKey);
        String otDimInfoStr = pageCache.get(otDimKey);

        // A cache hit needs both strings; if either is missing, both maps are rebuilt and
        // overwritten.
        if (HRStringUtils.isNotEmpty(dynaDimInfoStr) && HRStringUtils.isNotEmpty(otDimInfoStr)) {
            dynaDimInfos.putAll(SerializationUtils.fromJsonString(dynaDimInfoStr, Map.class));
            orgTeamDimInfo
                .putAll(SerializationUtils.fromJsonString(otDimInfoStr, Map.class));
        } else {
            queryInitDimensions(recordId, dynaDimInfos, orgTeamDimInfo);
            pageCache.put(dynaDimKey, SerializationUtils.toJsonString(dynaDimInfos));
            pageCache.put(otDimKey, SerializationUtils.toJsonString(orgTeamDimInfo));
        }

    }

    /**
     * Collects the dimensions used by the record's rows, then orders them. Plain dimensions follow
     * getDimList order, and org-team types follow their creation time. Both output maps are filled
     * in place.
     */
    private void queryInitDimensions(String recordId, Map<String, String> dimInfo,
        LinkedHashMap<String, LinkedHashMap<String, String>> orgTeamDimInfo) {
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");

        DynamicObject record = permInitRecordHelper.queryOne(recordId);
        DynamicObjectCollection dataCol = record.getDynamicObjectCollection("roledataentry");
        List<DynamicObjectCollection> dimValCol = dataCol.stream().map(rt -> rt.getDynamicObjectCollection("roledatavalentry"))
            .collect(Collectors.toList());
        Set<String> dimNum = Sets.newHashSetWithExpectedSize(dimValCol.size());
        // 非组织团队维度的id与名称,dimInfo中的值必须从这里来
        Map<String, String> tempDimInfo = Maps.newHashMapWithExpectedSize(dimValCol.size());
        // 收集组织团队类型id,用于查询排序
        List<Long> structIds = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObjectCollection col : dimValCol) {
            for (DynamicObject dimRow : col) {
                String dimName = dimRow.getString("rdata_dimension.name");
                // The dimension number is collected before the empty-name check, so a dimension
                // with no name still narrows the getDimList query.
                dimNum.add(dimRow.getString("rdata_dimension.number"));
                if (HRStringUtils.isEmpty(dimName)) {
                    continue;
                }
                String datasource = dimRow.getString("rdata_dimension.datasource");
                String dimId = dimRow.getString("rdata_dimension.id");
                // Non-org-team dimensions are first held in tempDimInfo; only enabled ones reach
                // dimInfo below.
                if (!HRStringUtils.equals(datasource, "orgteam")) {
                    tempDimInfo.put(dimId, dimName);
                } else {
                    // 当维度类型为组织团队时，需收集其对应的组织团队类型：key:组织团队维度的ID#组织团队维度名称,
                    // value:<组织团队维度id#组织团队类型id, 组织团队类型名称>
                    DynamicObject stType = dimRow.getDynamicObject("rdata_structproject");
                    if (Objects.nonNull(stType)) {
                        String otId = stType.getString("id");
                        String otName = stType.getString("name");
                        String id = dimId + "#" + dimName;

                        // Repeated rows for the same dimension and team type collapse to one entry
                        // because the inner map is keyed by dimId#typeId.
                        LinkedHashMap<String, String> otMap = orgTeamDimInfo.computeIfAbsent(id, key -> Maps.newLinkedHashMapWithExpectedSize(16));
                        otMap.put(dimId + "#" + otId, otName);
                        structIds.add(Long.valueOf(otId));
                    }
                }
            }
        }
        // 查询启用的维度，按排序更新dimInfo
        List<DynamicObject> dimList = getDimList(dimNum);
        // dimInfo gets an entry for each enabled dimension whose name was seen among plain
        // dimensions, inserted in getDimList order so columns appear sorted.
        for (DynamicObject dim : dimList) {
            String dimName = dim.getString("name");
            String dimId = dim.getString("id");
            if (tempDimInfo.containsValue(dimName)) {
                dimInfo.put(dimId, dimName);
            }
        }
        // 查询组织团队类型
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Loads the collected team types not in enable state "10", ordered by createtime.
        DynamicObject[] sortedStruct = serviceHelper.query("id,name,number,otclassify.teamtype",
            new QFilter[] {new QFilter("id", "in", structIds), new QFilter("enable", "!=", "10")}, "createtime");
        // 排序组织团队维度
        LinkedHashMap<String, LinkedHashMap<String, String>> tempOrgTeamDimInfo = Maps.newLinkedHashMapWithExpectedSize(16);
        // 按组织团队类型的创建时间排序
        for (DynamicObject dynamicObject : sortedStruct) {
            // For each type in creation order, every dimension key gets an inner map, and entries
            // whose type name equals this type's name are copied in, so inner maps end up in type
            // creation order.
            String structName = dynamicObject.getString("name");
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : orgTeamDimInfo.entrySet()) {
                String dimId = entry.getKey();
                // 当前维度的组织团队类型是否已经存在
                LinkedHashMap<String, String> otMap = tempOrgTeamDimInfo.computeIfAbsent(dimId, key -> Maps.newLinkedHashMapWithExpectedSize(16));
                for (Map.Entry<String, String> structEntry : entry.getValue().entrySet()) {
                    String value = structEntry.getValue();
                    if (HRStringUtils.equals(structName, value)) {
                        otMap.put(structEntry.getKey(), structName);
                    }
                }
            }
        }
        // The caller's map is replaced in place with the re-ordered content; types not returned by
        // the query drop out.
        orgTeamDimInfo.clear();
        orgTeamDimInfo.putAll(tempOrgTeamDimInfo);
    }

    /**
     * Returns enabled dimensions, limited to the given numbers unless the set is null, ordered by
     * datasource group, then system-preset first, then createtime.
     */
    public List<DynamicObject> getDimList(Set<String> dimNumberSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        // 过滤已启用状态
        QFilter qFilter = new QFilter("enable", "=", "1");
        // A null set means no number filter, so every enabled dimension is returned.
        if (null != dimNumberSet) {
            qFilter.and(new QFilter("number", "in", dimNumberSet));
        }
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        // 按业务数据源进行分组 datasource: orgteam,basedata,hrbu,enum排序
        List<String> typeListWithSort = Lists.newArrayList("orgteam", "basedata", "hrbu", "enum");
        // Groups are ordered orgteam, basedata, hrbu, enum; e.g. basedata (1) against enum (3)
        // gives -2, so basedata comes first. Any other datasource maps to 999, so all such
        // datasources compare equal and share one TreeMap group.
        Map<String, List<DynamicObject>> dimGroup =
            Maps.newTreeMap((k1, k2) -> {
                int index1 = typeListWithSort.indexOf(k1);
                int index2 = typeListWithSort.indexOf(k2);
                index1 = index1 == -1 ? 999 : index1;
                index2 = index2 == -1 ? 999 : index2;
                return index1 - index2;
            });
        // Each dimension is appended to its datasource group, creating the list on first use.
        for (DynamicObject result : results) {
            String type = result.getString("datasource");
            List<DynamicObject> dimList = dimGroup.getOrDefault(type, Lists.newArrayListWithExpectedSize(results.length));
            dimList.add(result);
            dimGroup.put(type, dimList);
        }
        List<DynamicObject> dimList = Lists.newArrayListWithExpectedSize(results.length);

        // 对同数据源中的进行排序
        for (Map.Entry<String, List<DynamicObject>> entry : dimGroup.entrySet()) {

            // Inside a group, system-preset dimensions come first; dimensions with the same preset
            // flag are ordered by ascending createtime.
            entry.getValue().sort((x1, x2) -> {
                boolean x1Sys = x1.getBoolean("issyspreset");
                boolean x2Sys = x2.getBoolean("issyspreset");
                Date createTime1 = x1.getDate("createtime");
                Date createTime2 = x2.getDate("createtime");
                // 如果都是系统预设或非系统预设，按创建时间顺序排列,否则系统预设在前
                if (x1Sys == x2Sys) {
                    return createTime1.compareTo(createTime2);
                } else {
                    if (x1Sys) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
            dimList.addAll(entry.getValue());
        }

        return dimList;
    }

    /**
     * Gives the three fixed column keys with their localized captions, in display order.
     */
    private Map<String, String> buildRegularColInfo() {
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        regularColInfo.put("rdata_rolename", ResManager.loadKDString("角色", "PermRoleInitDrPlugin_0", "hrmp-hrcs-formplugin"));
        regularColInfo.put("rdata_bucafunc", ResManager.loadKDString("职能类型", "PermRoleInitDrPlugin_1", "hrmp-hrcs-formplugin"));
        regularColInfo.put("rdata_orgrange",
            ResManager.loadKDString("业务组织范围", "PermRoleInitDrPlugin_2", "hrmp-hrcs-formplugin"));
        return regularColInfo;
    }

    /**
     * Adds one text column per map entry, in the map's iteration order.
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> colInfo) {
        for (Map.Entry<String, String> col : colInfo.entrySet()) {
            String key = col.getKey();
            String name = col.getValue();
            EntryFieldAp apMat = createTextFieldAp(key, name);
            entryAp.getItems().add(apMat);
        }

    }

    /**
     * Builds one column appearance whose id and key, and those of its TextField, all equal the
     * given key, so the column, field and registered property share one key.
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
        EntryFieldAp apMat = new EntryFieldAp();
        apMat.setId(key);
        apMat.setKey(key);
        LocaleString localeName = new LocaleString(name);
        apMat.setName(localeName);
        TextField textField = new TextField();
        textField.setKey(key);
        textField.setId(key);
        textField.setName(localeName);
        apMat.setField(textField);
        return apMat;
    }
}
