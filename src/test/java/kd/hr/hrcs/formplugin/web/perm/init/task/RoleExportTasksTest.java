/*
 * Runs the role-permission export tasks on the role-export example: each scenario file is run, and
 * the workbook it saved is opened. assertImportable then checks the headers and gives the role
 * count, and selected rows are compared as text rendered by PermExportTasksTest.row. The cases are
 * the empty template, exports of all roles or chosen ones, and a failing export whose exception is
 * checked for its error code and message.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import static kd.hr.hrcs.formplugin.web.perm.init.task.PermExportTasksTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RoleExportTasksTest {
    /**
     * Order matters: REQUIRED and the index checks in assertImportable refer to sheets by their
     * position here.
     */
    private static final List<String> SHEETS = List.of("角色基本信息", "角色功能权限", "角色维度", "角色数据范围", "角色字段权限");
    /** The keys the role import requires in row 1 of each sheet; the role list's with roleName_ and roleRemark_ per enabled language. */
    private static final List<String> REQUIRED = List.of(
            "roleNumber,roleGroupNumber,roleGroupName,roleProperty,roleCBisIntersection,useScope,createAdminGrpNumber,createAdminGrpName,"
                    + "openRangeWithView,openRangeWithEdit",
            "cloudNum,cloudName,appNum,appName,entityNum,entityName,name,buCaFuncName,dimName",
            "roleNumber,roleName,buCaFuncName",
            "roleNumber,roleName,orgRange,buCaFuncName",
            "roleNumber,roleName,appNum,appName,entityNum,entityName,fieldNumber,fieldName,edit,view");

    /** Runs a scenario of examples/role-export and opens the workbook it saved (an export's is named by the day). */
    private static XSSFWorkbook export(String scenario, String fileName) throws Exception {
        JSONObject snapshot = new Runner(new File("examples/role-export").toPath())
                .run(JSON.parseObject(Files.readString(Path.of("examples/role-export", scenario)))).get(0);
        assertEquals(true, snapshot.get("ok"), snapshot.toJSONString());
        File file = new File(snapshot.getString("file"));
        // A null fileName stands for an export, named 角色权限_ plus the current yyyyMMdd date.
        assertEquals(fileName == null ? "角色权限_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlsx" : fileName, file.getName());
        return new XSSFWorkbook(file);
    }

    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        // Row iteration yields only cells that exist, so gaps in the key row add nothing.
        row.forEach(cell -> cells.add(cell.toString()));
        return cells;
    }

    /**
     * The checks the role import makes before reading a file: the five sheets, the required keys in row 1, a key
     * over every labelled column of the dimension (rows 2-3) and data range (rows 2-4) sheets, dimensions and
     * struct projects that exist. Gives the number of role rows (those after row 4 of the role list).
     */
    private static int assertImportable(XSSFWorkbook wb) {
        for (int index = 0; index < SHEETS.size(); index++) {
            Sheet sheet = wb.getSheet(SHEETS.get(index));
            // The keys form a set, so their order and duplicates in row 1 are not checked.
            Set<String> keys = new HashSet<>(cells(sheet.getRow(1)));
            if (index == 0) {
                // Each language enabled in the current environment needs both keys, for example
                // roleName_zh_CN and roleRemark_zh_CN.
                new InteServiceImpl().getEnabledLang().forEach(lang -> assertTrue(keys.contains("roleName_" + lang.getNumber())
                        && keys.contains("roleRemark_" + lang.getNumber()), lang.getNumber()));
            }
            assertTrue(keys.containsAll(Arrays.asList(REQUIRED.get(index).split(","))), SHEETS.get(index) + keys);
            // Only the dimension sheet (index 2) and the data range sheet (index 3) carry
            // dimension columns and label rows.
            if (index == 2 || index == 3) {
                // rowIndex runs to index + 1: rows 2 to 3 for the dimension sheet and 2 to 4 for
                // the data range sheet.
                for (int rowIndex = 2; rowIndex <= index + 1; rowIndex++) {
                    // A non-empty label is allowed only under a non-empty key. The key is found by
                    // splitting the rendered key row at "|" and indexing by the label's column.
                    sheet.getRow(rowIndex).forEach(cell -> assertTrue(cell.toString().isEmpty()
                            || !row(sheet, 1).split("\\|")[cell.getColumnIndex()].isEmpty(), cell.getAddress().toString()));
                }
                // The keys left after the fixed ones are dimension keys: either a dimension number
                // or a number#struct-project pair such as DIM_ORG#SP01.
                keys.removeAll(Arrays.asList(REQUIRED.get(index).split(",")));
                for (String key : keys) {
                    String[] dim = key.split("#");
                    assertTrue(new HRBaseServiceHelper("hrcs_dimension").isExists(new QFilter("number", "=", dim[0])), key);
                    // The part after # is looked up only when present, for example SP01 in
                    // haos_structproject.
                    assertTrue(dim.length == 1 || new HRBaseServiceHelper("haos_structproject").isExists(new QFilter("number", "=", dim[1])), key);
                }
            }
        }
        // Role rows follow row 4, so a last row of 6 gives 2 roles and the template's last row of
        // 4 gives 0.
        return wb.getSheet(SHEETS.get(0)).getLastRowNum() - 4;
    }

    @Test
    void templateHasTheFiveSheetsWithTheirHeadersOnly() throws Exception {
        try (XSSFWorkbook wb = export("template.json", "角色权限初始化模板.xlsx")) {
            assertEquals(SHEETS, List.of(0, 1, 2, 3, 4).stream().map(wb::getSheetName).toList());
            assertEquals(0, assertImportable(wb));
            // the enabled dimensions; the org team one split by the struct projects of its team type
            assertEquals("roleNumber|roleName|buCaFuncName|orgRange|DIM_EMPGRP|DIM_ORG#SP01|DIM_ORG#SP02", row(wb.getSheetAt(3), 1));
            // The label row names each dimension once, above the first of its columns, so the org
            // team label sits over DIM_ORG#SP01 only.
            assertEquals("||||员工组|行政类组织团队|", row(wb.getSheetAt(3), 3));
            // Only header rows are present, so data starts in the next row of each sheet: 5, 3, 4,
            // 5 and 4.
            assertEquals(List.of(4, 2, 3, 4, 2), List.of(0, 1, 2, 3, 4).stream().map(index -> wb.getSheetAt(index).getLastRowNum()).toList());
        }
    }

    @Test
    void exportListsEveryRoleOrTheGivenOnesWithTheirPermissions() throws Exception {
        try (XSSFWorkbook wb = export("export-all.json", null)) {
            assertEquals(3, assertImportable(wb));
            assertEquals("HRCS_R01|HR专员|HR Specialist|HRGRP|人力资源角色组|1|是|1|ADM01|集团管理员组|ADM02【华东管理员组】；|ADM01【集团管理员组】；|负责人事业务",
                    row(wb.getSheetAt(0), 5));
            assertEquals("HRCS_R01|HR专员|HR|人力云|hrcs|人力云配置|hrcs_workingplan|工作日历|修改|人事|员工组；行政类组织团队", row(wb.getSheetAt(1), 3));
            // The dimension sheet marks with √ under its dimension columns.
            assertEquals("HRCS_R01|HR专员|人事|√|√", row(wb.getSheetAt(2), 4));
            // a row per dimension group: org team values under their struct projects, contains-sub marked
            assertEquals("HRCS_R01|HR专员|人事|BU01【华东事业部】<包含下级>；|EG01【正式员工】；|ORG_HQ【总部】<包含下级>；|DYNA_COND_10020【任职部门及下级部门】；",
                    row(wb.getSheetAt(3), 5));
            // R01's second data range row repeats the org range, with ALL for the employee group
            // and no org team values.
            assertEquals("HRCS_R01|HR专员|人事|BU01【华东事业部】<包含下级>；|ALL", row(wb.getSheetAt(3), 6));
            assertEquals("HRCS_R01|HR专员|hrcs|人力云配置|hrcs_workingplan|工作日历|countryid|国家|不允许|不允许", row(wb.getSheetAt(4), 4));
        }
        try (XSSFWorkbook wb = export("export-roles.json", null)) {
            assertEquals(1, assertImportable(wb));
            assertEquals("HRCS_R02|薪酬主管|薪酬|BU02【华南事业部】；|EG02【实习生】；", row(wb.getSheetAt(3), 5));
            assertEquals(null, wb.getSheetAt(3).getRow(6));
        }
    }

    @Test
    void aFailedExportIsRethrownWithTheExportRoleCode() throws Exception {
        // Running the scenario seeds the store; the workbook itself is closed unused.
        export("export-roles.json", null).close();
        // A field permission row for R02 that points at an entity with no metadata makes the
        // export fail.
        Store.seed(JSON.parseObject("{'hrcs_rolefield':[{'id':2,'role':'R02','entitytype':'no_such_entity','entryentity':[{'fieldname':'x'}]}]}"));
        KDBizException e = assertThrows(KDBizException.class, () -> new RoleExportTask().execute(RequestContext.get(),
                JSON.parseObject("{'roleIds':['R02']}")));
        // The thrown exception carries the export-role code, while its message names the missing
        // entity.
        assertEquals("hrmp-hrcs-formplugin.export-role", e.getErrorCode().getCode());
        assertEquals("实体no_such_entity的元数据不存在。", e.getMessage());
    }
}
