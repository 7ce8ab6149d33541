/*
 * Checks an uploaded role-permission workbook before import, and shows the import result once it
 * ends. checkTemplate streams the file once. For each recognised sheet it records the row-1 header
 * codes, the top rows of the dimension and data-range sheets, and how many role rows come after
 * row 4, and it removes each finished sheet from sheetSet. validate then compares those headers
 * with fixed required column sets and with the dimensions known to the environment, appending
 * every problem to content. handleBeforeEnd writes the per-sheet success and failure counts into
 * labels, and getSheetName joins a set of sheet names into one text.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.poi.ss.util.CellReference;
import org.xml.sax.SAXException;

/**
 * Hr 系统权限初始化----角色信息导入插件
 */
@ExcludeFromJacocoGeneratedReport
public class HRPermRoleImportStartPlugin extends PermImportStartBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(HRPermRoleImportStartPlugin.class);
    /**
     * Maps workbook sheet names to known template sheets; both handleRow and endDocument ask it
     * whether a sheet belongs to the role template.
     */
    PermRoleInitImportService roleInitImportService = new PermRoleInitImportService();
    /**
     * Header texts of error columns; checkErrorLine removes cells holding either text from the
     * second collected row, so they are not counted as columns without a header code.
     */
    private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin", new Object[0]);
    private String errCellValue2 = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin", new Object[0]);

    /**
     * Fills the caller's maps as a side effect, keyed by template sheet key: sheetFieldMap gets
     * the row-1 codes as a set, sheetIndexMap gets column index to code, and sheetDimMap gets the
     * top rows of the dimension and data-range sheets. validate reads all three maps afterwards.
     */
    @Override
    protected void checkTemplate(String localPath, Set<String> sheetSet, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap) throws Exception {
        FileInputStream inputStream = null;
        try {
            List<Map<Integer, String>> dimList = Lists.newArrayListWithExpectedSize(16);
            List<Map<Integer, String>> dataRangeList = Lists.newArrayListWithExpectedSize(16);
            // The local path goes through ImportFileUtil.checkUrl with "tempfile" before the file
            // is opened.
            inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)));
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    String sheetName = row.getSheetName();
                    String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(sheetName);
                    // Rows of sheets the service does not recognise are ignored, so extra sheets
                    // in the workbook never reach the maps or the role count.
                    boolean contains = roleInitImportService.containsValue(sheetName);
                    if (!contains) {
                        return;
                    }
                    // Rows with no cell data are skipped, so blank lines neither count as roles
                    // nor add empty maps to the collected rows.
                    if (row.getData().size() == 0) {
                        return;
                    }
                    // Row 1 holds the column codes; both maps are keyed by sheetKey, so a later
                    // sheet mapping to the same key would overwrite them.
                    if (row.getRowNum() == 1) {
                        sheetFieldMap.put(sheetKey, Sets.newHashSet(row.getData().values()));
                        sheetIndexMap.put(sheetKey, row.getData());
                        LOGGER.info("HRPermImportStartPlugin initFSheetData  sheetFieldMap:{}", sheetFieldMap);
                    }
                    // Rows arrive in order, so index 0 of each list is always the header row;
                    // checkDim and checkDataRange rely on this. The dimension sheet keeps rows 1
                    // to 3 and the data-range sheet keeps rows 1 to 4.
                    if ("importRoleDim".equals(sheetKey) && row.getRowNum() < 4) {
                        if (row.getRowNum() <= 4 && row.getRowNum() > 1) {
                            dimList.add(row.getData());
                            sheetDimMap.put("importRoleDim", dimList);
                        }
                        if (row.getRowNum() == 1) {
                            dimList.add(row.getData());
                            sheetDimMap.put("importRoleDim", dimList);
                            sheetIndexMap.put(sheetKey, row.getData());
                        }
                    }
                    if (row.getRowNum() < 5 && "importRoleDataRange".equals(sheetKey)) {
                        if (row.getRowNum() <= 5 && row.getRowNum() > 1) {
                            dataRangeList.add(row.getData());
                            sheetDimMap.put("importRoleDataRange", dataRangeList);
                        }
                        if (row.getRowNum() == 1) {
                            dataRangeList.add(row.getData());
                            sheetDimMap.put("importRoleDataRange", dataRangeList);
                            sheetIndexMap.put(sheetKey, row.getData());
                        }
                    }
                    // Rows after row 4 of the role list sheet count as roles, in the inherited
                    // count field; validate rejects more than 300.
                    if (PermRoleTemplateFieldMap.getRoleTemplateName("importRoleList").contains(sheetName) && row.getRowNum() > 4) {
                        count++;
                    }
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                    // After each sheet ends, the interrupt flag is cleared and the sheet's name is
                    // taken out of sheetSet if it is recognised, so sheetSet keeps only expected
                    // sheets that were never read.
                    setInterrupt(false);
                    String sheetName = roleInitImportService.dealSheetName(getSheetName());
                    boolean isContains = roleInitImportService.containsValue(sheetName);
                    LOGGER.info("HRPermRoleImportStartPlugin upload:{},isContains:{}", sheetName, isContains);
                    if (isContains) {
                        sheetSet.removeIf(it -> it.equals(sheetName));
                    }
                }
            });
        } catch (KDBizException kdBizException) {
            getView().showErrorNotification(kdBizException.getMessage());
            return;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Runs every check rather than stopping at the first failure, appending one localized message
     * per problem to content. It returns false if any check failed. It needs the maps that
     * checkTemplate filled.
     */
    @Override
    protected boolean validate(StringBuilder content, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap) {
        boolean checkResult = true;

        if (count > 300) {
            content.append(ResManager.loadKDString("“角色基本信息”数据超过300个角色，请分批导入。", "HRPermRoleImportStartPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
            checkResult = false;
        }

        // Each enabled language adds a required roleName_ and roleRemark_ column, suffixed with
        // the language number, to the role list sheet.
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();

        PermInitImportService permInitImportService = new PermInitImportService();
        // Dimension codes known to the environment; the dimension and data-range header codes are
        // looked up in these keys.
        Map<String, Long> dims = permInitImportService.getDims(true);

        // Each getter returns a new mutable set, which matters because the next lines add to these
        // sets and remove from them.
        Set<String> roleListSet = getRoleListField();
        Set<String> roleFuncPermSet = getRoleFuncPermField();
        Set<String> roleDimSet = getRoleDimField();
        Set<String> roleDataRangeSet = getRoleDataRangeField();
        Set<String> roleFieldSet = getRoleField();

        for (EnabledLang enabledLang : enabledLangList) {
            roleListSet.add("roleName_" + enabledLang.getNumber());
            roleListSet.add("roleRemark_" + enabledLang.getNumber());
        }

        Set<String> roleListExcelSet = sheetFieldMap.get("importRoleList");
        Set<String> roleFuncPermExcelSet = sheetFieldMap.get("importRoleFunc");
        Set<String> roleDimExcelSet = sheetFieldMap.get("importRoleDim");
        Set<String> roleDataRangeExcelSet = sheetFieldMap.get("importRoleDataRange");
        Set<String> roleFieldExcelSet = sheetFieldMap.get("importRoleFp");

        // After removeAll, the two sets hold only required columns missing from the workbook, so
        // any leftover means the template is out of date.
        roleListSet.removeAll(roleListExcelSet);
        roleFieldSet.removeAll(roleFieldExcelSet);
        if (roleListSet.size() > 0) {
            checkResult = false;
            content.append(ResManager.loadKDString("“角色基本信息”页签错误，请下载最新模板。", "HRPermRoleImportStartPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (checkFixField(roleFuncPermExcelSet, roleFuncPermSet)) {
            checkResult = false;
            content.append(ResManager.loadKDString("“角色功能权限”页签错误，请下载最新模板。", "HRPermRoleImportStartPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // errorDim and errorDataR stop the same message from being appended twice when a sheet
        // fails both its fixed-column check and its row-layout check.
        boolean errorDim = false;
        if (checkFixField(roleDimExcelSet, roleDimSet)) {
            checkResult = false;
            errorDim = true;
            content.append(ResManager.loadKDString("“角色维度”页签错误，请下载最新模板。", "HRPermRoleImportStartPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (!checkDim(sheetDimMap) && !errorDim) {
            checkResult = false;
            content.append(ResManager.loadKDString("“角色维度”页签错误，请下载最新模板。", "HRPermRoleImportStartPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        }
        boolean errorDataR = false;
        if (checkFixField(roleDataRangeExcelSet, roleDataRangeSet)) {
            checkResult = false;
            errorDataR = true;
            content.append(ResManager.loadKDString("“角色数据范围”页签错误，请下载最新模板。", "HRPermRoleImportStartPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (!checkDataRange(sheetDimMap) && !errorDataR) {
            checkResult = false;
            content.append(ResManager.loadKDString("“角色数据范围”页签错误，请下载最新模板。", "HRPermRoleImportStartPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
        }

        if (roleFieldSet.size() > 0) {
            checkResult = false;
            content.append(ResManager.loadKDString("“角色字段权限”页签错误，请下载最新模板。\n", "HRPermRoleImportStartPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // Removing the fixed columns leaves only the dimension columns in these sets. These are
        // the same set objects stored in sheetFieldMap, so the caller's map is changed too.
        roleDataRangeExcelSet.removeAll(roleDataRangeSet);
        roleDimExcelSet.removeAll(roleDimSet);
        Set<String> dimSet = Sets.newHashSetWithExpectedSize(roleDimExcelSet.size());
        for (String dimCode : roleDimExcelSet) {
            // For a code shaped like A#B only the part before the first "#" must be a known
            // dimension; other codes are trimmed before lookup.
            if (dimCode.contains("#")) {
                if (!dims.containsKey(dimCode.split("#")[0])) {
                    Map<Integer, String> integerStringMap = sheetIndexMap.get("importRoleDim");
                    // Reports a bad dimension column by its Excel letter when the header code can
                    // be found, otherwise by the raw code. The header map is inverted (code to
                    // column index), so the lookup is by code. CellReference letters are
                    // zero-based: index 0 gives "A", 2 gives "C", 27 gives "AB". As in addDimCode, of two
                    // columns with the same code the later one is reported.
                    Integer colIndex = integerStringMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k2)).get(dimCode);
                    if (colIndex != null) {
                        String name = CellReference.convertNumToColString(colIndex);
                        dimSet.add(String.format(ResManager.loadKDString("%s列", "HRPermRoleImportStartPlugin_11", "hrmp-hrcs-formplugin", new Object[0]), name));
                    } else {
                        dimSet.add(dimCode);
                    }
                }
            } else {
                if (!dims.containsKey(dimCode.trim())) {
                    addDimCode(sheetIndexMap, dimSet, dimCode, "importRoleDim");
                }
            }
        }

        Set<String> dataFunSet = Sets.newHashSetWithExpectedSize(roleDataRangeExcelSet.size());
        for (String dimCode : roleDataRangeExcelSet) {
            if (dimCode.contains("#")) {
                // A data-range code A#B passes only when A is a known dimension and a
                // haos_structproject record has number B. This costs one query per such column.
                if (!dims.containsKey(dimCode.split("#")[0])) {
                    addDimCode(sheetIndexMap, dataFunSet, dimCode, "importRoleDataRange");
                } else {
                    String[] split = dimCode.split("#");
                    boolean exists = new HRBaseServiceHelper("haos_structproject").isExists(new QFilter[]{new QFilter("number", "=", split[1])});
                    if (!exists) {
                        addDimCode(sheetIndexMap, dataFunSet, dimCode, "importRoleDataRange");
                    }
                }
            } else {
                if (!dims.containsKey(dimCode.trim())) {
                    addDimCode(sheetIndexMap, dataFunSet, dimCode, "importRoleDataRange");
                }
            }
        }
        // The reported list is the reversed iteration order of a HashSet, so it need not match the
        // column order in the sheet.
        if (dataFunSet.size() > 0) {
            checkResult = false;
            List<String> objects = new ArrayList<>(dataFunSet);
            Collections.reverse(objects);
            content.append(ResManager.loadKDString("“角色数据范围”页签：以下列维度%s在当前环境不存在，请先维护维度管理或下载最新模板。",
                "HRPermRoleImportStartPlugin_8", "hrmp-hrcs-formplugin", new Object[]{String.join(",", objects)}));
        }

        if (dimSet.size() > 0) {
            checkResult = false;
            List<String> objects = new ArrayList<>(dimSet);
            Collections.reverse(objects);
            content.append(ResManager.loadKDString("“角色维度”页签：以下列维度%s在当前环境不存在，请先维护维度管理或下载最新模板。\n",
                "HRPermRoleImportStartPlugin_7", "hrmp-hrcs-formplugin", new Object[]{String.join(",", objects)}));
        }
        return checkResult;
    }

    /**
     * Adds the column of an unknown code to the given set as a localized letter label. If the code
     * is not in that sheet's header map, it adds the raw code instead.
     */
    private void addDimCode(Map<String, Map<Integer, String>> sheetIndexMap, Set<String> dataFunSet, String dimCode, String sheetKey) {
        Map<Integer, String> integerStringMap = sheetIndexMap.get(sheetKey);
        Integer colIndex = integerStringMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k2)).get(dimCode);
        if (colIndex != null) {
            String name = CellReference.convertNumToColString(colIndex);
            dataFunSet.add(String.format(ResManager.loadKDString("%s列", "HRPermRoleImportStartPlugin_11", "hrmp-hrcs-formplugin", new Object[0]), name));
        } else {
            dataFunSet.add(dimCode);
        }
    }

    /**
     * Passes only when every column that has a value in rows 2 to 4 of the data-range sheet also
     * has a code in row 1. For example, header columns {0,1,2} with row 2 at {0,1,2,3} fail,
     * unless column 3 holds an error-column text that checkErrorLine removes first. Fewer than two
     * rows, or more than four, return false.
     */
    private boolean checkDataRange(Map<String, List<Map<Integer, String>>> sheetDimMap) {
        List<Map<Integer, String>> list = sheetDimMap.get("importRoleDataRange");
        if (CollectionUtils.isEmpty(list) || list.size() < 2)
            return false;
        Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
        checkErrorLine(list);
        if (list.size() == 4) {
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.addAll(list.get(3).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 3) {
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 2) {
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        }
        return false;
    }

    /**
     * Works like checkDataRange, but for the dimension sheet and only with two or three collected
     * rows. An empty list, or a header row alone, returns false.
     */
    private boolean checkDim(Map<String, List<Map<Integer, String>>> sheetDimMap) {
        List<Map<Integer, String>> list = sheetDimMap.get("importRoleDim");
        if (CollectionUtils.isEmpty(list))
            return false;
        if (list.size() == 3) {
            checkErrorLine(list);
            Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 2) {
            checkErrorLine(list);
            Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        }
        return false;
    }

    /**
     * Only the second collected row is cleaned, and its map is changed in place. Error texts in
     * later rows still count as cells without a header.
     */
    private void checkErrorLine(List<Map<Integer, String>> list) {
        Map<Integer, String> integerStringMap = list.get(1);
        integerStringMap.entrySet().removeIf(it ->
            it.getValue().equals(errCellValue) || it.getValue().equals(errCellValue2));
    }

    /**
     * Returns true as soon as one required code is absent from the workbook header set. An empty
     * required set gives false.
     */
    private boolean checkFixField(Set<String> fieldExcelSet, Set<String> fixFieldSet) {
        for (String code : fixFieldSet) {
            boolean contains = fieldExcelSet.contains(code);
            if (!contains) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed columns required on the dimension sheet; extra columns there are treated as dimension
     * codes by validate.
     */
    private Set<String> getRoleDimField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        fieldSet.add("roleNumber");
        fieldSet.add("roleName");
        fieldSet.add("buCaFuncName");
        return fieldSet;
    }

    /**
     * Fixed columns required on the field-permission sheet; validate checks them by set
     * difference.
     */
    private Set<String> getRoleField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        fieldSet.add("roleNumber");
        fieldSet.add("roleName");
        fieldSet.add("appNum");
        fieldSet.add("appName");
        fieldSet.add("entityNum");
        fieldSet.add("entityName");
        fieldSet.add("fieldNumber");
        fieldSet.add("fieldName");
        fieldSet.add("edit");
        fieldSet.add("view");
        return fieldSet;
    }

    /**
     * Fixed columns required on the data-range sheet; everything else in its header is checked as
     * a dimension code.
     */
    private Set<String> getRoleDataRangeField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        fieldSet.add("roleNumber");
        fieldSet.add("roleName");
        fieldSet.add("orgRange");
        fieldSet.add("buCaFuncName");
        return fieldSet;
    }

    private Set<String> getRoleFuncPermField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        fieldSet.add("cloudNum");
        fieldSet.add("cloudName");
        fieldSet.add("appNum");
        fieldSet.add("appName");
        fieldSet.add("entityNum");
        fieldSet.add("entityName");
        fieldSet.add("name");
        fieldSet.add("buCaFuncName");
        fieldSet.add("dimName");
        return fieldSet;
    }

    /**
     * Base role list columns; validate adds one name and one remark column per enabled language.
     */
    private Set<String> getRoleListField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        fieldSet.add("roleNumber");
        fieldSet.add("roleGroupNumber");
        fieldSet.add("roleGroupName");
        fieldSet.add("roleProperty");
        fieldSet.add("roleCBisIntersection");
        fieldSet.add("useScope");
        fieldSet.add("createAdminGrpNumber");
        fieldSet.add("createAdminGrpName");
        fieldSet.add("openRangeWithView");
        fieldSet.add("openRangeWithEdit");
        return fieldSet;
    }

    /**
     * Grants the permission check unconditionally for this import form.
     */
    @Override
    protected boolean checkPermission() {
        return true;
    }

    /**
     * Reads the success count of each sheet from the key named after the sheet, and the failure
     * count from the same key with "F" appended. It then shows all ten values in labels and stops
     * the progress bar.
     */
    @Override
    protected void handleBeforeEnd(JSONObject info) {
        String roleListFailed = info.getString("importRoleListF");
        String roleListSucceed = info.getString("importRoleList");
        String roleFuncFailed = info.getString("importRoleFuncF");
        String roleFuncSucceed = info.getString("importRoleFunc");
        String roleDimFailed = info.getString("importRoleDimF");
        String roleDimSucceed = info.getString("importRoleDim");
        String roleDataRangeFailed = info.getString("importRoleDataRangeF");
        String roleDataRangeSucceed = info.getString("importRoleDataRange");
        String fieldFailed = info.getString("importRoleFpF");
        String fieldSucceed = info.getString("importRoleFp");
        this.statusControlDisplay("finished");
        Label roleListLb = (Label) this.getControl("lblsuccesscount21");
        roleListLb.setText(roleListSucceed);
        Label roleFuncLb = (Label) this.getControl("lblsuccesscount22");
        roleFuncLb.setText(roleFuncSucceed);
        Label roleDimLb = (Label) this.getControl("lblsuccesscount23");
        roleDimLb.setText(roleDimSucceed);
        Label roleDataRangeLb = (Label) this.getControl("lblsuccesscount24");
        roleDataRangeLb.setText(roleDataRangeSucceed);
        Label roleFieldLb = (Label) this.getControl("lblsuccesscount241");
        roleFieldLb.setText(fieldSucceed);
        Label roleListFLb = (Label) this.getControl("lblfailcount21");
        roleListFLb.setText(roleListFailed);
        Label roleFuncFLb = (Label) this.getControl("lblfailcount22");
        roleFuncFLb.setText(roleFuncFailed);
        Label roleDimFLb = (Label) this.getControl("lblfailcount23");
        roleDimFLb.setText(roleDimFailed);
        Label roleDataRangeFLb = (Label) this.getControl("lblfailcount24");
        roleDataRangeFLb.setText(roleDataRangeFailed);
        Label roleFieldFLb = (Label) this.getControl("lblfailcount241");
        roleFieldFLb.setText(fieldFailed);

        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        // The download button is hidden only when all five failure counts are exactly the text
        // "0"; any other value, including a missing count, keeps it visible.
        if (HRStringUtils.equals(roleListFailed, "0")
            && HRStringUtils.equals(roleFuncFailed, "0")
            && HRStringUtils.equals(roleDimFailed, "0")
            && HRStringUtils.equals(roleDataRangeFailed, "0")
            && HRStringUtils.equals(fieldFailed, "0")) {
            this.hideDownLoadBtn();
        }
        // Clearing serverUrl leaves the model with no stored file address once the import
        // finishes.
        this.getModel().setValue("serverUrl", "");
    }

    /**
     * Each name goes through a localizable "%s" pattern, and empty results are dropped. For
     * example, a set {"A","B"} gives "A,B" in set iteration order.
     */
    @Override
    protected String getSheetName(Set<String> sheetSet) {
        List<String> result = Lists.newArrayListWithExpectedSize(5);

        for (String sheetName : sheetSet) {
            String tip = String.format(ResManager.loadKDString("%s", "HRPermImportStartPlugin_4", "hrmp-hrcs-formplugin", new Object[0]), sheetName);
            result.add(tip);
        }
        List<String> collect = result.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());

        return String.join(",", collect);
    }
}
