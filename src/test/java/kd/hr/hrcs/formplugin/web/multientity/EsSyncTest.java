/*
 * Each test replays a scenario, either read from a file under DIR or given inline as JSON, and
 * checks the snapshots it returns: the tips and successes shown in the view or the parent, the
 * rows stored for the config entities, the scheduled plans and the index contents. One test also
 * calls the import service directly to see when it starts an import and when it returns 0.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.hr.hrcs.bussiness.service.multientity.impl.EsQueryEntityReleaseService;

/** The ES settings of a query entity and the entity sync dialog, run on the scenarios in examples/es-sync. */
class EsSyncTest {
    private static final Path DIR = Paths.get("examples/es-sync");

    private static List<JSONObject> run(String scenario) throws Exception {
        // A string that starts with a brace is the scenario itself; anything else is a file name
        // under DIR.
        String text = scenario.startsWith("{") ? scenario : Files.readString(DIR.resolve(scenario), StandardCharsets.UTF_8);
        return new Runner(DIR).run(JSON.parseObject(text));
    }

    private static String shows(JSONObject snapshot, String view) {
        // String.valueOf turns a missing shows array into the text null, so a contains check on
        // such a snapshot fails instead of throwing.
        return String.valueOf(snapshot.getJSONObject(view).getJSONArray("shows"));
    }

    private static JSONObject stored(JSONObject snapshot, String entity) {
        // Only the first stored row of the entity is read.
        return snapshot.getJSONObject("stored").getJSONArray(entity).getJSONObject(0);
    }

    @Test
    void syncNowOfAStoredConfigImportsItsQueryEntityIntoTheIndex() throws Exception {
        // Snapshot 0 is the form opened on the stored config, whose query entity is already filled
        // in.
        List<JSONObject> run = run("config-update.json");
        assertEquals("2QB6A0X1ZQ7P", run.get(0).getJSONObject("view").getJSONObject("model").getString("queryentity"));
        assertEquals("[{\"success\":\"操作成功！\"}]", shows(run.get(2), "parent"));
        assertEquals("[{\"close\":true}]", shows(run.get(2), "view"));
        assertEquals("{\"hrcs_qe_person\":3}", Runner.print(run.get(3).get("index")));
        // After the sync, the index holds three entries for the entity and the stored status reads
        // 2.
        assertEquals("2", stored(run.get(3), "hbp_entityesconfig").getString("status"));
    }

    @Test
    void saveAndSyncRefusesEachMissingPieceWithItsOwnTip() throws Exception {
        List<JSONObject> run = run("config-new.json");
        String[] tips = {"请选择查询实体。", "实体“hrcs_qe_person”已有ES同步配置。", "1：请填写“N实体名称”。", "计划同步时间不能为空！", "计划同步时间必须为未来时间点！"};
        // The snapshot indices in config-new.json where each tip appears, paired by position with
        // tips.
        int[] steps = {1, 2, 6, 8, 10};
        for (int i = 0; i < steps.length; i++) {
            assertEquals(true, shows(run.get(steps[i]), "view").contains("{\"tip\":\"" + tips[i] + "\"}"), tips[i]);
        }
        // The refusal at step 2 for an already configured entity also clears the chosen query
        // entity from the model.
        assertNull(run.get(2).getJSONObject("view").getJSONObject("model").get("queryentity"));
        // A config that is in the middle of an import refuses another run with its own message.
        assertEquals(true, shows(run("config-importing.json").get(1), "view").contains("正在同步该查询实体的ES数据，不允许重复操作。"));
    }

    @Test
    void plannedImportIsSavedAndLandsInTheIndexWhenDue() throws Exception {
        List<JSONObject> run = run("config-new.json");
        // Later in the same scenario, snapshot 13 holds the saved plan and snapshot 14 follows its
        // run, when the index holds two entries and the status reads 2.
        JSONObject saved = stored(run.get(13), "hbp_entityesconfig");
        assertEquals("haos_adminorgdetail 2099-01-01 08:00:00 0", saved.getString("onetomanyentity") + " "
                + Runner.print(saved.get("fixedimportdatatime")).replace("\"", "") + " " + saved.getString("status"));
        assertEquals("esbatchimport#hrcs_qe_org planned", run.get(13).getJSONArray("plans").getJSONObject(0).getString("job") + " "
                + run.get(13).getJSONArray("plans").getJSONObject(0).getString("status"));
        assertEquals("{\"hrcs_qe_org\":2}", Runner.print(run.get(14).get("index")));
        assertEquals("2", stored(run.get(14), "hbp_entityesconfig").getString("status"));
    }

    @Test
    void importServiceStartsOnlyWhenNoneIsRunning() throws Exception {
        run("{'seed':['seed.json']}");
        // Starting an import for hrcs_qe_job returns 1; the first call for hrcs_qe_person returns
        // 0 and leaves its config at status 1, and a second call then returns 1.
        assertEquals(1, EsQueryEntityReleaseService.getInstance().batchImportData("hrcs_qe_job"));
        assertEquals(0, EsQueryEntityReleaseService.getInstance().batchImportData("hrcs_qe_person"));
        assertEquals("1", Store.find("hbp_entityesconfig", 1001).getString("status"));
        assertEquals(1, EsQueryEntityReleaseService.getInstance().batchImportData("hrcs_qe_person"));
    }

