/*
 * Runs the e-sign application account form under a provider form, with one account's server URL,
 * app id and secret given in the scenario settings. Tests fill the form with FILL and then save,
 * cancel or open the corporate picker. They read the shown actions, the model and the stored rows
 * from snapshots that are re-parsed with their field order kept, so that the string comparisons
 * are stable.
 */
package kd.hr.hrcs.formplugin.web.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Runner;

class ESignAppCfgEditTest {
    /**
     * Five set steps, so the snapshot after them is index 5 and a save right after them is index
     * 6; the padded app id shows that saving trims it.
     */
    private static final String FILL = "{'set':'corporate','value':103},{'set':'appid','value':' APP-NEW '},"
            + "{'set':'appsecret','value':'S3cret'},{'set':'serverurl','value':'https://esign.test'},{'set':'value','value':'B-2'}";

    private static List<JSONObject> run(String parent, String rest) throws Exception {
        // Printing each snapshot again and parsing it with OrderedField keeps the key order that
        // the getString comparisons depend on.
        return new Runner(Paths.get("examples/esign")).run(JSON.parseObject("{'seed':['seed.json'],'settings':{'esignAccounts':"
                + "[{'serverurl':'https://esign.test','appid':'APP-NEW','appsecret':'S3cret'}]},'parent':" + parent
                + ",'open':'hrcs_esignappcfg'," + rest + "}")).stream()
                .map(s -> JSON.parseObject(Runner.print(s), Feature.OrderedField)).collect(Collectors.toList());
    }

    private static JSONObject view(List<JSONObject> run, int step) {
        return run.get(step).getJSONObject("view");
    }

    @Test
    void newAccountPresetsTheLockedBusinessIdRowOrTakesTheTemporaryProvider() throws Exception {
        // Provider 1 opens with a single locked businessId row and the advanced toolbar hidden,
        // and this preset does not mark the form as changed.
        JSONObject fdd = view(run("{'open':'hrcs_esignsp','pkId':1}", "'steps':[]"), 0);
        assertEquals("[{\"key\":\"businessId\",\"desc\":\"免验证签场景码\",\"value\":\" \"}]", fdd.getJSONObject("model").getString("entryentity"));
        assertEquals("{\"key#0\":{\"enabled\":false},\"desc#0\":{\"enabled\":false},\"advcontoolbarap\":{\"visible\":false}}",
                fdd.getString("controls"));
        assertEquals(null, fdd.get("dataChanged"));
        // With no pkId but a cached temprelspid, the model holds only that id.
        JSONObject temp = view(run("{'open':'hrcs_esignsp','pageCache':{'temprelspid':'tmp-7'}}", "'steps':[]"), 0);
        assertEquals("{\"temprelspid\":\"tmp-7\"}", temp.getString("model"));
    }

    @Test
    void goodSaveEncryptsTheSecretReturnsTheIdAndCloses() throws Exception {
        List<JSONObject> run = run("{'open':'hrcs_esignsp','pkId':1}", "'steps':[" + FILL + ",{'op':'save'}]");
        JSONObject saved = run.get(6).getJSONObject("stored").getJSONArray("hrcs_esignappcfg").getJSONObject(0);
        // The stored plain secret is masked, while appsecreten holds the encrypted value, which
        // decrypts back to the secret that was entered.
        assertEquals("APP-NEW|******|103", saved.getString("appid") + "|" + saved.getString("appsecret") + "|" + saved.getString("corporate"));
        assertEquals("S3cret", PermissionServiceHelper.decryptData(5, saved.getString("appsecreten")).getString("data"));
        assertEquals("[{\"operation\":\"save\",\"success\":true},{\"returnData\":{\"bdesignappcfg\":" + saved.get("id") + "}},{\"close\":true}]",
                view(run, 6).getString("shows"));
    }

    @Test
    void saveIsRefusedForAKnownAppIdMissingRegistrationsOrAFailingProviderCheck() throws Exception {
        // Steps 6 and 7 switch to an app id that the provider already has and save; steps 8 to 10
        // restore the app id, enter a wrong secret and save, which throws instead of showing a
        // tip.
        List<JSONObject> run = run("{'open':'hrcs_esignsp','pkId':1}", "'steps':[" + FILL + ",{'set':'appid','value':'APP-EAST'},"
                + "{'op':'save'},{'set':'appid','value':'APP-NEW'},{'set':'appsecret','value':'bad'},{'op':'save'}]");
        assertEquals("[{\"tip\":\"当前服务商已配置AppID为“APP-EAST”的应用，一个服务商下只支持配置一条。\"},{\"operation\":\"save\",\"cancelled\":true}]",
                view(run, 7).getString("shows"));
        assertEquals("KDBizException: AppSecret错误。", run.get(10).getString("exception"));
        // The failed save leaves the entered secret in the model.
        assertEquals("bad", view(run, 10).getJSONObject("model").getString("appsecret"));
        List<JSONObject> unregistered = run("{'open':'hrcs_esignsp','pkId':2}", "'steps':[" + FILL + ",{'op':'save'}]");
        assertEquals("[{\"tip\":\"请先配置服务类注册。\"},{\"operation\":\"save\",\"cancelled\":true}]", view(unregistered, 6).getString("shows"));
        // None of the refused saves stores anything in any snapshot.
        assertTrue(run.stream().allMatch(s -> s.getJSONObject("stored").isEmpty()));
    }

    @Test
    void openingASavedAccountDecryptsTheSecretAndLeavesTheFormUnchanged() throws Exception {
        JSONObject open = view(run("{'open':'hrcs_esignsp','pkId':1}", "'pkId':11"), 0);
        assertEquals("East-Secret", open.getJSONObject("model").getString("appsecret"));
        assertEquals(null, open.get("dataChanged"));
    }

    @Test
    void corporatePickerLeavesOutTheProvidersConfiguredCorporates() throws Exception {
        // The corporate picker leaves out the corporates already configured for the provider, both
        // for pkId 1 and for the temporary provider.
        assertEquals("[(id not in [101])]", view(run("{'open':'hrcs_esignsp','pkId':1}", "'steps':[{'f7':'corporate'}]"), 1)
                .getJSONArray("shows").getJSONObject(0).getJSONObject("details").getString("filters"));
        assertEquals("[(id not in [102])]", view(run("{'open':'hrcs_esignsp','pageCache':{'temprelspid':'tmp-7'}}",
                "'steps':[{'f7':'corporate'}]"), 1).getJSONArray("shows").getJSONObject(0).getJSONObject("details").getString("filters"));
    }

    @Test
    void cancelAndCloseCloseTheForm() throws Exception {
        for (String key : new String[]{"btncancel", "btnclose"}) {
            assertEquals("[{\"close\":true}]", view(run("{'open':'hrcs_esignsp','pkId':2}", "'steps':[{'click':'" + key + "'}]"), 1)
                    .getString("shows"));
        }
    }
}
