/*
 * Runs the user-permission export tasks on the perm-export example's store and reads each saved
 * workbook back with POI. The export helper checks that the task succeeded and checks the file
 * name. Tests then render chosen rows with row as pipe-joined text, where a trailing asterisk
 * flags a solid-filled cell to fill in. One test registers an IExportRolePermCusPlugin through the
 * settings to narrow the exported members.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.hr.hbp.business.extpoint.permission.role.IExportRolePermCusPlugin;

public class PermExportTasksTest {
    /**
     * Task names are appended to this package prefix to form the class to run.
     */
    private static final String TASKS = "kd.hr.hrcs.formplugin.web.perm.init.task.";

    /** Runs the task on examples/perm-export/seed.json and opens the workbook its exportUrl leads to. */
    private static XSSFWorkbook export(String task, String params, String settings, String fileName) throws Exception {
        JSONObject snapshot = new Runner(new File("examples/perm-export").toPath()).run(JSON.parseObject(
                "{'seed':['seed.json'],'task':'" + TASKS + task + "','params':" + params + ",'settings':" + settings + "}")).get(0);
        // The whole snapshot is the assertion message, so a failed run shows its details.
        assertEquals(true, snapshot.get("ok"), snapshot.toJSONString());
        // The task's custom data holds an exportUrl, which TempFileCache resolves to the saved
        // file.
        File file = TempFileCache.pathOf(snapshot.getJSONObject("customdata").getString("exportUrl")).toFile();
        assertEquals(fileName, file.getName());
        // The caller has to close the returned workbook; the tests use try-with-resources.
        return new XSSFWorkbook(file);
    }

    /** The row's cells as text from column 0, "|" between; a pink cell to fill in ends with "*". */
    static String row(Sheet sheet, int index) {
        List<String> cells = new ArrayList<>();
        Row row = sheet.getRow(index);
        // getLastCellNum is one past the last cell index, so every column up to the last defined
        // cell is visited. A missing row gives an empty string.
        for (int col = 0; row != null && col < row.getLastCellNum(); col++) {
            Cell cell = row.getCell(col);
            // Only a solid foreground fill counts; the colour is not checked. Cells x, missing and
            // solid-filled y render as "x||y*".
            boolean pink = cell != null && cell.getCellStyle().getFillPattern() == FillPatternType.SOLID_FOREGROUND;
            cells.add((cell == null ? "" : cell.toString()) + (pink ? "*" : ""));
        }
        return String.join("|", cells);
    }

    private static String today() {
        // Export file names carry the current day in this form, so expected names are built the
        // same way.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @Test
    void templateHasOneRowPerRoleAndFunctionTypeWithoutValues() throws Exception {
        try (XSSFWorkbook wb = export("PermTemplateExportTask", "{}", "{}", "用户权限初始化模板.xlsx")) {
            assertEquals(List.of("用户角色", "hiddenSheet", "用户自定义角色数据规则", "用户自定义角色基础资料数据范围", "用户自定义角色字段权限"),
                    List.of(0, 1, 2, 3, 4).stream().map(wb::getSheetName).toList());
            assertTrue(wb.isSheetHidden(1));
            Sheet sheet = wb.getSheetAt(0);
            // Row 1 holds the column keys and is hidden by a zero height.
            assertTrue(sheet.getRow(1).getZeroHeight());
            assertEquals("usernum|username|orgnum|orgname|rolenum|rolename|datascope|butype|buorg|DIM_EMPGRP|DIM_ORG", row(sheet, 1));
            // R01 may choose its scope (property 1 with role business units): the dims to fill are marked
            assertEquals("||||HRCS_R01|HR专员||人事||*|*", row(sheet, 5));
            // R02's scope follows its role, so its row has no marked cells and ends at the
            // function type.
            assertEquals("||||HRCS_R02|薪酬主管|与角色范围一致|薪酬", row(sheet, 6));
            assertEquals(2, wb.getSheetAt(0).getDataValidations().size());
            assertEquals("薪酬", row(wb.getSheetAt(1), 1));
            // The template writes no rule rows.
            assertEquals(null, wb.getSheetAt(2).getRow(3));
        }
    }

    @Test
    void permFilesExportShowsValidityValuesAndTheUsersRules() throws Exception {
        // enableValidateTime adds the two validity date columns after the role.
        try (XSSFWorkbook wb = export("PermFilesExportTask", "{'permFileIds':[31,32]}", "{'enableValidateTime':true}",
                "用户权限_" + today() + ".xlsx")) {
            Sheet sheet = wb.getSheetAt(0);
            // With the leading empty cells stripped, row 4 shows the struct project labels over
            // the org team columns.
            assertEquals("行政组织|虚拟团队|", row(sheet, 4).replaceAll("^\\|+", ""));
            assertEquals("U001|张三|HRORG01|集团人力资源部|HRCS_R01|HR专员|2026-01-01|2026-12-31|自定义范围|人事|BU01【华东事业部】<包含下级>；"
                    + "|ORG_HQ【总部】<包含下级>；*|DYNA_COND_10020【任职部门及下级部门】；*|ALL*", row(sheet, 5));
            // U002 follows the role's scope, so its row ends after the function type.
            assertEquals("U002|李四|HRORG01|集团人力资源部|HRCS_R01|HR专员|2026-03-01|2027-02-28|与角色范围一致|人事", row(sheet, 6));
            assertEquals(null, sheet.getRow(7));
            // Rows on the rule, data range and field sheets all begin with the same user, org,
            // role, cloud and entity columns.
            String member = "U001|张三|HRORG01|集团人力资源部|HRCS_R01|HR专员|hrcs|人力云配置|hrcs_workingplan|工作日历|";
            assertEquals(member + "查看|DR001|本人创建", row(wb.getSheetAt(2), 3));
            assertEquals(member + "countryid|国家|DR002|中国大陆", row(wb.getSheetAt(3), 3));
            assertEquals(member + "name|名称|允许|不允许", row(wb.getSheetAt(4), 3));
        }
    }

    @Test
    void roleUserExportListsTheRolesMembers() throws Exception {
        try (XSSFWorkbook wb = export("RoleUserExportTask", "{'roleIds':['R02']}", "{}", "用户权限_" + today() + ".xlsx")) {
            // U003 is R02's only member, and its employee group value is marked as a cell to fill.
            assertEquals("U003|王五|HRORG01|集团人力资源部|HRCS_R02|薪酬主管|自定义范围|薪酬||EG01【正式员工】；*", row(wb.getSheetAt(0), 5));
            assertEquals(null, wb.getSheetAt(0).getRow(6));
        }
    }

    /** Keeps the relations of user U003 only. */
    public static class OnlyU003 implements IExportRolePermCusPlugin {
        @Override
        public List<QFilter> buildPermFileFilter() {
            return new ArrayList<>(List.of(new QFilter("user.number", "=", "U003")));
        }
    }

    @Test
    void extensionNarrowsTheMembersAndRolesLeftWithoutMembersGetOneRowEach() throws Exception {
        // The extension is registered by class name under the task's downloadTemplate point.
        String settings = "{'extensions':{'" + TASKS + "RoleUserExportTask#downloadTemplate':['" + OnlyU003.class.getName() + "']}}";
        try (XSSFWorkbook wb = export("RoleUserExportTask", "{'roleIds':['R01','R02']}", settings, "用户权限_" + today() + ".xlsx")) {
            // With R01 and R02, only U003's relation passes the filter, giving one row.
            assertTrue(row(wb.getSheetAt(0), 5).startsWith("U003|"));
            assertEquals(null, wb.getSheetAt(0).getRow(6));
        }
        try (XSSFWorkbook wb = export("RoleUserExportTask", "{'roleIds':['R01']}", settings, "用户权限_" + today() + ".xlsx")) {
            Sheet sheet = wb.getSheetAt(0);
            // the struct projects come from the props configured for the role's org team dimension
            assertEquals("行政组织|虚拟团队|", row(sheet, 4).replaceAll("^\\|+", ""));
            // R01 has no member left after filtering, so it still gets one row with the user and
            // org columns blank.
            assertEquals("||||HRCS_R01|HR专员|与角色范围一致|人事", row(sheet, 5));
            assertEquals(null, sheet.getRow(6));
        }
    }
}
