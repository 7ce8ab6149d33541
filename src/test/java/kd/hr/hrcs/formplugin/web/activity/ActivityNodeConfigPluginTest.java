/*
 * Drives the activity node configuration form through JSON scenarios over examples/activity. The
 * form opens under a chain of parent views that ends in the workflow designer, whose graph gives
 * node_1 an hr_scheme variable. Each test builds its scenario with run and then reads the form's
 * model, its controls, the dialogs it shows and the rows it stores from the returned snapshots. A
 * new configuration takes its defaults from that scheme, and a saved configuration is reloaded
 * through the id in its params.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class ActivityNodeConfigPluginTest {
    /**
     * Params of a fresh configuration for node UserTask_1: two custom params, one of them flagged
     * builtIn, and no saved value.
     */
    private static final String NEW = "'customParams':[{'id':3},{'id':7,'builtIn':true}],'itemId':'UserTask_1'";

    private static List<JSONObject> run(String params, String... steps) throws Exception {
        // Only scenarios that mention the saved row's id 5001 also load saved.json, so a
        // new-configuration run starts without any stored configuration row.
        String seeds = params.contains("5001") ? "'seed.json','saved.json'" : "'seed.json'";
        return new Runner(Paths.get("examples/activity")).run(JSON.parseObject("{'seed':[" + seeds + "],'parent':{'open':'p1',"
                + "'parent':{'open':'p2','parent':{'open':'wf_designer','params':{'graph':{'node_1':{'variableGroup':{'variables':"
                + "[{'name':'hr_scheme','defaultvalue':'S001$$2'}]}}}}}}},'open':'hrcs_activitynodeconfig','params':{" + params
                + "},'steps':[" + String.join(",", steps) + "]}"));
    }

    /**
     * Params for reopening a configuration: the saved id sits under
     * extAttrValue.taskconfig.saveValue, and node sets the itemId, so a test can reopen the same
     * row on the same node or on another one.
     */
    private static String saved(String id, String node) {
        return "'hractivityconfigValue':{'extAttrValue':{'taskconfig':{'saveValue':'" + id + "'}}},'itemId':'" + node + "'";
    }

    private static JSONObject view(JSONObject snapshot) {
        return snapshot.getJSONObject("view");
    }

    private static String model(JSONObject snapshot) {
        return view(snapshot).getJSONObject("model").toJSONString();
    }

    @Test
    void newConfigurationDefaultsToTheActivityAndTakesTheThemeOfItsScheme() throws Exception {
        JSONObject open = run(NEW).get(0);
        assertEquals("{\"taskvalue\":\"2\",\"taskbill\":\"hrcs_leavebill\",\"pcpage\":\"F01\",\"mobilepage\":\"F02\",\"sscbill\":\"hrcs_leavebill\","
                + "\"theme\":\"请审核{name}的请假单\"}", model(open));
        assertEquals("{\"pcpage\":{\"items\":[\"F01=请假单\"]},\"mobilepage\":{\"items\":[\"F02=请假单(移动)\"]}}",
                view(open).getJSONObject("controls").toJSONString());
    }

    @Test
    void reopeningASavedConfigurationFillsTheFieldsFromItsRow() throws Exception {
        JSONObject open = run(saved("5001", "UserTask_1")).get(0);
        assertEquals("{\"taskvalue\":\"3\",\"pcpage\":\"F04\",\"taskbill\":\"hrcs_transferbill\",\"theme\":\"调动待办\","
                + "\"sscbill\":\"hrcs_transferbill\",\"circulatewhenmatch\":true}", model(open));
    }

    @Test
    void changingTheTaskBillRefillsThePageListsAndClearingItEmptiesThem() throws Exception {
        // Snapshot 0 is the opened form, so run.get(1) follows the first set and run.get(2)
        // follows clearing the bill.
        List<JSONObject> run = run(NEW, "{'set':'taskbill','value':'hrcs_transferbill'}", "{'set':'taskbill','value':null}");
        assertEquals("{\"pcpage\":{\"items\":[\"F04=调动单\"]},\"mobilepage\":{\"items\":[]}}",
                view(run.get(1)).getJSONObject("controls").toJSONString());
        assertEquals("{\"pcpage\":{\"items\":[]},\"mobilepage\":{\"items\":[]}}", view(run.get(2)).getJSONObject("controls").toJSONString());
        // Clearing the bill drops the bill and page fields from the model, while taskvalue,
        // sscbill and theme stay.
        assertEquals("{\"taskvalue\":\"2\",\"sscbill\":\"hrcs_leavebill\",\"theme\":\"请审核{name}的请假单\"}", model(run.get(2)));
    }

    @Test
    void themeOpensThePickerForTheBillAndTakesItsSubjectButNeedsABill() throws Exception {
        // The steps open the theme picker, close it with a new subject, clear the bill and click
        // theme again; snapshot 4 shows no picker because no bill is set.
        List<JSONObject> run = run(NEW, "{'click':'theme'}", "{'closeChild':'themeActionId','returnData':{'customSubject':'新主题'}}",
                "{'set':'taskbill','value':null}", "{'click':'theme'}");
        JSONObject shown = view(run.get(1)).getJSONArray("shows").getJSONObject(0);
        assertEquals("hrcs_actschemetheme", shown.getString("showForm"));
        assertEquals("{\"entityNumber\":\"hrcs_leavebill\",\"isIgnoreLicense\":true,\"FROM\":\"MSG\",\"value\":\"请审核{name}的请假单\"}",
                shown.getJSONObject("params").toJSONString());
        assertEquals("新主题", view(run.get(2)).getJSONObject("model").getString("theme"));
        assertEquals(null, view(run.get(4)).get("shows"));
    }

    @Test
    void okUpdatesTheRowOfTheSameNodeAndInsertsOneForAnother() throws Exception {
        String id = "5001";
        // Snapshot 2 follows OK, and the returned saveValue keeps the reopened id because the node
        // matches.
        JSONObject same = run(saved(id, "UserTask_1"), "{'set':'theme','value':'新主题'}", "{'click':'btnok'}").get(2);
        assertEquals("[{\"returnData\":{\"showValue\":\"生成共享工单\",\"saveValue\":\"" + id + "\"}},{\"close\":true}]",
                view(same).getJSONArray("shows").toJSONString());
        JSONObject row = same.getJSONObject("db").getJSONArray("t_hrcs_activitynodeconf").getJSONObject(0);
        assertEquals(id + " UserTask_1 新主题", row.getString("fid") + " " + row.getString("fnodenumber") + " "
                + JSON.parseObject(row.getString("fsetting")).getString("theme"));
        JSONObject other = run(saved(id, "UserTask_2"), "{'click':'btnok'}").get(1);
        row = other.getJSONObject("db").getJSONArray("t_hrcs_activitynodeconf").getJSONObject(0);
        // On a different node, OK inserts a new row, so its fid differs from the reopened id.
        assertEquals(false, id.equals(row.getString("fid")));
        assertEquals("UserTask_2", row.getString("fnodenumber"));
    }

    @Test
    void cancelClosesAtOnceUnlessSomethingChangedThenAsksFirst() throws Exception {
        assertEquals("[{\"close\":true}]", view(run(NEW, "{'click':'btncancel'}").get(1)).getJSONArray("shows").toJSONString());
        // Setting tasklevel marks the form as changed, so cancel first asks with callback
        // isChangedCallBack and closes only after the Yes answer.
        List<JSONObject> run = run(NEW, "{'set':'tasklevel','value':'1'}", "{'click':'btncancel'}",
                "{'answer':'isChangedCallBack','result':'Yes'}");
        assertEquals("isChangedCallBack", view(run.get(2)).getJSONArray("shows").getJSONObject(0).getString("callBackId"));
        assertEquals("[{\"close\":true}]", view(run.get(3)).getJSONArray("shows").toJSONString());
    }
}
