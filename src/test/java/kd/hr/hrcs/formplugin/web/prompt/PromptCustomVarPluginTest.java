/*
 * Opens the custom variable form under a prompt edit parent, fills textabove and the variable
 * text, runs validattext, then checks what the form shows. validate adds the steps in order, so
 * snapshot 3 follows the validation and any extra steps start at snapshot 4. A variable is JSON
 * naming a cloud, app, service, method and parameter. The tests cover a service call that
 * succeeds, a missing or empty key, text that is not JSON and a service that cannot be found.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class PromptCustomVarPluginTest {
    private static List<JSONObject> validate(String text, String... more) throws Exception {
        JSONObject scenario = JSON.parseObject("{'parent':{'open':'hrcs_promptedit'},'open':'hrcs_promptcustomvar'}");
        JSONArray steps = new JSONArray();
        steps.add(JSON.parseObject("{'set':'textabove','value':'共'}"));
        // The text is set through fluentPut rather than parsed, so its quotes and braces reach the
        // field unchanged.
        steps.add(new JSONObject().fluentPut("set", "textfield").fluentPut("value", text));
        steps.add(JSON.parseObject("{'op':'validattext'}"));
        for (String step : more) {
            steps.add(JSON.parseObject(step));
        }
        scenario.put("steps", steps);
        return new Runner(Paths.get(".")).run(scenario);
    }

    private static String shows(JSONObject snapshot) {
        return snapshot.getJSONObject("view").getJSONArray("shows").toJSONString();
    }

    @Test
    void goodVariableCallsTheServiceReturnsTheFieldsAndCloses() throws Exception {
        // Integer.parseInt with the param 12 is a call that can succeed, so the form returns
        // textfield and textabove to its parent and closes.
        List<JSONObject> run = validate("{'cloudId':'hr','appId':'hrcs','serviceName':'java.lang.Integer','methodName':'parseInt','param':'12'}");
        String shows = shows(run.get(3));
        assertEquals(true, shows.contains("\"returnData\":{\"textfield\":\"{'cloudId'"), shows);
        assertEquals(true, shows.contains("\"textabove\":\"共\"") && shows.contains("{\"close\":true}"), shows);
    }

    @Test
    void eachProblemIsListedInOneTipAndTheOperationIsCancelled() throws Exception {
        // The missing methodName and the empty param are reported in one tip, and the operation is
        // cancelled.
        assertEquals("[{\"tip\":\"方法名键有误，参数值不能为空！\"},{\"operation\":\"validattext\",\"cancelled\":true}]",
                shows(validate("{'cloudId':'hr','appId':'hrcs','serviceName':'s','param':''}").get(3)));
        String notJson = shows(validate("cloudId=hr").get(3));
        assertEquals(true, notJson.startsWith("[{\"tip\":\"请按要求录入自定义变量") && notJson.contains("\"cancelled\":true"), notJson);
    }

    @Test
    void failingServiceAsksAndYesReturnsTheData() throws Exception {
        // An unknown service leads to a confirm. The extra step answers Yes, and snapshot 4 shows
        // the data returned and the form closed.
        List<JSONObject> run = validate("{'cloudId':'hr','appId':'hrcs','serviceName':'NoSuchService','methodName':'m','param':'1'}",
                "{'answer':'confirmSaveCustVar','result':'Yes'}");
        assertEquals(true, shows(run.get(3)).startsWith("[{\"confirm\":\"获取微服务失败。确定保存吗？\",\"callBackId\":\"confirmSaveCustVar\""));
        assertEquals(true, shows(run.get(4)).contains("{\"close\":true}") && shows(run.get(4)).contains("returnData"));
    }
}