    @Test
    void entitySyncPlanIsMadeAndCancelledAndTheParentGetsTheTime() throws Exception {
        List<JSONObject> run = run("entity-sync-plan.json");
        // Saving with a planned time registers a job named entitysync# followed by the entity
        // number.
        assertEquals("entitysync#hrpi_person", run.get(2).getJSONArray("plans").getJSONObject(0).getString("job"));
        assertEquals("[{\"success\":\"保存并设定计划时间同步成功。\"}]", shows(run.get(2), "view"));
        assertNull(run.get(4).get("plans"));
        assertNull(stored(run.get(4), "hrcs_entitysyncconfig").get("fixedimportdatatime"));
        assertEquals("[{\"success\":\"成功取消计划时间同步计划！\"}]", shows(run.get(4), "view"));
        assertEquals(true, shows(run.get(6), "view").contains("计划同步时间必须为未来时间点！"));
        assertEquals(true, shows(run.get(7), "view").contains("计划同步任务已执行(时间为过去)，无需取消！"));
        // The last step hands the planned time back to the parent form's model.
        assertEquals("2020-01-01 08:00:00", Runner.print(run.get(8).getJSONObject("parent").getJSONObject("model")
                .get("fixedimportdatatime")).replace("\"", ""));
        // A cancel whose sync name has no stored plan still reports success.
        List<JSONObject> noRecord = run("{'seed':['seed.json'],'user':1,'open':'hrcs_entitysyncconfigdialog','parent':{'open':'hrcs_entitysyncconfig',"
                + "'pkId':1800000000000000001},'params':{'id':1800000000000000001,'status':'0','entitynumber':'hrpi_person','strParamters':'nosuchsync',"
                + "'fixedimportdatatime':'2099-01-01 08:00:00'},'steps':[{'op':'escancelfixedtime'},{'answer':'cancelfixedtime','result':'Yes'}]}");
        assertEquals("[{\"success\":\"成功取消计划时间同步计划！\"}]", shows(noRecord.get(2), "view"));
    }

    @Test
    void entitySyncNowRunsOnceAtATimeAndStopDropsTheIndex() throws Exception {
        List<JSONObject> run = run("entity-sync-now.json");
        assertEquals(true, shows(run.get(1), "view").contains("数据还未初始化，无需停止增量同步数据！"));
        assertEquals(true, shows(run.get(2), "view").contains("没有设定计划同步时间同步数据，无需取消。"));
        assertEquals("[{\"success\":\"已开始同步数据。\"}]", shows(run.get(4), "view"));
        assertEquals("1", stored(run.get(4), "hrcs_entitysyncconfig").getString("status"));
        // While a batch sync is running, both syncing again and stopping are refused; once it has
        // finished, stopping empties the index and sets the status to 0.
        assertEquals("[{\"tip\":\"批量同步数据中，目前无法再次同步数据。\"}]", shows(run.get(6), "view"));
        assertEquals("[{\"tip\":\"批量同步数据中，目前无法停止增量同步。\"}]", shows(run.get(8), "view"));
        assertEquals("{\"personsync\":2}", Runner.print(run.get(9).get("index")));
        assertEquals("2", stored(run.get(9), "hrcs_entitysyncconfig").getString("status"));
        assertEquals("[{\"success\":\"停止增量同步数据成功。\"}]", shows(run.get(11), "view"));
        assertNull(run.get(11).get("index"));
        assertEquals("0", stored(run.get(11), "hrcs_entitysyncconfig").getString("status"));
    }

    @Test
    void stopIncrementDeletesThePlanAndClearsItsTime() throws Exception {
        // Saving with a future time and confirming stores that time; stopping the increment
        // afterwards removes the plan and clears the stored time.
        List<JSONObject> run = run("{'seed':['seed.json'],'user':1,'parent':{'open':'hrcs_entitysyncconfig','pkId':1800000000000000001},"
                + "'open':'hrcs_entitysyncconfigdialog','params':{'id':1800000000000000001,'status':'1','entitynumber':'hrpi_person',"
                + "'strParamters':'personsync','fixedimportdatatime':'2099-01-01 08:00:00'},'steps':[{'op':'saveandsync'},"
                + "{'answer':'importdatafixedtime','result':'Yes'},{'op':'stopincrement'},{'answer':'stopincrement','result':'Yes'}]}");
        assertEquals("2099-01-01 08:00:00", Runner.print(stored(run.get(2), "hrcs_entitysyncconfig").get("fixedimportdatatime")).replace("\"", ""));
        assertNull(run.get(4).get("plans"));
        assertNull(stored(run.get(4), "hrcs_entitysyncconfig").get("fixedimportdatatime"));
    }
}
