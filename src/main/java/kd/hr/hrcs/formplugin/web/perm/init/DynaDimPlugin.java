/*
 * Builds and fills a grid of permission-initialisation rows whose columns are partly fixed and
 * partly derived from the dimensions stored in one init record, identified by the "recordId"
 * custom parameter. The form lifecycle drives the work in order: getEntityType registers a text
 * property for every column key, loadCustomControlMetas and beforeBindData build the same column
 * layout for the client and the server view, and only then are rows created and filled. Column
 * keys are shared across these steps: the regular keys from buildRegularColInfo, plain dimension
 * ids, and "dimId#projectId" keys for org-team dimensions. The dimension maps are kept in the page
 * cache under keys built from the record id. When no record id is passed, every step falls back to
 * the form's original behaviour.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 权限初始化动态指定列和纳入授权子行
 */
@ExcludeFromJacocoGeneratedReport
public class DynaDimPlugin extends HRDynamicFormBasePlugin {
    /**
     * Used to log a failed entity-type clone and to dump the collected dimension values before
     * they are painted.
     */
    private static final Log LOGGER = LogFactory.getLog(DynaDimPlugin.class);

    /**
     * Sends the client the column metadata for the dynamic grid. The "id" put into the map must
     * equal the grid key "userdimentrymodel" that beforeBindData looks up, so both sides describe
     * the same control.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        String recordId = (String) customParams.get("recordId");
        //没有初始化记录时不构建动态列
        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }
        // createEntryAp queries the record again on each call, so this layout and the runtime
        // controls built in beforeBindData come from the same data and stay in step.
        EntryAp entryAp = createEntryAp(recordId);
        //动态生成entryAP
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", "userdimentrymodel");
        // Only the "columns" part of the generated control is forwarded; the rest of the grid's
        // own metadata is left as designed.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * Swaps in an entity type that has a text property for every dynamic column key. Without these
     * properties, the setValue and getValue calls on those keys in paintDynaDimCols would have no
     * field to address.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String recordId = (String) this.getView().getFormShowParameter().getCustomParam("recordId");

        //没有初始化记录时使用原始实体类型
        if (HRStringUtils.isEmpty(recordId)){
            super.getEntityType(args);
        }else {
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                // Properties are registered on the clone, and that clone becomes the form's entity
                // type. If cloning throws, the error message is logged and the clone stays null.
                newMainType = (MainEntityType)oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }

            registerEntityType(newMainType,recordId);
            args.setNewEntityType(newMainType);
        }
    }

    /**
     * Adds the runtime field controls for the dynamic columns to the grid, then loads and paints
     * the record's data. Runs only when a record id is present.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String recordId = (String) this.getView().getFormShowParameter().getCustomParam("recordId");

        if (HRStringUtils.isNotEmpty(recordId)) {
            EntryAp entryAp = createEntryAp(recordId);
            IFormView formView = this.getView();
            EntryGrid entryGrid = (EntryGrid) formView.getControl("userdimentrymodel");
            // The built container's items are one field edit per column or column group, in the
            // order createEntryAp added them.
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            entryGrid.getItems().addAll(fieldEdits);
            //必须加
            this.getView().createControlIndex(entryGrid.getItems());
            paintInitData(recordId);
        }
    }

    /**
     * 构建初始化头、行数据
     *
     * @param recordId
     */
    private void paintInitData(String recordId) {
        // Loads the init record by its id; paintDimEntry reads both its user rows and their nested
        // dimension-value rows.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = serviceHelper.queryOne(recordId);
        paintDimEntry(initRecord);
    }

