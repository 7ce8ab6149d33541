/*
 * Checks an uploaded permission-initialization workbook before import and shows the per-sheet
 * results afterwards. checkTemplate streams the file through a SheetHandler: it records each
 * recognised sheet's header columns in sheetFieldMap and sheetIndexMap, and it keeps the user-role
 * sheet's leading rows in sheetDimMap. validate reads maps of that shape and compares them with
 * the template keys from PermTemplateFieldMap, the current dimensions and the structure projects.
 * It appends localized messages to content and returns false on any mismatch. checkPermission
 * guards the start, and handleBeforeEnd fills the success and failure labels from the JSON result.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.poi.ss.util.CellReference;
import org.xml.sax.SAXException;

@ExcludeFromJacocoGeneratedReport
public class HRPermImportStartPlugin extends PermImportStartBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(HRPermImportStartPlugin.class);

    /**
     * Header texts of error-explanation columns; checkErrorLine drops cells holding either text
     * from the second collected row, so those columns are not counted as dimension columns without
     * a code.
     */
    private String errCellValue = ResManager.loadKDString(
        "错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin");
    private String errCellValue2 = ResManager.loadKDString(
        "错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin");

    /**
     * Shared by the reader callbacks and validate-time helpers to recognise and normalise template
     * sheet names.
     */
    private final PermInitImportService permInitImportService = new PermInitImportService();

    @Override
    protected void checkTemplate(String localPath, Set<String> sheetSet, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap) throws Exception {
        // The stream is closed in finally even when reading fails; only KDBizException is turned
        // into a notification, and any other exception propagates to the caller.
        FileInputStream inputStream = null;
        try {
            // One list is shared by every row of the user-role sheet and is re-put under the same
            // key each time. Rows numbered 1 to 4 are kept in read order, so the list holds at
            // most four entries, the sizes checkDimCol accepts.
            List<Map<Integer, String>> rowList = Lists.newArrayListWithExpectedSize(16);
            // The local path goes through ImportFileUtil.checkUrl with the tempfile category
            // before the file is opened.
            inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)));

            // 读excel
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    String sheetName = row.getSheetName();
                    // 加入判断,若没有这个sheet，则不处理这个表即可
                    String sheetKey = PermTemplateFieldMap.getTemplateSheetName(sheetName);
                    if (!permInitImportService.containsValue(sheetName)) {
                        return;
                    }

                    // 空数据行跳过
                    if (row.getData().size() == 0) {
                        return;
                    }

                    if (PermTemplateFieldMap.getTemplateName("importUserR").contains(sheetName)) {
                        // Together with the row-1 branch below, this keeps rows 1 to 4. For
                        // example, a sheet with rows 0 to 10 leaves rows 1, 2, 3 and 4 in rowList.
                        if (row.getRowNum() > 1 && row.getRowNum() < 5) {
                            rowList.add(row.getData());
                            sheetDimMap.put(sheetKey, rowList);
                        }
                        if (row.getRowNum() == 1) {
                            rowList.add(row.getData());
                            sheetDimMap.put(sheetKey, rowList);
                        }
                        initFSheetData(row, sheetKey, sheetFieldMap, sheetIndexMap);
                    } else {
                        initSheetData(row, sheetKey, sheetFieldMap, sheetIndexMap);
                    }
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                    setInterrupt(false);
                    // Each sheetSet entry that contains the normalised name of the sheet just read
                    // is removed, and only when that name is a recognised template sheet.
                    String sheetName = permInitImportService.dealSheetName(getSheetName());
                    boolean isContains = permInitImportService.containsValue(sheetName);
                    LOGGER.info("HRPermImportStartPlugin upload:{},isContains:{}", sheetName, isContains);
                    if (isContains) {
                        // 处理sheetSet
                        sheetSet.removeIf(it -> it.contains(sheetName));
                    }
                }
            });
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    @Override
    protected boolean validate(StringBuilder content, Map<String, Set<String>> sheetFieldMap,
                               Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap) {
        // Each failed check sets judgeResult to false. Sheets with wrong columns go into
        // errorSheetSet and are reported together in one message at the end; unknown dimensions
        // get their own messages.
        boolean judgeResult = true;
        // 获取当前所有维度
        Map<String, Long> dims = new PermInitImportService().getDims(false);

        // 获取模板所有字段
        Set<String> userRoleFieldSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> dataRuleFieldSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> bdFieldSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> userFieldSet = Sets.newHashSetWithExpectedSize(16);
        initExcelHeaderField(userRoleFieldSet, dataRuleFieldSet, bdFieldSet, userFieldSet);

        LOGGER.info("HRPermImportStartPlugin userRoleFieldSet:{},dataRuleFieldSet:{},bdFieldSet:{},userFieldSet:{}", userRoleFieldSet, dataRuleFieldSet, bdFieldSet, userFieldSet);
        // 获取导入模板用户角色字段
        Set<String> userRoleFieldExcelSet = sheetFieldMap.get("importUserR");
        // 获取导入模板其他页签字段
        Set<String> dataRuleFieldExcelSet = sheetFieldMap.get("importUserDr");
        Set<String> bdFieldExcelSet = sheetFieldMap.get("importUserBD");
        Set<String> userFieldExcelSet = sheetFieldMap.get("importUserFp");

        LOGGER.info("HRPermImportStartPlugin userRoleFieldExcelSet:{},dataRuleFieldExcelSet:{},bdFieldExcelSet:{},userFieldExcelSet:{}", userRoleFieldExcelSet, dataRuleFieldExcelSet, bdFieldExcelSet, userFieldExcelSet);
        // After removal, each set holds the template columns missing from the sheet. For example,
        // expected {a,b,c} minus sheet {a,c,x} leaves {b}, and the sheet is flagged. Extra columns
        // such as x are ignored for these three sheets, and a sheet with no columns leaves the set
        // full.
        if (CollectionUtils.isNotEmpty(dataRuleFieldExcelSet)) {
            dataRuleFieldSet.removeAll(dataRuleFieldExcelSet);
        }

        if (CollectionUtils.isNotEmpty(bdFieldExcelSet)) {
            bdFieldSet.removeAll(bdFieldExcelSet);
        }

        if (CollectionUtils.isNotEmpty(userFieldExcelSet)) {
            userFieldSet.removeAll(userFieldExcelSet);
        }

        Set<String> errorSheetSet = Sets.newHashSetWithExpectedSize(4);

        // 校验模板维度，维度必须一一对应
        if (!checkDimCol(sheetDimMap)) {
            judgeResult = false;
            // 添加模板用户角色sheet页名称
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserR"));
        }

        // 是否开启了用户角色时间控制
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        LOGGER.info("HRPermImportStartPlugin is open enableValidateTime:{}", enableValidateTime);
        // Time columns are allowed only when user-role time control is enabled. Otherwise their
        // presence flags the user-role sheet.
        if (!enableValidateTime) {
            long count = userRoleFieldExcelSet.stream().filter(it -> HRStringUtils.equals("starttime", it) || HRStringUtils.equals("endtime", it)).count();
            if (count > 0) {
                judgeResult = false;
                // 添加模板用户角色sheet页名称
                errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserR"));
            }
        }

        // A missing required user-role column flags the sheet. Extra columns are not errors here;
        // they are checked as dimensions below.
        if (!userRoleFieldExcelSet.containsAll(userRoleFieldSet)) {
            judgeResult = false;
            // 添加模板用户角色sheet页名称
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserR"));
        }

        // After this only the extra columns remain, and each one is treated as a dimension key.
        userRoleFieldExcelSet.removeAll(userRoleFieldSet);

        // 判断导入模板是否存在维度
        Set<String> set = Sets.newHashSetWithExpectedSize(userRoleFieldExcelSet.size());
        if (userRoleFieldExcelSet.size() > 0) {
            for (String col : userRoleFieldExcelSet) {
                // A key of the form dimension#structure is valid only if the part before # is a
                // known dimension number; otherwise addSet reports it as a column letter.
                if (col.contains("#")) {
                    if (!dims.containsKey(col.split("#")[0])) {
                        addSet(sheetIndexMap, set, col);
                    }
                } else {
                    // The time columns are left out here so they are not reported as unknown dimensions;
                    // with time validation off, the enableValidateTime check above reports them.
                    if (!dims.containsKey(col.trim()) && !"starttime".equals(col) && !"endtime".equals(col)) {
                        addSet(sheetIndexMap, set, col);
                    }
                }
            }
        }

        // 包含结构的维度number集合
        Set<String> dimIdSetContainsStructId = userRoleFieldExcelSet.stream().filter(dimIdStr -> dimIdStr.contains("#")).collect(Collectors.toSet());
        Set<String> dimSets = Sets.newHashSetWithExpectedSize(dimIdSetContainsStructId.size());
        for (String dimIdContainsStructId : dimIdSetContainsStructId) {
            String[] split = dimIdContainsStructId.split("#");
            boolean exists = new HRBaseServiceHelper("haos_structproject").isExists(new QFilter[]{
                    new QFilter("number", "=", split[1])
            });
            if (!exists) {
                addSet(sheetIndexMap, dimSets, dimIdContainsStructId);
            }
        }

        // Unknown structures and unknown dimensions produce two messages with the same wording,
        // one for each collected set, with names joined by the localized separator.
        if (dimSets.size() > 0) {
            judgeResult = false;
            String dot = ResManager.loadKDString("、", "HRPermImportStartPlugin_18", "hrmp-hrcs-formplugin");
            content.append(ResManager.loadKDString("“用户角色”页签：以下列维度%s在当前环境不存在，请先维护维度管理或下载最新模板。", "HRPermImportStartPlugin_17", "hrmp-hrcs-formplugin",
                    new Object[]{String.join(dot, dimSets)}));
            LOGGER.info("HRPermImportStartPlugin upload:{}", dimSets);
        }

        if (set.size() > 0) {
            judgeResult = false;
            String dot = ResManager.loadKDString("、", "HRPermImportStartPlugin_18", "hrmp-hrcs-formplugin");
            content.append(ResManager.loadKDString("“用户角色”页签：以下列维度%s在当前环境不存在，请先维护维度管理或下载最新模板。", "HRPermImportStartPlugin_17", "hrmp-hrcs-formplugin",
                    new Object[]{String.join(dot, set)}));
            LOGGER.info("HRPermImportStartPlugin upload:{}", set);
        }

        if (dataRuleFieldSet.size() > 0) {
            judgeResult = false;
            // 添加模板用户数据规则sheet页名称
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserDr"));
        }

        if (bdFieldSet.size() > 0) {
            judgeResult = false;
            // 添加模板用户主数据sheet页名称
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserBD"));
        }

        if (userFieldSet.size() > 0) {
            judgeResult = false;
            // 添加模板字段权限
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserFp"));
        }

        // Sheet names are combined by getSheetName into one comma-joined list in a single message.
        if (!judgeResult
                && CollectionUtils.isNotEmpty(errorSheetSet)) {
            dotContent(content);
            content.append(ResManager.loadKDString("“%s”页签数据列错误，请下载最新模板。", "HRPermImportStartPlugin_7", "hrmp-hrcs-formplugin",
                                new Object[]{ getSheetName(errorSheetSet) }));
        }
        // count is inherited; more than 10000 user-role records rejects the file whatever the
        // other checks found.
        if (this.count > 10000) {
            dotContent(content);
            judgeResult = false;
            content.append(ResManager.loadKDString("仅允许导入1万条用户角色记录。", "HRPermImportStartPlugin_8", "hrmp-hrcs-formplugin"));
        }
        return judgeResult;
    }

    /**
     * Turns a column key into a readable column reference. The user-role index-to-key map is
     * inverted to key-to-index, and for duplicate keys the later entry wins. The index then
     * becomes Excel letters, such as 0→A, 1→B and 27→AB. If the key has no index, the raw key is
     * added.
     */
    private void addSet(Map<String, Map<Integer, String>> sheetIndexMap, Set<String> set, String col) {
        Map<Integer, String> integerStringMap = sheetIndexMap.get("importUserR");
        Integer colIndex = integerStringMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k2)).get(col);
        if (colIndex != null) {
            String name = CellReference.convertNumToColString(colIndex);
            // 列名，如B列
            set.add(String.format(ResManager.loadKDString("%s列", "HRPermImportStartPlugin_21", "hrmp-hrcs-formplugin"), name));
        } else {
            set.add(col);
        }
    }

    /**
     * 校验第2-5行对应：行数必须为4行，3行，2行，必须一一对应，第二行为中文含义，第三四五行为维度，且唯一对应
     */
    private boolean checkDimCol(Map<String, List<Map<Integer, String>>> sheetDimMap) {
        // Entry 0 is treated as the code row. Every column index present in the later rows must
        // also appear in it. For example, codes at {0,1,2} and row-2 cells at {0,1,2,5}, where
        // column 5 holds an error header, pass once checkErrorLine removes index 5. A list of one
        // row, or with no user-role entry, fails.
        List<Map<Integer, String>> list = sheetDimMap.get("importUserR");
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        // 判断行数,需要去掉错误行
        Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
        if (list.size() == 4) {
            checkErrorLine(list);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.addAll(list.get(3).keySet());
            // codeIdx is a key-set view and is only read; the removal changes nameIdx alone.
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 3) {
            checkErrorLine(list);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 2) {
            checkErrorLine(list);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        }
        return false;
    }

    private void checkErrorLine(List<Map<Integer, String>> list) {
        // Only the second row is cleaned, and the cleaning happens in place, so the map stored in
        // sheetDimMap changes too.
        Map<Integer, String> integerStringMap = list.get(1);
        integerStringMap.entrySet().removeIf(it -> it.getValue().equals(this.errCellValue) || it.getValue().equals(errCellValue2));
    }

    @Override
    protected String getSheetName(Set<String> sheetSet) {
        List<String> result = Lists.newArrayListWithExpectedSize(4);
        for (String sheetName : sheetSet) {
            String tip = String.format(ResManager.loadKDString("%s", "HRPermImportStartPlugin_4",
                    "hrmp-hrcs-formplugin"), sheetName);
            result.add(0, tip);
        }
        List<String> collect = result.stream().filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toList());
        return String.join(",", collect);
    }

    @Override
	protected boolean checkPermission() {
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "15NPDX/GJFOO", "hrcs_perminitrecord", "34P59TIFN1NO"))
        {
            getView().showErrorNotification(ResManager.loadKDString("无“权限初始化任务”的“用户权限初始化”权限，请联系管理员。",
                            "HRPermImportStartPlugin_11", "hrmp-hrcs-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected void handleBeforeEnd(JSONObject info) {
        // Success counts use the sheet key, and failure counts use that key with F appended. The
        // four label pairs numbered 21 to 24 map to user role, data rule, base data and field
        // permission in that order.
        String userRoleFailed = info.getString("importUserRF");
        String userRoleSucceed = info.getString("importUserR");
        String dataRuleFailed = info.getString("importUserDrF");
        String dataRuleSucceed = info.getString("importUserDr");
        String bdRuleFailed = info.getString("importUserBDF");
        String bdRuleSucceed = info.getString("importUserBD");
        String userFieldFailed = info.getString("importUserFpF");
        String userFieldSucceed = info.getString("importUserFp");
        statusControlDisplay("finished");

        Label userRoleLb = this.getControl("lblsuccesscount21");
        userRoleLb.setText(userRoleSucceed);
        Label dataRuleLb = this.getControl("lblsuccesscount22");
        dataRuleLb.setText(dataRuleSucceed);
        Label bdRuleLb = this.getControl("lblsuccesscount23");
        bdRuleLb.setText(bdRuleSucceed);
        Label fieldPermLb = this.getControl("lblsuccesscount24");
        fieldPermLb.setText(userFieldSucceed);
        Label userRoleFLb = this.getControl("lblfailcount21");
        userRoleFLb.setText(userRoleFailed);
        Label dataRuleFLb = this.getControl("lblfailcount22");
        dataRuleFLb.setText(dataRuleFailed);
        Label bdRuleFLb = this.getControl("lblfailcount23");
        bdRuleFLb.setText(bdRuleFailed);
        Label fieldPermFLb = this.getControl("lblfailcount24");
        fieldPermFLb.setText(userFieldFailed);

        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.stop();
        // The download button is hidden only when all four failure counts are exactly "0"; a
        // missing key gives null and leaves the button visible.
        if (HRStringUtils.equals(userRoleFailed, "0")
                && HRStringUtils.equals(dataRuleFailed, "0")
                && HRStringUtils.equals(bdRuleFailed, "0")
                && HRStringUtils.equals(userFieldFailed, "0")) {
            hideDownLoadBtn();
        }
        // serverUrl is cleared after the results are shown.
        this.getModel().setValue("serverUrl", "");
    }

    /**
     * Builds the expected column keys of the four template sheets from the PermTemplateFieldMap
     * enums. The last parameter receives the field-permission set from validate.
     */
    private void initExcelHeaderField(Set<String> userRoleFieldSet, Set<String> dataRuleFieldSet, Set<String> bdFieldSet, Set<String> userFieldExcelSet) {
        // 获取模板所有字段
        for (PermTemplateFieldMap.UserRole userRole : PermTemplateFieldMap.UserRole.values()) {
            userRoleFieldSet.add(userRole.getKey());
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // This matches the time-control check in validate, so starttime and endtime are required
        // only when time control is enabled.
        if (!enableValidateTime) {
            userRoleFieldSet.remove("starttime");
            userRoleFieldSet.remove("endtime");
        }
        for (PermTemplateFieldMap.UserDr userDr : PermTemplateFieldMap.UserDr.values()) {
            dataRuleFieldSet.add(userDr.getKey());
        }

        for (PermTemplateFieldMap.UserBD userBd : PermTemplateFieldMap.UserBD.values()) {
            bdFieldSet.add(userBd.getKey());
        }

        for (PermTemplateFieldMap.UserField userField : PermTemplateFieldMap.UserField.values()) {
            userFieldExcelSet.add(userField.getKey());
        }
    }

    private void dotContent(StringBuilder content) {
        // Adds a semicolon separator only when content already holds text, so the first message
        // has no leading separator.
        if (Objects.nonNull(content) && content.length() > 0) {
            content.append(";");
        }
    }
}
