/*
 * Drives the role import form end to end through the stub Runner. A workbook is first produced by
 * an export task over the role-export example's store and is optionally edited with POI. It is
 * then uploaded and started in the import form over a store seeded without roles.json, and the
 * resulting form snapshots are checked: the success and failure labels, the shown error texts, the
 * stored roles and a re-export. The last two tests open an import record view and check its
 * dynamic dimension columns. Scenarios are built as single-quoted JSON strings, which fastjson
 * parses leniently.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static kd.hr.hrcs.formplugin.web.perm.init.HRPermImportStartPluginTest.rows;
import static kd.hr.hrcs.formplugin.web.perm.init.HRPermImportStartPluginTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.hr.hrcs.formplugin.web.perm.init.task.RoleExportTask;

class HRPermRoleImportStartPluginTest {
    /**
     * Scenario paths resolve against this directory, so the role-export example's seeds are
     * reached as ../role-export/.
     */
    private static final Path DIR = Paths.get("examples/role-import");
    /**
     * An export made under these two languages is refused when imported with ja_JP also enabled,
     * as the second test checks.
     */
    private static final String LANGS = "{'enabledLangs':['zh_CN','en_US']}";

    private static List<JSONObject> run(String scenario) throws Exception {
        // Each call builds a new Runner rooted at DIR and returns the scenario's snapshots in
        // order.
        return new Runner(DIR).run(JSON.parseObject(scenario));
    }

    /** The workbook a task exports from the role-export example's environment with the given seeds. */
    private static Path export(String seeds, String task, String params) throws Exception {
        // The seed list always starts with the role-export base seed, and seeds is spliced in
        // after it as further quoted paths. The task name is appended to the task package, and
        // only the first snapshot's file entry is read.
        return Paths.get(run("{'seed':['../role-export/seed.json'," + seeds + "],'settings':" + LANGS
                + ",'task':'kd.hr.hrcs.formplugin.web.perm.init.task." + task + "','params':" + params + "}").get(0).getString("file"));
    }

    private static Path exportRoles() throws Exception {
        // Seeds roles.json as well as the base seed, so the import tests start from a workbook
        // holding R01 and R02.
        return export("'../role-export/roles.json'", "RoleExportTask", "{'roleIds':['R01','R02']}");
    }

    /** The export with an edit of its sheets. */
    private static Path edited(Consumer<Workbook> edit) throws Exception {
        // The edit goes to a new temporary copy, so each call works on a fresh export.
        Path file = Files.createTempFile("roles", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(Files.newInputStream(exportRoles())); FileOutputStream out = new FileOutputStream(file.toFile())) {
            // The edit has to run before write, and both come before the try block closes the
            // workbook and the output stream.
            edit.accept(wb);
            wb.write(out);
        }
        return file;
    }

    /** The snapshots of the import form after uploading each file and starting, as the scenario's steps give them. */
    private static List<JSONObject> importFiles(String langs, String... steps) throws Exception {
        // The store gets the base seed only, without roles.json, so the exported roles are new to
        // it. The form is opened as user 1 and the given steps run in order.
        return run("{'seed':['../role-export/seed.json'],'user':1,'settings':" + langs
                + ",'open':'hrcs_permroleimportstart','steps':[" + String.join(",", steps) + "]}");
    }

    private static String start(Path file) {
        // Two steps: the file goes into the serverUrl upload control, then btnstart is clicked.
        // The tests read the snapshot after the click at index 2.
        return "{'upload':'serverUrl','file':'" + file + "'},{'click':'btnstart'}";
    }

    private static String error(Path file, String langs) throws Exception {
        // Reads what the view shows after the start click through the helper shared with
        // HRPermImportStartPluginTest.
        return shown(importFiles(langs, start(file)).get(2), "shows");
    }

    /** The success counts of the five sheets, then the failure counts. */
    private static String counts(JSONObject snapshot) {
        // Labels are keyed by prefix plus sheet suffix, from lblsuccesscount21 to lblfailcount241.
        // For "23232 00000" the success labels read 2, 3, 2, 3, 2 for suffixes 1, 2, 3, 4, 41, and
        // every failure label reads 0.
        JSONObject controls = snapshot.getJSONObject("view").getJSONObject("controls");
        StringBuilder counts = new StringBuilder();
        for (String label : new String[]{"lblsuccesscount2", "lblfailcount2"}) {
            for (String sheet : new String[]{"1", "2", "3", "4", "41"}) {
                counts.append(controls.getJSONObject(label + sheet).getString("text"));
            }
            counts.append(' ');
        }
        // trim drops the space appended after the failure group.
        return counts.toString().trim();
    }

    @Test
    void anExportImportedIntoAStoreWithoutItsRolesSucceedsAndIsExportedAgainAsItWas() throws Exception {
        Path exported = exportRoles();
        JSONObject done = importFiles(LANGS, start(exported)).get(2);
        // Every row of the five sheets imports and none fails.
        assertEquals("23232 00000", counts(done));
        assertEquals(2, done.getJSONObject("stored").getJSONArray("perm_role").size());
        RoleExportTask task = new RoleExportTask();
        // With empty params the task exports what is now in the store, and its rows must match
        // those of the workbook that was imported.
        task.execute(RequestContext.get(), new JSONObject());
        assertEquals(rows(exported, 1), rows(TempFileCache.pathOf((String) task.getCustomData().get("exportUrl")), 1));
    }

    @Test
    void filesWithAnUnknownDimensionAMissingKeyOrOver300RolesAreRefused() throws Exception {
        // The template exported with dim-pos.json seeded has a dimension column the import
        // environment lacks. The refusal names column H of the data range sheet and column F of
        // the dimension sheet.
        assertEquals("[{\"error\":\"“角色数据范围”页签：以下列维度H列在当前环境不存在，请先维护维度管理或下载最新模板。“角色维度”页签：以下列维度F列"
                + "在当前环境不存在，请先维护维度管理或下载最新模板。\\n\"}]", error(export("'dim-pos.json'", "PermRoleTemplateExportTask", "{}"), LANGS));
        // With ja_JP enabled too, the role list sheet lacks that language's name and remark
        // columns and is rejected as an outdated template.
        assertEquals("[{\"error\":\"“角色基本信息”页签错误，请下载最新模板。\"}]", error(exportRoles(), "{'enabledLangs':['zh_CN','en_US','ja_JP']}"));
        Path many = edited(wb -> {
            Sheet roles = wb.getSheetAt(0);
            // Rows 7 to 305 add 299 roles to R01 and R02 in rows 5 and 6, giving 301, one over the
            // 300 the message states.
            for (int row = 7; row < 306; row++) {
                roles.createRow(row).createCell(0).setCellValue("R" + row);
            }
        });
        assertEquals("[{\"error\":\"“角色基本信息”数据超过300个角色，请分批导入。\"}]", error(many, LANGS));
    }

    @Test
    void rowsThatFailAreDownloadedWithTheirErrorsAndTheFailureFileImportsAgain() throws Exception {
        // Column 10 of R01's row gets an admin group code the store lacks; the failure row shows
        // it in that column.
        Path file = edited(wb -> wb.getSheetAt(0).getRow(5).createCell(10).setCellValue("ADM09【无】；"));
        List<JSONObject> snapshots = importFiles(LANGS, start(file), "{'click':'btndownload'}");
        // R01's rows now fail on every sheet while R02's still import. Success 1, 1, 1, 1, 0 plus
        // failure 1, 2, 1, 2, 2 add up per sheet to the 2, 3, 2, 3, 2 of the clean import.
        assertEquals("11110 12122", counts(snapshots.get(2)));
        // The download click gives the snapshot at index 3, whose first shown item carries the
        // failure file.
        Path failures = Paths.get(snapshots.get(3).getJSONObject("view").getJSONArray("shows").getJSONObject(0).getString("file"));
        List<String> rows = rows(failures, 2);
        assertTrue(rows.get(0).endsWith("|错误说明"), rows.get(0));
        // A failed row is prefixed with its sheet name and ends with its error, here that admin
        // group ADM09 does not exist.
        assertTrue(rows.contains("角色基本信息:HRCS_R01|HR专员|HR Specialist|HRGRP|人力资源角色组|1|是|1|ADM01|集团管理员组|ADM09【无】；"
                + "|ADM01【集团管理员组】；|负责人事业务||管理员组“ADM09”不存在。"), rows.toString());
        // Re-importing the failure file imports nothing, and the failure counts repeat.
        assertEquals("00000 12122", counts(importFiles(LANGS, start(failures)).get(2)));
    }

    @Test
    void aRoleImportRecordShowsARowPerDataRangeRowWithItsDimensionValues() throws Exception {
        JSONObject view = run(Files.readString(DIR.resolve("record-view.json"))).get(0).getJSONObject("view");
        // Dimension 10 becomes a column group with a column per struct project, each keyed 10#
        // plus a suffix, while dimension 20 stays a plain column.
        assertTrue(view.getJSONObject("controls").toJSONString().contains("{\"key\":\"10#行政类组织团队\",\"caption\":\"行政类组织团队\","
                + "\"columns\":[{\"key\":\"10#2\",\"caption\":\"虚拟团队\"},{\"key\":\"10#1\",\"caption\":\"行政组织\"}]},{\"key\":\"20\",\"caption\":\"员工组\"}"));
        // There is one model row per data range row, so R01 has two. A cell a row doesn't set is
        // absent from its JSON, as the org team keys are in the row where dimension 20 is ALL.
        assertEquals("[{\"rdata_rolename\":\"HR专员\",\"rdata_bucafunc\":\"人事\",\"rdata_orgrange\":\"华东事业部<包含下级>\",\"20\":\"正式员工\","
                + "\"10#1\":\"总部<包含下级>\",\"10#2\":\"任职部门及下级部门\"},{\"rdata_rolename\":\"HR专员\",\"rdata_bucafunc\":\"人事\","
                + "\"rdata_orgrange\":\"华东事业部<包含下级>\",\"20\":\"ALL\"},{\"rdata_rolename\":\"薪酬主管\",\"rdata_bucafunc\":\"薪酬\","
                + "\"rdata_orgrange\":\"华南事业部\",\"20\":\"实习生\"}]", view.getJSONObject("model").getString("roledataentrymodel"));
    }

    @Test
    void theViewLeavesInitAndDropsTheColumnsOfDisabledTeamTypes() throws Exception {
        // Runs the scenario only to seed the store with record 910.
        run(Files.readString(DIR.resolve("record-view.json")));
        // After this change to struct project 2's enable field, the reopened view keeps only
        // column 10#1.
        Store.find("haos_structproject", 2).put("enable", "10");
        // Opens the record view directly from a scenario, without a parent view.
        FormView view = Forms.open(JSON.parseObject("{'open':'hrcs_permroleinitdr','params':{'recordId':'910'}}"), null);
        assertTrue(JSON.toJSONString(view.getControlStates().get("roledataentrymodel").get("columns"))
                .contains("\"columns\":[{\"key\":\"10#1\",\"caption\":\"行政组织\"}]"));
        // Setting a value after opening must register as a data change.
        view.getModel().setValue("rdata_orgrange", "华南事业部", 0);
        assertTrue(view.getModel().getDataChanged());
    }

    @Test
    void headerChecksReportDuplicateDimensionCodesAndADataRangeSheetWithoutLabels() throws Exception {
        Path file = edited(wb -> {
            Sheet dims = wb.getSheetAt(2);
            // Columns F and G of the dimension sheet's key row get the same key, and only G is
            // reported.
            dims.getRow(1).createCell(5).setCellValue("DIM_X#SP01");
            dims.getRow(1).createCell(6).setCellValue("DIM_X#SP01");
            Sheet dataRange = wb.getSheetAt(3);
            // Removing rows 2 to 4 strips the data range sheet of its label rows, which the import
            // reports as a template error.
            for (int row = 2; row <= 4; row++) {
                dataRange.removeRow(dataRange.getRow(row));
            }
        });
        assertEquals("[{\"error\":\"“角色数据范围”页签错误，请下载最新模板。“角色维度”页签：以下列维度G列在当前环境不存在，请先维护维度管理或下载最新模板。\\n\"}]",
                error(file, LANGS));
    }
}