    /**
     * 构建初始化动态维度列表以及纳入授权分录的子行数据
     * 1.构建动态维度列表
     * 2.构建纳入授权分录的子行
     *
     * @param initRecord
     */
    private void paintDimEntry(DynamicObject initRecord) {
        // Each element of userdimentry becomes one grid row. Every per-row list below receives
        // exactly one element per user row, so list index i always matches grid row i when
        // paintDynaDimCols fills cells.
        DynamicObjectCollection dimCol = initRecord.getDynamicObjectCollection("userdimentry");
        // The field order here must match the order of values passed to addRow below: user, org,
        // role, member-range property, function type, org range, valid start, valid end.
        TableValueSetter dimValueSetter = new TableValueSetter("dim_usermodel", "dim_fileorgmodel",
                "dim_rolemodel", "dim_customenablemodel", "dim_bucafuncmodel",
                "dim_orgrangemodel", "dim_validstartmodel", "dim_validendmodel");
        // Row creation runs between beginInit and endInit at the end of the loop; paintDynaDimCols
        // opens its own init block for the cell values.
        this.getModel().beginInit();
        List<Map<Long, List<String>>> dimValList = new ArrayList<>(10);
        List<Map<Long, List<String>>> dimValListContainsSub = new ArrayList<>(10);
        List<Map<Long,List<Long>>> dimValListWithDynaCond = new ArrayList<>(10);
        List<Map<String,List<Long>>> orgTeamDimValListWithDynaCond = new ArrayList<>(10);
        // Merges the value ids of every row per dimension, so display names for all rows can be
        // resolved in one structDimInfo call.
        Map<Long, List<String>> allDimValList = new HashMap<>(16);
        List<Map<String, List<String>>> otDimValList = new ArrayList<>(10);
        ArrayList<Map<String, List<String>>> otDimValListContainsSub = Lists.newArrayListWithCapacity(16);
        List<List<String>> isAllDimValList = new ArrayList<>(10);
        Map<String, String> customizableInfo = new HashMap<>(2);
        // Only the codes "0" and "1" have a label; any other dim_customenable value puts null into
        // that cell.
        customizableInfo.put("0", ResManager.loadKDString("与角色范围一致", "DynaDimPlugin_10", "hrmp-hrcs-formplugin", new Object[0]));
        customizableInfo.put("1", ResManager.loadKDString("自定义范围", "DynaDimPlugin_11", "hrmp-hrcs-formplugin", new Object[0]));
        // Rows whose function-type id has no match get a single space instead of a name.
        Map<Long, String> bucaFuncNames = queryAllBucaFuncNames();
        for (DynamicObject dimRow : dimCol) {
            String userName = dimRow.getString("dim_user.name");
            String orgName = dimRow.getString("dim_fileorg.name");
            String roleName = dimRow.getString("dim_role.name");
            String buName = bucaFuncNames.getOrDefault(dimRow.getLong("dim_bucafunc.id")," ");
            DynamicObjectCollection orgRange = dimRow.getDynamicObjectCollection("dim_orgrange");
            String orgRangeContainsSub = dimRow.getString("dim_orgcontainssubstr");
            String orgRangeInfo = PermInitServiceHelper.getOrgInfo(dimRow, orgRange, orgRangeContainsSub);
            String validStart = dimRow.getString("dim_validstart");
            String validEnd = dimRow.getString("dim_validend");
            // The validity strings keep only their first 10 characters; empty or null strings are
            // passed through unchanged.
            dimValueSetter.addRow(new Object[]{userName, orgName, roleName,
                    customizableInfo.get(dimRow.getString("dim_customenable")), buName, orgRangeInfo,
                    HRStringUtils.isNotEmpty(validStart)?validStart.substring(0,10):validStart,
                    HRStringUtils.isNotEmpty(validEnd)?validEnd.substring(0,10):validEnd});
            DynamicObjectCollection dimValCol = dimRow.getDynamicObjectCollection("userdimvalueentry");
            //用于存放当前这一行的指标id与值
            Map<Long, List<String>> temp = new HashMap<>(16);
            // Org-team values of this row, keyed "dimId#projectId" so they land in the project's
            // column rather than the dimension's own column.
            Map<String,List<String>> tempOt = new HashMap<>(16);
            // Column keys in this row that show "ALL" instead of listed values.
            List<String> isAllTemp = new ArrayList<>(dimValCol.size());
            //用于存放当前这一行的指标id与包含下级的值信息
            HashMap<Long, List<String>> containsSubTempMap = Maps.newHashMapWithExpectedSize(16);
            //用于存放当前这一行的指标id与动态条件id
            HashMap<Long, List<Long>> dynaCondTempMap = Maps.newHashMapWithExpectedSize(16);
            // Dynamic-condition ids of org-team dimensions, keyed "dimId#projectId" like tempOt.
            HashMap<String, List<Long>> orgTeamdynaCondTempMap = Maps.newHashMapWithExpectedSize(16);
            // Include-subordinate tokens parallel to tempOt, one "valueId_0" or "valueId_1" per
            // value, in the same order.
            HashMap<String, List<String>> containsSubtempOtMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dimVal : dimValCol) {
                //指标id、指标值id、是否包含下级
                Long dimId = dimVal.getLong("dim_dimension.id");
                String dimValId = dimVal.getString("dim_dimval");
                String datasource = dimVal.getString("dim_dimension.datasource");
                boolean isAll = dimVal.getBoolean("dim_isall");
                boolean containsSub = dimVal.getBoolean("dim_containssub");
                String dim_valtype = dimVal.getString("dim_valtype");
                Long dim_dynacond = dimVal.getLong("dim_dynacond.id");
                // Value type "2" marks a dynamic-condition entry. It is recorded only in the
                // condition maps and skipped by continue, so it never enters the ALL list or the
                // value lists.
                if (HRStringUtils.equals("2",dim_valtype)){
                    if (HRStringUtils.equals(datasource, "orgteam")) {
                        String otClassId = dimVal.getString("dim_structproject.id");
                        // For dimension 101 and project 7 the key is "101#7", the same form as the
                        // column keys that queryInitDimensions builds, so the condition names
                        // later land in that project's column.
                        String id = dimId + "#" + otClassId;
                        List<Long> orgTeamListTemp = orgTeamdynaCondTempMap.get(id);
                        if (null == orgTeamListTemp) {
                            orgTeamListTemp = new ArrayList<>(10);
                            orgTeamListTemp.add(dim_dynacond);
                            orgTeamdynaCondTempMap.put(id, orgTeamListTemp);
                        } else {
                            orgTeamListTemp.add(dim_dynacond);
                        }
                    } else {
                        List<Long> valDynaCond = dynaCondTempMap.get(dimId);
                        if (null == valDynaCond) {
                            valDynaCond = new ArrayList<>(10);
                            valDynaCond.add(dim_dynacond);
                            dynaCondTempMap.put(dimId, valDynaCond);
                        } else {
                            valDynaCond.add(dim_dynacond);
                        }
                    }
                    continue;
                }
                // An ALL entry records only the column key; its value id is not added to temp, so
                // the column shows "ALL" and not names.
                if (isAll){
                    String otClassId = dimVal.getString("dim_structproject.id");
                    // an org-team dimension's ALL goes to its project's column, as its values do
                    isAllTemp.add(HRStringUtils.equals(datasource, "orgteam") && HRStringUtils.isNotEmpty(otClassId)
                            ? dimId + "#" + otClassId : String.valueOf(dimId));
                }else {
                    // vals and valContainsSubs are parallel lists: entry i of one pairs with entry
                    // i of the other. For example, value "55" with include-subordinates set adds
                    // "55" and "55_1". paintDynaDimCols reads both lists by the same index.
                    List<String> vals = temp.get(dimId);
                    List<String> valContainsSubs = containsSubTempMap.get(dimId);
                    if (null == vals) {
                        vals = new ArrayList<>(10);
                        vals.add(dimValId);
                        if (valContainsSubs == null) {
                            valContainsSubs = new ArrayList<>(10);
                        }
                        String containsSubStr = containsSub ? "1" : "0";
                        valContainsSubs.add(dimValId + "_" + containsSubStr);
                        temp.put(dimId, vals);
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

                    //管理组织团队类型指标
                    if (HRStringUtils.equals(datasource, "orgteam")) {
                        // Org-team values were already added to temp above, so their names are
                        // still resolved through allDimValList. They are copied here per project,
                        // but only when a project id is set; values without one stay only in temp.
                        String otClassId = dimVal.getString("dim_structproject.id");
                        if (HRStringUtils.isNotEmpty(otClassId)) {
                            String id = dimId + "#" + otClassId;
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
            //构建所有动态维度与值的Map
            for (Map.Entry<Long, List<String>> entry : temp.entrySet()) {
                // Lists.newArrayList copies the first row's list, so later addAll calls for other
                // rows do not change the list held in that row's temp map.
                Long key = entry.getKey();
                List<String> value = entry.getValue();
                List<String> dimVals = allDimValList.get(key);
                if (null == dimVals) {
                    allDimValList.put(key, Lists.newArrayList(value));
                } else {
                    dimVals.addAll(value);
                }
            }
            // Each list gets this row's map even when it is empty, keeping every list the same
            // length as the user rows.
            dimValList.add(temp);
            dimValListContainsSub.add(containsSubTempMap);
            otDimValList.add(tempOt);
            otDimValListContainsSub.add(containsSubtempOtMap);
            dimValListWithDynaCond.add(dynaCondTempMap);
            orgTeamDimValListWithDynaCond.add(orgTeamdynaCondTempMap);
            isAllDimValList.add(isAllTemp);
        }
        //构建初始化动态维度列表
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Creates one grid row per addRow call; the per-row lists are then addressed by that same
        // row index.
        model.batchCreateNewEntryRow("userdimentrymodel", dimValueSetter);
        this.getModel().endInit();

        // Logs the merged values and the per-row plain and org-team value maps before they are
        // turned into display text.
        LOGGER.info("allDimValList = {},  dimValList = {}, otDimValList = {} ",allDimValList,dimValList,otDimValList);
        //构建纳入授权分录的子行
        paintDynaDimCols(allDimValList, dimValList, otDimValList, isAllDimValList, dimValListContainsSub,otDimValListContainsSub,dimValListWithDynaCond,orgTeamDimValListWithDynaCond);
    }

    /**
     * 构建纳入授权分录的子行
     * @param allDimValList
     * @param dimValList
     */
    private void paintDynaDimCols(Map<Long, List<String>> allDimValList, List<Map<Long, List<String>>> dimValList, List<Map<String, List<String>>> otDimValList, List<List<String>> isAllDimValList, List<Map<Long, List<String>>> dimValListContainsSub, ArrayList<Map<String, List<String>>> otDimValListContainsSub, List<Map<Long, List<Long>>> dimValListWithDynaCond, List<Map<String, List<Long>>> orgTeamDimValListWithDynaCond) {
        // structDimInfo maps each dimension id to a map from value id to a Pair whose key is used
        // as the display name; condition names come from a separate id-to-name map.
        Map<Long, Map<String, Pair<String, String>>> allDimInfo = PermInitServiceHelper.structDimInfo(allDimValList);
        Map<Long,String> allDynaCondNameMap = PermInitServiceHelper.getAllDynaCondNameMap();
        this.getModel().beginInit();
        // Multiple names in one cell are joined with this separator, such as "A;B".
        String separator = ";";
        for (int index = 0; index < dimValList.size(); index++) {
            Map<Long, List<String>> valMap = dimValList.get(index);
            Map<Long, List<String>> valMapContainsSub = dimValListContainsSub.get(index);
            Map<String, List<String>> otValMapContainsSub = otDimValListContainsSub.get(index);
            Map<String, List<String>> otValMap = otDimValList.get(index);
            Map<Long,List<Long>> dimValWithDynaCondMap = dimValListWithDynaCond.get(index);
            Map<String,List<Long>> orgTeamDimValWithDynaCondMap = orgTeamDimValListWithDynaCond.get(index);
            final int finalIndex = index;
            // Sets "ALL" in each listed column of this row; finalIndex exists because the lambda
            // can only capture an effectively final variable.
            isAllDimValList.get(index).forEach(it-> this.getModel().setValue(it,"ALL",finalIndex));
            // Parses the dimension ids out of the "dimId#projectId" keys, turning "101#7" into
            // 101. These dimensions are left out of the plain-column loop, because their values
            // are shown under project columns.
            List<Long> otDimIds = otValMap.keySet().stream().map(it -> Long.valueOf(it.split("#")[0])).collect(Collectors.toList());
            for (Map.Entry<Long, List<String>> valEntry : valMap.entrySet()) {
                Long dimId = valEntry.getKey();
                List<String> valEntryContainsSub = valMapContainsSub.get(dimId);
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(dimId);
                // A dimension with no name information is skipped, so its column stays empty or
                // keeps the "ALL" set above.
                if (!MapUtils.isEmpty(valInfo) && !otDimIds.contains(dimId)) {
                    List<String> value = valEntry.getValue();
                    ArrayList<String> valueContainsSub = Lists.newArrayListWithCapacity(16);
                    // Walks values and tokens by the same index. With values ["55","56"], tokens
                    // ["55_1","56_0"] and names A and B, the cell becomes A with the
                    // include-subordinates suffix, then ";B". Values missing from valInfo are left
                    // out.
                    for (int i = 0; i < value.size(); i++) {
                        String dimVal = value.get(i);
                        String dimValContainsSub = valEntryContainsSub.get(i);
                        if (dimValContainsSub.contains("_1")) {
                            if (valInfo.containsKey(dimVal)) {
                                String valName = valInfo.get(dimVal).getKey();
                                valueContainsSub.add(ResManager.loadKDString("%s<包含下级>", "PermRoleInitDrPlugin_3", "hrmp-hrcs-formplugin", new Object[]{valName}));
                            }
                        } else {
                            if (valInfo.containsKey(dimVal)) {
                                String valName = valInfo.get(dimVal).getKey();
                                valueContainsSub.add(valName);
                            }
                        }
                    }
                    // Writes under the dimension id as the column key; if no value had a name, the
                    // cell gets an empty string.
                    this.getModel().setValue(String.valueOf(dimId), String.join(separator, valueContainsSub), index);
                }
            }

            //动态条件列填值
            for (Map.Entry<Long,List<Long>> valDynaEntry : dimValWithDynaCondMap.entrySet()){
                Long dimId = valDynaEntry.getKey();
                if (otDimIds.contains(dimId)) continue;
                List<Long> dynaValues = valDynaEntry.getValue();
                ArrayList<String> dynaValueName = Lists.newArrayListWithCapacity(16);
                for (Long dynacondId : dynaValues){
                    dynaValueName.add(allDynaCondNameMap.get(dynacondId));
                }
                // Reads the current cell so existing names are kept, giving "A;B" + ";" + the
                // condition names.
                String subEntryValue = (String)this.getModel().getValue(String.valueOf(dimId),index);
                if (HRStringUtils.isEmpty(subEntryValue)){
                    this.getModel().setValue(String.valueOf(dimId), String.join(separator, dynaValueName), index);
                }else {
                    this.getModel().setValue(String.valueOf(dimId),subEntryValue + separator + String.join(separator, dynaValueName), index);
                }
            }


            // Fills each org-team project column with the same include-subordinates rendering used
            // for plain dimensions, looking up names under the dimension id before the "#".
            for (Map.Entry<String, List<String>> otValEntry : otValMap.entrySet()) {
                String key = otValEntry.getKey();
                // The token list is fetched by the same "dimId#projectId" key, so entry i pairs
                // with value i.
                List<String> otValues = otValMapContainsSub.get(key);
                String dimIdStr = key.split("#")[0];
                Map<String, Pair<String, String>> valInfo = allDimInfo.get(Long.valueOf(dimIdStr));
                // No name information for the dimension leaves the project column unfilled.
                if (MapUtils.isEmpty(valInfo)) continue;
                List<String> value = otValEntry.getValue();
                ArrayList<String> otValueContainsSubList = Lists.newArrayListWithCapacity(16);
                for (int i = 0; i < value.size(); i++) {
                    String otValue = value.get(i);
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
                this.getModel().setValue(key, String.join(separator, otValueContainsSubList), index);
            }

            // Org-team condition names are appended to the project column after the value names
            // written just above.
            for (Map.Entry<String,List<Long>> valDynaEntry : orgTeamDimValWithDynaCondMap.entrySet()){
                String key = valDynaEntry.getKey();
                List<Long> dynaValues = valDynaEntry.getValue();
                ArrayList<String> dynaValueName = Lists.newArrayListWithCapacity(16);
                for (Long dynacondId : dynaValues){
                    dynaValueName.add(allDynaCondNameMap.get(dynacondId));
                }
                String subEntryValue = (String)this.getModel().getValue(key,index);
                if (HRStringUtils.isEmpty(subEntryValue)){
                    this.getModel().setValue(key, String.join(separator, dynaValueName), index);
                }else {
                    this.getModel().setValue(key,subEntryValue + separator + String.join(separator, dynaValueName), index);
                }
            }

        }
        // Closes the init block opened at the start of this method.
        this.getModel().endInit();
    }


    /**
     * 构建动态分录
     *
     * @param recordId
     * @return
     */
    private EntryAp createEntryAp(String recordId) {
        // Columns appear in the order they are added: the regular columns in buildRegularColInfo
        // order, then the org-team groups, then the plain dimension columns. The last two follow
        // HashMap iteration order.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        Map<String, String> dimensionInfos = new HashMap<>(16);
        Map<String, Map<String, String>> orgTeamDimInfo = new HashMap<>(16);
        //获取指标id：指标名称
        queryInitDimensions(recordId, dimensionInfos, orgTeamDimInfo);
        //判断数据中是否有任何一行有填写业务组织范围 没有就隐藏动态表单的业务组织范围字段
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = permInitRecordHelper.queryOne(recordId);
        DynamicObjectCollection userDimCol = recordItem.getDynamicObjectCollection("userdimentry");
        // The org-range column is shown only when at least one user row has a non-empty
        // dim_orgrange collection.
        boolean hasOrg = userDimCol.stream().anyMatch(it -> it.getDynamicObjectCollection("dim_orgrange").size() > 0);
        //构建常规列表
        Map<String, String> regularColInfo = buildRegularColInfo();
        dynaAddColumn(entryAp, regularColInfo, hasOrg);
        //构建管理组织团队维度列及动态维度列
        createOtDim(entryAp, orgTeamDimInfo);
        dynaAddColumn(entryAp, dimensionInfos);
        return entryAp;
    }

    /**
     * Adds one field group per "dimId#dimName" key, headed by the dimension name, and inside it
     * one text column per project keyed "dimId#projectId" and titled with the project name.
     */
    private void createOtDim(EntryAp entryAp, Map<String, Map<String, String>> orgTeamDimInfo) {
        if (MapUtils.isEmpty(orgTeamDimInfo)) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> dimEntry : orgTeamDimInfo.entrySet()) {
            String key = dimEntry.getKey();
            String[] dimInfos = key.split("#");
            EntryFieldGroupAp otFieldGroupAp = new EntryFieldGroupAp();
            otFieldGroupAp.setId(key);
            otFieldGroupAp.setKey(key);
            // The part after the first "#" is the dimension name placed into the key by
            // queryInitDimensions.
            otFieldGroupAp.setName(new LocaleString(dimInfos[1]));
            Map<String, String> otMap = dimEntry.getValue();
            for (Map.Entry<String, String> otEntry : otMap.entrySet()) {
                String otKey = otEntry.getKey();
                EntryFieldAp textFieldAp = createTextFieldAp(otKey, otEntry.getValue());
                otFieldGroupAp.getItems().add(textFieldAp);
            }
            entryAp.getItems().add(otFieldGroupAp);
        }
    }

    /**
     * Builds a grid column whose id, key and text-field key all equal the given key. This lets
     * setValue and getValue by that key reach both the property registered in registerEntityType
     * and this column.
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
        EntryFieldAp apMat;
        apMat = new EntryFieldAp();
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

    /**
     * 构建纳入授权分录的动态维度列
     *
     * @param dimInfo
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> dimInfo) {

        // Adds one visible text column per entry, keyed by dimension id and titled with the
        // dimension name.
        for (Map.Entry<String, String> dim : dimInfo.entrySet()) {
            String key = dim.getKey();
            String name = dim.getValue();
            EntryFieldAp apMat = createTextFieldAp(key, name);
            entryAp.getItems().add(apMat);
        }
    }

    /**
     * Adds the regular columns and hides some of them. The validity-date columns are hidden when
     * PermCommonUtil reports validity time as disabled, and the org-range column is hidden when no
     * row has an org range.
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> dimInfo, boolean hasOrg) {

        for (Map.Entry<String, String> dim : dimInfo.entrySet()) {
            String key = dim.getKey();
            String name = dim.getValue();
            EntryFieldAp apMat = createTextFieldAp(key, name);
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            if ((HRStringUtils.equals("dim_validstartmodel", key) || HRStringUtils.equals("dim_validendmodel", key)) && !enableValidateTime) {
                apMat.setInvisible(true);
            }
            if (HRStringUtils.equals("dim_orgrangemodel", key) && !hasOrg) {
                apMat.setInvisible(true);
            }
            entryAp.getItems().add(apMat);
        }
    }



    /**
     * Registers a non-persisted text property on the grid's entry type for every regular key,
     * every org-team project key and every plain dimension key. These are the same keys
     * createEntryAp turns into columns.
     */
    private void registerEntityType(MainEntityType newMainType, String recordId) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("userdimentrymodel");
        Map<String, String> regularColInfo = buildRegularColInfo();
        regularColInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        Map<String, String> dynaDimInfos = new HashMap<>(16);
        Map<String, Map<String, String>> orgTeamDimInfo = new HashMap<>(16);
        // Uses the page-cached dimension maps when present, so repeated entity-type requests avoid
        // querying the record again.
        this.getInitDims(recordId, dynaDimInfos, orgTeamDimInfo);
        for (Map<String, String> otMap : orgTeamDimInfo.values()) {
            otMap.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        }
        dynaDimInfos.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
    }

    /**
     * Both cached JSON strings must be non-empty to be used; otherwise both maps are rebuilt from
     * the record and cached together under keys prefixed with the record id.
     */
    private void getInitDims(String recordId, Map<String, String> dynaDimInfos, Map<String, Map<String, String>> orgTeamDimInfo) {
        IPageCache pageCache = this.getPageCache();
        String dynaDimKey = recordId + "#" + "dynaDimInfos";
        String otDimKey = recordId + "#" + "orgTeamDimInfo";
        String dynaDimInfoStr = pageCache.get(dynaDimKey);
        String otDimInfoStr = pageCache.get(otDimKey);
        if (HRStringUtils.isNotEmpty(dynaDimInfoStr) && HRStringUtils.isNotEmpty(otDimInfoStr)) {
            // The JSON is read back as plain maps and cast to string-keyed maps.
            dynaDimInfos.putAll((Map<String, String>) SerializationUtils.fromJsonString(dynaDimInfoStr, Map.class));
            orgTeamDimInfo.putAll((Map<String, Map<String, String>>) SerializationUtils.fromJsonString(otDimInfoStr, Map.class));
        } else {
            //获取指标id：指标名称
            queryInitDimensions(recordId, dynaDimInfos, orgTeamDimInfo);
            pageCache.put(dynaDimKey, SerializationUtils.toJsonString(dynaDimInfos));
            pageCache.put(otDimKey, SerializationUtils.toJsonString(orgTeamDimInfo));
        }
    }

    /**
     * Fills two maps from every dimension-value row of every user row. Rows without a dimension
     * name are skipped. Plain dimensions map id to name, with duplicates overwriting the same
     * entry. Org-team rows that have a project are grouped: dimension 101 named "Team" with
     * project 7 "P1" gives {"101#Team": {"101#7": "P1"}}. Org-team rows without a project add
     * nothing.
     */
    private void queryInitDimensions(String recordId, Map<String, String> dimInfo, Map<String, Map<String, String>> orgTeamDimInfo) {
        //查询初始化记录中各行的动态维度
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = permInitRecordHelper.queryOne(recordId);
        DynamicObjectCollection userDimCol = recordItem.getDynamicObjectCollection("userdimentry");
        List<DynamicObjectCollection> dimValCol = userDimCol.stream().map(rt -> rt.getDynamicObjectCollection("userdimvalueentry")).collect(Collectors.toList());
        for (DynamicObjectCollection col : dimValCol) {
            for (DynamicObject dimRow : col) {
                String dimName = dimRow.getString("dim_dimension.name");
                if (HRStringUtils.isEmpty(dimName)) {
                    continue;
                }
                String datasource = dimRow.getString("dim_dimension.datasource");
                String dimId = dimRow.getString("dim_dimension.id");
                if (!HRStringUtils.equals(datasource, "orgteam")) {
                    dimInfo.put(dimId, dimName);
                } else {
                    DynamicObject stType = dimRow.getDynamicObject("dim_structproject");
                    if (Objects.nonNull(stType)) {
                        String otId = stType.getString("id");
                        String otName = stType.getString("name");
                        String id = dimId + "#" + dimName;
                        Map<String, String> otMap = orgTeamDimInfo.computeIfAbsent(id, key -> Maps.newHashMapWithExpectedSize(16));
                        otMap.put(dimId + "#" + otId, otName);
                    }
                }
            }
        }
    }

    /**
     * 查询全部的职能类型
     *
     * @return Map<Long, String> key--职能类型id  value--职能类型名称
     */
    private Map<Long, String> queryAllBucaFuncNames() {
        // An empty filter array queries every function-type record; Collectors.toMap requires
        // distinct ids and non-null names.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject[] dys = serviceHelper.query(new QFilter[0]);
        return Arrays.stream(dys).collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("name")));
    }

    /**
     * 构建常规列表
     */
    private Map<String, String> buildRegularColInfo() {
        // A LinkedHashMap keeps insertion order, which sets the order of the regular columns. The
        // keys must match the TableValueSetter fields used in paintDimEntry and the keys checked
        // in dynaAddColumn.
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        regularColInfo.put("dim_usermodel", ResManager.loadKDString("用户", "DynaDimPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_fileorgmodel", ResManager.loadKDString("HR管理组织", "DynaDimPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_rolemodel", ResManager.loadKDString("角色", "DynaDimPlugin_14", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_validstartmodel", ResManager.loadKDString("有效开始日期", "DynaDimPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_validendmodel", ResManager.loadKDString("有效结束日期", "DynaDimPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_customenablemodel", ResManager.loadKDString("成员范围属性", "DynaDimPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_bucafuncmodel", ResManager.loadKDString("职能类型", "DynaDimPlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("dim_orgrangemodel", ResManager.loadKDString("业务组织范围", "DynaDimPlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
        return regularColInfo;
    }
}
