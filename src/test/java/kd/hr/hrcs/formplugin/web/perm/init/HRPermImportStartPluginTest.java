/*
 * Round-trips user permission data through Excel. Export tasks write workbooks from a seeded
 * environment, the import start form reads them back, and the tests compare stored rows, success
 * and failure counts and re-exported sheets. export runs a task scenario and returns the file it
 * wrote, importFiles uploads and starts each file in turn, and rows flattens every sheet to
 * strings so that workbooks can be compared line by line. Several tests edit cells of an exported
 * file before importing it, to make chosen rows fail or change.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.stub.Runner;
import kd.hr.hrcs.formplugin.web.perm.init.task.PermFilesExportTask;

class HRPermImportStartPluginTest {
    private static final Path DIR = Paths.get("examples/perm-import");

    private static List<JSONObject> run(String scenario) throws Exception {
        return new Runner(DIR).run(JSON.parseObject(scenario));
    }

    /** The workbook a task of the example exports from the environment with U004, R03 and DIM_POS. */
    private static Path export(String task, String params) throws Exception {
        // The export environment includes relations.json, so the exported files hold existing
        // user-role relations, which most tests then import into stores seeded without it.
        return Paths.get(run("{'seed':['seed.json','u004.json','relations.json'],'settings':{'enableValidateTime':true},"
                + "'task':'kd.hr.hrcs.formplugin.web.perm.init.task." + task + "','params':" + params + "}").get(0).getString("file"));
    }

    /** Opens the import form, uploads the files and starts the import of each; the snapshot after each start. */
    private static List<JSONObject> importFiles(String seeds, int user, boolean validateTime, Path... files) throws Exception {
        StringBuilder steps = new StringBuilder();
        for (Path file : files) {
            // Each file adds two steps, so with the opening snapshot first, the start of file n is
            // at index 2n.
            steps.append("{'upload':'serverUrl','file':'").append(file).append("'},{'click':'btnstart'},");
        }
        List<JSONObject> snapshots = run("{'seed':" + seeds + ",'user':" + user + ",'settings':{'enableValidateTime':" + validateTime
                + "},'open':'hrcs_permimportstart','steps':[" + steps + "]}");
        List<JSONObject> starts = new ArrayList<>();
        // This skips the opening snapshot and the upload snapshots and keeps one snapshot per
        // click on btnstart.
        for (int i = 2; i < snapshots.size(); i += 2) {
            starts.add(snapshots.get(i));
        }
        return starts;
    }

    static String shown(JSONObject snapshot, String what) {
        return String.valueOf(snapshot.getJSONObject("view").get(what));
    }

    /** The texts of the labels of success and failure counts. */
    private static String counts(JSONObject snapshot) {
        // Joins the four success labels, a space and then the four failure labels, so 4111 0000
        // means four successes on the first sheet, one on each other sheet and no failures.
        JSONObject controls = snapshot.getJSONObject("view").getJSONObject("controls");
        StringBuilder counts = new StringBuilder();
        for (String label : new String[]{"lblsuccesscount2", "lblfailcount2"}) {
            for (int sheet = 1; sheet <= 4; sheet++) {
                counts.append(controls.getJSONObject(label + sheet).getString("text"));
            }
            counts.append(' ');
        }
        return counts.toString().trim();
    }

    /** The rows of all sheets from the given row on, "|" between cells. */
    static List<String> rows(Path file, int from) throws Exception {
        List<String> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = new XSSFWorkbook(file.toFile())) {
            for (Sheet sheet : wb) {
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // Cells are read up to getLastCellNum, and a missing cell is formatted as
                    // empty text, so cell positions stay aligned.
                    for (int col = 0; col < row.getLastCellNum(); col++) {
                        cells.add(formatter.formatCellValue(row.getCell(col)));
                    }
                    // Rows before from are still read but left out, which lets callers skip
                    // leading rows, the first row with 1 or the first five with 5.
                    if (row.getRowNum() >= from) {
                        rows.add(sheet.getSheetName() + ":" + String.join("|", cells));
                    }
                }
            }
        }
        return rows;
    }

    @Test
    void anExportImportedIntoAnEmptiedStoreSucceedsAndIsExportedAgainAsItWas() throws Exception {
        Path exported = export("PermFilesExportTask", "{'permFileIds':[31,32,33,34]}");
        JSONObject done = importFiles("['seed.json','u004.json']", 1, true, exported).get(0);
        // Every sheet imports without failure, and the download button stays hidden.
        assertEquals("4111 0000", counts(done));
        assertTrue(JSON.toJSONString(done.getJSONObject("view").get("controls")).contains("\"btndownload\":{\"visible\":false}"));
        assertEquals(4, done.getJSONObject("stored").getJSONArray("hrcs_userrolerelat").size());
        // Running the export task again after the import writes the same rows, from row 1 on, as
        // the original export, so nothing was lost or altered.
        PermFilesExportTask task = new PermFilesExportTask();
        task.execute(RequestContext.get(), JSON.parseObject("{'permFileIds':[31,32,33,34]}"));
        // The task reports its file through exportUrl in its custom data, and the temp file cache
        // resolves that to a path.
        Path again = TempFileCache.pathOf((String) task.getCustomData().get("exportUrl"));
        assertEquals(rows(exported, 1), rows(again, 1));
    }

    @Test
    void rowsOfUnknownUsersFailAndTheirFailureFileCanBeDownloadedAndUnknownDimensionColumnsStopTheImport() throws Exception {
        Path exported = export("PermFilesExportTask", "{'permFileIds':[31,34]}");
        Path template = export("PermTemplateExportTask", "{}");
        // One scenario imports the export with U004 absent from the seed, downloads the failures
        // and then imports the template.
        List<JSONObject> snapshots = run("{'seed':['seed.json'],'user':1,'settings':{'enableValidateTime':true},'open':'hrcs_permimportstart',"
                + "'steps':[{'upload':'serverUrl','file':'" + exported + "'},{'click':'btnstart'},{'click':'btndownload'},"
                + "{'upload':'serverUrl','file':'" + template + "'},{'click':'btnstart'}]}");
        // Snapshot 2 follows the first start, in which one row failed on the user-role sheet.
        assertEquals("1111 1000", counts(snapshots.get(2)));
        Path failures = Paths.get(snapshots.get(3).getJSONObject("view").getJSONArray("shows").getJSONObject(0).getString("file"));
        // The failure file puts the error text in the first column of the failed row.
        assertEquals(List.of("用户角色:工号“U004”的用户不存在。|||HRORG01|集团人力资源部|HRCS_R02|薪酬主管|2026-01-01|2026-12-31|与角色范围一致|薪酬"),
                rows(failures, 5).subList(0, 1));
        // The template carries a dimension column that this environment lacks, so the whole import
        // stops and nothing is stored.
        assertEquals("[{\"error\":\"“用户角色”页签：以下列维度M列在当前环境不存在，请先维护维度管理或下载最新模板。\"}]", shown(snapshots.get(5), "shows"));
        assertEquals("{}", snapshots.get(5).getString("stored"));
    }

    @Test
    void withoutThePermissionNothingIsImported() throws Exception {
        // User 2 lacks the import permission, so the start shows an error and stores nothing.
        JSONObject done = importFiles("['seed.json']", 2, true, export("PermFilesExportTask", "{'permFileIds':[31]}")).get(0);
        assertEquals("[{\"error\":\"无“权限初始化任务”的“用户权限初始化”权限，请联系管理员。\"}]", shown(done, "shows"));
        assertEquals("{}", done.getString("stored"));
    }

    @Test
    void dateColumnsWithoutTimeValidationAreAWrongSheetNoUnknownDimension() throws Exception {
        // With time validation off, the date columns are unexpected, and the import reports a
        // wrong column layout rather than an unknown dimension.
        JSONObject done = importFiles("['seed.json']", 1, false, export("PermFilesExportTask", "{'permFileIds':[31]}")).get(0);
        assertEquals("[{\"error\":\"“用户角色”页签数据列错误，请下载最新模板。\"}]", shown(done, "shows"));
    }

    @Test
    void eachRowIsCheckedAndRulesOfAFailedRoleRowFailToo() throws Exception {
        Path exported = export("PermFilesExportTask", "{'permFileIds':[31,32,33,34]}");
        Path edited = Files.createTempFile("edited", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(Files.newInputStream(exported)); FileOutputStream out = new FileOutputStream(edited.toFile())) {
            Sheet sheet = wb.getSheetAt(0);
            // new cells: the export writes inline strings, whose text setCellValue leaves as it is
            sheet.getRow(5).createCell(7).setCellValue("2025-12-31");
            // Row 6 gets a data range value that is not allowed and row 7 an unknown staff-group
            // code; together with row 5's end date before its start, these give the first three
            // row errors in that order.
            sheet.getRow(6).createCell(8).setCellValue("全部");
            sheet.getRow(7).createCell(13).setCellValue("EG09【临时工】；");
            wb.write(out);
        }
        // The import keeps a record whose dimension entry holds one error per user-role row, with
        // null for the untouched fourth row.
        JSONObject record = importFiles("['seed.json','u004.json']", 1, true, edited).get(0)
                .getJSONObject("stored").getJSONArray("hrcs_perminitrecord").getJSONObject(0);
        assertEquals("[\"有效结束日期不能早于有效开始日期。\",\"数据范围属性只能为“自定义范围”或“与角色范围一致”。\",\"维度“员工组”的值“EG09”不存在。\",null]",
                JSON.toJSONString(record.getJSONArray("userdimentry").stream().map(it -> ((JSONObject) it).get("dim_errormsg")).toList()));
        // The field-permission row of the failed user-role row fails as well, because its user no
        // longer gets that role.
        assertEquals("用户“U001”没有角色“HRCS_R01”。", record.getJSONArray("userfieldentry").getJSONObject(0).getString("field_errormsg"));
    }

    @Test
    void aRecordIsDownloadedWithAllRowsAndItsFileImportsAgain() throws Exception {
        // The scenario downloads a stored import record to a file named after the record.
        JSONObject snapshot = run(Files.readString(DIR.resolve("record-download.json"))).get(0);
        Path file = Paths.get(snapshot.getJSONObject("view").getJSONArray("shows").getJSONObject(0).getString("file"));
        assertEquals("用户权限_PI20260105093000.xlsx", file.getFileName().toString());
        List<String> rows = rows(file, 5);
        assertEquals("用户角色:|U001|张三|HRORG01|集团人力资源部|HRCS_R01|HR专员|2026-01-01|2026-12-31|自定义范围|人事|BU01【华东事业部】<包含下级>；"
                + "|ORG_HQ【总部】<包含下级>；\n|DYNA_COND_10020【任职部门及下级部门】；\n|ALL", rows.get(0));
        assertTrue(rows.get(2).startsWith("用户角色:工号“U004”的用户不存在。|"));
        // The downloaded file includes the failed row, so importing it into a store without U004
        // gives two successes and one failure on the first sheet.
        assertEquals("2111 1000", counts(importFiles("['seed.json']", 1, true, file).get(0)));
    }

    @Test
    void aRecordShowsOneRowPerUserRoleWithItsDimensionColumns() throws Exception {
        JSONObject view = run(Files.readString(DIR.resolve("record-dims.json"))).get(0).getJSONObject("view");
        // Dimension 10 becomes a column group with one column per structure project, keyed as
        // dimension#project, while dimension 20 stays a single column.
        assertTrue(view.getJSONObject("controls").toJSONString().contains(
                "{\"key\":\"10#行政类组织团队\",\"caption\":\"行政类组织团队\",\"columns\":[{\"key\":\"10#2\",\"caption\":\"虚拟团队\"},"
                        + "{\"key\":\"10#1\",\"caption\":\"行政组织\"}]},{\"key\":\"20\",\"caption\":\"员工组\"}"));
        List<Object> rows = view.getJSONObject("model").getJSONArray("userdimentrymodel");
        assertEquals(3, rows.size());
        assertEquals("{\"dim_usermodel\":\"张三\",\"dim_fileorgmodel\":\"集团人力资源部\",\"dim_rolemodel\":\"HR专员\",\"dim_customenablemodel\":\"自定义范围\","
                + "\"dim_bucafuncmodel\":\"人事\",\"dim_orgrangemodel\":\"华东事业部<包含下级>\",\"dim_validstartmodel\":\"2026-01-01\","
                + "\"dim_validendmodel\":\"2026-12-31\",\"20\":\"ALL\",\"10#1\":\"总部<包含下级>\",\"10#2\":\"任职部门及下级部门\"}", JSON.toJSONString(rows.get(0)));
    }

    @Test
    void codesMayGoWithoutNamesAndReimportedRulesReplaceTheStoredOnes() throws Exception {
        Path exported = export("PermFilesExportTask", "{'permFileIds':[31,32,33,34]}");
        Path edited = Files.createTempFile("edited", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(Files.newInputStream(exported)); FileOutputStream out = new FileOutputStream(edited.toFile())) {
            // Cells with codes but no names are accepted, and the include-subordinates mark is
            // stored as includesuborg on the user role.
            wb.getSheetAt(0).getRow(5).createCell(10).setCellValue("BU01<包含下级>；");
            wb.getSheetAt(0).getRow(5).createCell(11).setCellValue("ORG_HQ<包含下级>；");
            wb.getSheet("用户自定义角色数据规则").getRow(3).createCell(11).setCellValue("DR002");
            wb.getSheet("用户自定义角色字段权限").getRow(3).createCell(13).setCellValue("允许");
            wb.write(out);
        }
        JSONObject done = importFiles("['seed.json','u004.json']", 1, true, edited).get(0);
        assertEquals("4111 0000", counts(done));
        assertEquals(true, done.getJSONObject("stored").getJSONArray("hrcs_userrole").getJSONObject(0).getBoolean("includesuborg"));
        // Importing the same file where relations already exist replaces the stored rules with the
        // edited data rule and field setting.
        JSONObject stored = importFiles("['seed.json','u004.json','relations.json']", 1, true, edited).get(0).getJSONObject("stored");
        JSONObject rules = stored.getJSONArray("hrcs_userdatarule").getJSONObject(0);
        assertEquals("[92] [countryid]", rules.getJSONArray("dataruleentry").stream().map(it -> ((JSONObject) it).get("datarule")).toList() + " "
                + rules.getJSONArray("bddataruleentry").stream().map(it -> ((JSONObject) it).get("propkey")).toList());
        // The allow value in the field sheet is stored as isbanwrite false.
        assertEquals("[false]", stored.getJSONArray("hrcs_userfield").getJSONObject(0).getJSONArray("entryentity").stream()
                .map(it -> ((JSONObject) it).get("isbanwrite")).toList().toString());
    }

    @Test
    void orgTeamValuesGoUnderTheirProjectsColumnOrWithoutAProjectUnderTheDimensionAlone() throws Exception {
        Path records = Files.writeString(Files.createTempFile("records", ".json"), "{'hrcs_perminitrecord':[{'id':900,'userdimentry':"
                + "[{'dim_role':'R01','dim_bucafunc':1,'userdimvalueentry':[{'dim_dimension':10,'dim_structproject':1,'dim_isall':true}]}]},"
                + "{'id':901,'userdimentry':[{'dim_user':1,'dim_fileorg':11,'dim_role':'R01','dim_bucafunc':1,'dim_customenable':'0',"
                + "'dim_validstart':'2026-01-01','dim_validend':'2026-12-31','userdimvalueentry':[{'dim_dimension':10,'dim_dimval':'501'}]}]}]}");
        JSONObject view = run("{'seed':['seed.json','" + records + "'],'user':1,'open':'hrcs_perminitrecord','params':{'recordId':'900',"
                + "'inittype':'userrole'}}").get(0).getJSONObject("view");
        // Record 900's value, marked as all with project 1, shows as ALL under column 10#1.
        assertEquals("ALL", view.getJSONObject("model").getJSONArray("userdimentrymodel").getJSONObject(0).getString("10#1"));
        Path file = Paths.get(run("{'seed':['seed.json','" + records + "'],'user':1,'settings':{'enableValidateTime':true},'call':"
                + "'kd.hr.hrcs.formplugin.web.perm.init.excel.RecordExcelWriter.downloadRecordExcel','args':[901,'PI1',true,true,"
                + "{'open':'hrcs_permimportstart'}]}").get(0).getJSONObject("view").getJSONArray("shows").getJSONObject(0).getString("file"));
        // Record 901's value has no project, so its export heading is the dimension alone, and the
        // file still imports with one success.
        assertTrue(rows(file, 1).get(0).endsWith("|DIM_ORG"));
        assertEquals("1000 0000", counts(importFiles("['seed.json']", 1, true, file).get(0)));
    }
}
