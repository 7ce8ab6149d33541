/*
 * Turns a RoleExcel into the five sheets of the role-permission workbook, and can rebuild that
 * workbook from the failed rows of an import record. Each sheet has two steps: header columns are
 * laid out first, each writing its field key into hidden row 1, and then addBody reads row 1 back
 * to place each row's values. A value therefore appears only if its key was written as a column.
 * Column widths gather in the inherited columnWidthMap, which createRoleSheet resets for each
 * sheet and addBody applies at its end, so a sheet's body must be added before the next sheet is
 * created.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Writes the five sheets of the role-permission workbook from a RoleExcel, in the style of the permission
 * templates: a note in row 0, the field keys in hidden row 1, the labels below them (a "*" marks a column that
 * must be filled in) and the rows after the labels. The role list and the data range sheet have three label
 * rows, the dimension sheet two, the function and field permission sheets one. A row with an error (under the
 * key ERROR_KEY) has it in a last column, labelled in row 2 and without a key, so the file can be imported again.
 */
public class RoleTemplateExcelWriter extends TemplateExcelWriter {
    /**
     * No header column uses this key, so addBody never places it through row 1. It puts the error
     * in an extra column after the last keyed one instead.
     */
    private static final String ERROR_KEY = "errorMsg";

    /** Downloads the rows of a role import's record that failed, with their errors, as the role workbook. */
    public static void downloadFailures(Long recordId, String recordNumber, IFormView view) {
        // The dimension columns come from PermRoleSheetHelper.getRole, so the failed rows are
        // written under the same headers as a fresh template; progress is ignored here.
        RoleExcel roleExcel = PermRoleSheetHelper.getRole(progress -> { }, new String[0]);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_perminitrecord").loadDynamicObject(recordId)
                .getDynamicObjectCollection("rolerowentry")) {
            // Only entries with an error message are written. Rows that imported without error are
            // left out of the download.
            if (row.getString("rrow_errormsg") != null) {
                // rrow_data holds the row as JSON mapping field key to text, the same shape
                // addBody reads, so the parsed map can go straight into a sheet.
                Map<String, String> values = JSON.parseObject(row.getString("rrow_data"), new TypeReference<Map<String, String>>() { });
                values.put(ERROR_KEY, row.getString("rrow_errormsg"));
                // rrow_sheet holds the sheet key, so each failed row goes back to the sheet it was
                // read from.
                roleExcel.getRows(row.getString("rrow_sheet")).add(values);
            }
        }
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter();
        writer.addRoleSheets(roleExcel, progress -> { });
        try {
            // The file name is formatted with the record number. An IOException from writing is
            // rethrown unchecked.
            view.download(writer.writeFile(ResManager.loadKDString("角色权限_%s", "RoleTemplateExcelWriter_58", "hrmp-hrcs-formplugin", recordNumber)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the five sheets in the order of PermRoleTemplateFieldMap. */
    public void addRoleSheets(RoleExcel roleExcel, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // The list of function type names, one per line, becomes the tip on the function type
        // column of the function, dimension and data range sheets.
        String funcTip = ResManager.loadKDString("录入职能类型名称，数据包括：", "RoleTemplateExcelWriter_0", "hrmp-hrcs-formplugin")
                + '\n' + StringUtils.join(getFunctionTypeNames(), '\n');
        String dimNote = ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求",
                "PermSheetHelper_5", "hrmp-hrcs-formplugin");
        String note = ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
                "hrmp-hrcs-formplugin");
        String roleNumber = ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin");
        String roleName = ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin");
        String funcName = ResManager.loadKDString("*职能类型", "PermSheetHelper_15", "hrmp-hrcs-formplugin");
        String appNumber = ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin");
        String appName = ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin");
        String entityNumber = ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28", "hrmp-hrcs-formplugin");
        String entityName = ResManager.loadKDString("业务对象名称", "PermSheetHelper_29", "hrmp-hrcs-formplugin");
        String dimHeading = ResManager.loadKDString("角色控权维度", "PermSheetHelper_21", "hrmp-hrcs-formplugin");

        // 角色基本信息
        List<EnabledLang> langs = new InteServiceImpl().getEnabledLang();
        SXSSFSheet sheet = createRoleSheet("importRoleList", ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；"
                + "3、每次最多导入300个角色；4、鼠标移到标题行可查看字段录入要求", "RoleTemplateExcelWriter_1", "hrmp-hrcs-formplugin"));
        // The role list has three label rows (2 to 4), so its data starts at row 5.
        column(sheet, 0, 4, "roleNumber", roleNumber, null);
        // addLangColumns returns the next free column. With two enabled languages the roleName_
        // columns fill 1 and 2, col comes back as 3, and roleGroupNumber lands in column 3.
        int col = addLangColumns(sheet, 1, "roleName_", ResManager.loadKDString("*角色名称", "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin"), langs);
        column(sheet, col++, 4, "roleGroupNumber", ResManager.loadKDString("*角色分组编码", "RoleTemplateExcelWriter_3", "hrmp-hrcs-formplugin"), null);
        column(sheet, col++, 4, "roleGroupName", ResManager.loadKDString("角色分组名称", "RoleTemplateExcelWriter_4", "hrmp-hrcs-formplugin"), null);
        column(sheet, col++, 4, "roleProperty", ResManager.loadKDString("*角色属性", "RoleTemplateExcelWriter_5", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("录入值：0或1。\n1：分配成员时可为成员自定义数据范围；\n0：成员的数据范围与角色一致。", "RoleTemplateExcelWriter_6", "hrmp-hrcs-formplugin"));
        column(sheet, col++, 4, "roleCBisIntersection", ResManager.loadKDString("*控权维度取交集", "RoleTemplateExcelWriter_7", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("录入值：是/否。", "RoleTemplateExcelWriter_8", "hrmp-hrcs-formplugin"));
        column(sheet, col++, 4, "useScope", ResManager.loadKDString("*使用范围", "RoleTemplateExcelWriter_9", "hrmp-hrcs-formplugin"), null);
        column(sheet, col++, 4, "createAdminGrpNumber", ResManager.loadKDString("*创建管理员组编码", "RoleTemplateExcelWriter_10", "hrmp-hrcs-formplugin"), null);
        column(sheet, col++, 4, "createAdminGrpName", ResManager.loadKDString("创建管理员组名称", "RoleTemplateExcelWriter_11", "hrmp-hrcs-formplugin"), null);
        String openRangeTip = ResManager.loadKDString("录入管理员组：\n1、可录入多个值，按分号分隔显示；\n2、名称非必录项。", "RoleTemplateExcelWriter_12", "hrmp-hrcs-formplugin");
        column(sheet, col++, 4, "openRangeWithView", ResManager.loadKDString("开放范围（查看）", "RoleTemplateExcelWriter_13", "hrmp-hrcs-formplugin"), openRangeTip);
        column(sheet, col++, 4, "openRangeWithEdit", ResManager.loadKDString("开放范围（编辑）", "RoleTemplateExcelWriter_14", "hrmp-hrcs-formplugin"), openRangeTip);
        // The returned column is not needed because the description columns are the last on this
        // sheet.
        addLangColumns(sheet, col, "roleRemark_", ResManager.loadKDString("角色描述", "RoleTemplateExcelWriter_15", "hrmp-hrcs-formplugin"), langs);
        addBody(sheet, 5, roleExcel.getRows("importRoleList"));

        // 角色功能权限
        sheet = createRoleSheet("importRoleFunc", note);
        // Keys and labels pair up by index, so both arrays must keep the same length and order.
        String[] keys = {"roleNumber", "roleName", "cloudNum", "cloudName", "appNum", "appName", "entityNum", "entityName", "name", "buCaFuncName", "dimName"};
        String[] labels = {roleNumber, roleName, ResManager.loadKDString("*云编码", "RoleTemplateExcelWriter_16", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("云名称", "RoleTemplateExcelWriter_17", "hrmp-hrcs-formplugin"), appNumber, appName, entityNumber, entityName,
                ResManager.loadKDString("*权限项", "PermSheetHelper_30", "hrmp-hrcs-formplugin"), funcName,
                ResManager.loadKDString("控权维度", "RoleTemplateExcelWriter_18", "hrmp-hrcs-formplugin")};
        for (col = 0; col < keys.length; col++) {
            // Only the function type column carries a tip.
            column(sheet, col, 2, keys[col], labels[col], "buCaFuncName".equals(keys[col]) ? funcTip : null);
        }
        addBody(sheet, 3, roleExcel.getRows("importRoleFunc"));

        // 角色维度
        sheet = createRoleSheet("importRoleDim", dimNote);
        column(sheet, 0, 3, "roleNumber", roleNumber, null);
        column(sheet, 1, 3, "roleName", roleName, null);
        column(sheet, 2, 3, "buCaFuncName", funcName, funcTip);
        // Dimension columns start after the three fixed columns. Each one's key is the dimension
        // number and its name sits in row 3, under the shared heading.
        col = 3;
        for (RoleExcel.DimColumn dim : roleExcel.getDims()) {
            addCellRegion(sheet, 1, col).setCellValue(dim.number());
            label(sheet, 3, 3, col, col, dim.name(), null);
            col++;
        }
        // col above 3 means at least one dimension was added. The heading is merged over columns 3
        // to col - 1 in row 2 only then, so that an empty dimension list does not make a region
        // ending before it starts.
        if (col > 3) {
            label(sheet, 2, 2, 3, col - 1, dimHeading, ResManager.loadKDString("角色在该职能类型下按维度控权时，在维度列录入“√”。",
                    "RoleTemplateExcelWriter_19", "hrmp-hrcs-formplugin"));
        }
        addBody(sheet, 4, roleExcel.getRows("importRoleDim"));

        // 角色数据范围
        sheet = createRoleSheet("importRoleDataRange", dimNote);
        column(sheet, 0, 4, "roleNumber", roleNumber, null);
        column(sheet, 1, 4, "roleName", roleName, null);
        column(sheet, 2, 4, "buCaFuncName", funcName, funcTip);
        column(sheet, 3, 4, "orgRange", ResManager.loadKDString("业务组织范围", "PermSheetHelper_16", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("录入注意事项：\n1、可录入多个值，按分号分隔显示；\n2、名称非必录项；\n3、支持设置业务组织包含下级，特殊标记符号为<包含下级>。",
                        "RoleTemplateExcelWriter_20", "hrmp-hrcs-formplugin"));
        col = 4;
        for (RoleExcel.DimColumn dim : roleExcel.getDims()) {
            // A dimension with null struct projects is an ordinary one: one column, labelled
            // across rows 3 and 4.
            if (dim.structProjects() == null) {
                addCellRegion(sheet, 1, col).setCellValue(dim.number());
                label(sheet, 3, 4, col, col, dim.name(), null);
                col++;
                continue;
            }
            // an org team dimension: its name over a column per struct project, keyed dimNumber#projectNumber
            if (!dim.structProjects().isEmpty()) {
                label(sheet, 3, 3, col, col + dim.structProjects().size() - 1, dim.name(), null);
            }
            for (Pair<String, String> project : dim.structProjects()) {
                // For a dimension numbered D with projects P1 and P2 starting at column 6, the
                // keys D#P1 and D#P2 go to columns 6 and 7. D's name is merged over 6 to 7 in row
                // 3, and the project names are in row 4.
                addCellRegion(sheet, 1, col).setCellValue(dim.number() + '#' + project.getLeft());
                label(sheet, 4, 4, col, col, project.getRight(), null);
                col++;
            }
        }
        // As on the dimension sheet, the heading spans from column 4 to the last dimension column
        // only if one was added.
        if (col > 4) {
            label(sheet, 2, 2, 4, col - 1, dimHeading, ResManager.loadKDString("录入注意事项：\n1、可录入多个值，按分号分隔显示；\n2、名称非必录项；\n3、支持设置包含下级，特殊标记符号为<包含下级>。示例如下：\norg2【**公司】<包含下级>;\norg2<包含下级>；\n4、支持设置动态数据范围。示例如下：\nDYNA_COND_10020【任职部门及下级部门】。",
                    "PermSheetHelper_50", "hrmp-hrcs-formplugin"));
        }
        addBody(sheet, 5, roleExcel.getRows("importRoleDataRange"));

        // 角色字段权限
        sheet = createRoleSheet("importRoleFp", note);
        keys = new String[]{"roleNumber", "roleName", "appNum", "appName", "entityNum", "entityName", "fieldNumber", "fieldName", "view", "edit"};
        labels = new String[]{roleNumber, roleName, appNumber, appName, entityNumber, entityName,
                ResManager.loadKDString("字段属性", "PermSheetHelper_37", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("字段名称", "PermSheetHelper_38", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("*查看", "PermSheetHelper_39", "hrmp-hrcs-formplugin"),
                ResManager.loadKDString("*编辑", "PermSheetHelper_40", "hrmp-hrcs-formplugin")};
        // All but the last two columns are written without a tip. The loop leaves col at
        // keys.length - 2 = 8, so view goes to column 8 and edit to column 9, each with its own
        // input tip.
        for (col = 0; col < keys.length - 2; col++) {
            column(sheet, col, 2, keys[col], labels[col], null);
        }
        column(sheet, col, 2, keys[col], labels[col], ResManager.loadKDString("输入值：允许/不允许。", "PermSheetHelper_48", "hrmp-hrcs-formplugin"));
        column(sheet, col + 1, 2, keys[col + 1], labels[col + 1], ResManager.loadKDString("录入值：允许/不允许。\n录入要求：不允许查看时，请设置为不允许编辑。",
                "PermSheetHelper_49", "hrmp-hrcs-formplugin"));
        addBody(sheet, 3, roleExcel.getRows("importRoleFp"));

        // A single progress report, once all five sheets are written: the status text with 100 and
        // 95.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 95L));
    }

    /** A sheet named after its key, with the note in row 0 and the hidden key row. */
    private SXSSFSheet createRoleSheet(String sheetKey, String note) {
        // Widths cached for the previous sheet would otherwise be applied to this one by addBody.
        this.columnWidthMap = new HashMap<>();
        // The sheet name is looked up from PermRoleTemplateFieldMap by the sheet key.
        SXSSFSheet sheet = this.wb.createSheet(PermRoleTemplateFieldMap.getRoleTemplateName(sheetKey));
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), note);
        // Row 1 keeps the field keys that addBody reads to place values, so it stays in the file
        // but is hidden.
        getRow(sheet, 1).setHidden(true);
        return sheet;
    }

    /** A column: its key in row 1, its label over rows 2 to lastLabelRow. */
    private void column(SXSSFSheet sheet, int col, int lastLabelRow, String key, String label, String tip) {
        addCellRegion(sheet, 1, col).setCellValue(key);
        label(sheet, 2, lastLabelRow, col, col, label, tip);
    }

    /** A column per enabled language, keyed keyPrefix + the language's number: the heading over the language names. */
    private int addLangColumns(SXSSFSheet sheet, int col, String keyPrefix, String heading, List<EnabledLang> langs) {
        // The heading is merged over all the language columns in rows 2 and 3, with the language
        // names below in row 4. Starting at column 1 with two languages, it spans columns 1 to 2.
        label(sheet, 2, 3, col, col + langs.size() - 1, heading, null);
        for (EnabledLang lang : langs) {
            addCellRegion(sheet, 1, col).setCellValue(keyPrefix + lang.getNumber());
            label(sheet, 4, 4, col, col, lang.getName(), null);
            col++;
        }
        return col;
    }

    /** A label: one cell or a merged region; red when it starts with "*", centred over several columns. */
    private void label(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, String text, String tip) {
        // Any label starting with "*" gets the must-input style whatever its span. Other labels
        // are centred when they cover more than one column. Wrapping is set on the chosen style in
        // both cases.
        CellStyle style = text.startsWith("*") ? styles.getTitleMustInputStyle()
                : styles.getTitleStyle(lastCol > firstCol ? "header-center" : "header");
        style.setWrapText(true);
        // A plain cell is used only when the label covers one row and one column. Otherwise a
        // merged region is made, and the tip is attached in either case when there is one.
        if (firstRow == lastRow && firstCol == lastCol) {
            if (tip == null) {
                addCellRegionWithWhiteBorder(sheet, firstRow, firstCol, style, text);
            } else {
                addCellRegionWithWhiteBorder(sheet, firstRow, firstCol, style, text, tip);
            }
        } else if (tip == null) {
            addMergedRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, style, text);
        } else {
            addMergedRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, style, text, tip);
        }
        // Only single-column labels feed the width cache, so a heading merged over several columns
        // does not widen one of them.
        if (firstCol == lastCol) {
            cacheColumnWidth(firstCol, text);
        }
    }

    /** The rows from firstRow on: each column takes the row's text under the column's key in row 1. */
    private void addBody(SXSSFSheet sheet, int firstRow, List<Map<String, String>> rows) {
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        // getLastCellNum of the key row is one past the last keyed column. For the field
        // permission sheet the keys fill 0 to 9, so lastCol is 10 and any error goes into column
        // 10.
        int lastCol = sheet.getRow(1).getLastCellNum();
        for (Map<String, String> row : rows) {
            for (int col = 0; col < lastCol; col++) {
                Cell keyCell = sheet.getRow(1).getCell(col);
                // A column without a key cell, or a row without that key, leaves the cell empty
                // rather than writing a blank.
                String value = keyCell == null ? null : row.get(keyCell.getStringCellValue());
                if (value != null) {
                    addCellRegion(sheet, firstRow, col, commonCellStyle1, value);
                }
            }
            if (row.containsKey(ERROR_KEY)) {
                // The error column's label is written once per sheet, in row 2, when the first row
                // with an error is met. A sheet without errors gets no such column.
                if (sheet.getRow(2).getCell(lastCol) == null) {
                    label(sheet, 2, 2, lastCol, lastCol, ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin"), null);
                }
                addCellRegion(sheet, firstRow, lastCol, commonCellStyle1, row.get(ERROR_KEY));
            }
            firstRow++;
        }
        // Each cached width is raised to at least 12 and multiplied by 256, as POI measures column
        // widths in 1/256 of a character.
        columnWidthMap.forEach((key, value) -> sheet.setColumnWidth(key, Math.max(value, 12) * 256));
    }
}
