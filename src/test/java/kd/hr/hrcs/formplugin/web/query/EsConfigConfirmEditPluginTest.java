/*
 * Opens the ES configuration confirm form under a query source parent and clicks OK. The test
 * checks that the parent is asked to open the sync scheme form in a new main tab with the same
 * queryentityid and bizapplytype, and that this form then closes.
 */
package kd.hr.hrcs.formplugin.web.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

class EsConfigConfirmEditPluginTest {
    @Test
    void okOpensTheSchemeFormInTheParentAndCloses() throws Exception {
        List<JSONObject> snapshots = new Runner(Paths.get(".")).run(JSON.parseObject("{'parent':{'open':'cts_querydynsource'},"
                + "'open':'hrcs_esconfigconfirm','params':{'queryentityid':'1001','bizapplytype':'1'},'steps':[{'click':'btnok'}]}"));
        assertEquals("请先设置ES同步方案，并执行数据同步。", snapshots.get(0).getJSONObject("view").getJSONObject("controls")
                .getJSONObject("message").getString("text"));
        // The show is recorded in the parent's snapshot, not in this view's, whose only show is
        // the close.
        JSONObject shown = snapshots.get(1).getJSONObject("parent").getJSONArray("shows").getJSONObject(0);
        assertEquals("hrcs_essyncschemecfig", shown.getString("showForm"));
        assertEquals("MainNewTabPage", shown.getString("showType"));
        assertEquals("{\"bizapplytype\":\"1\",\"queryentityid\":\"1001\"}", shown.getJSONObject("params").toJSONString());
        assertEquals("[{\"close\":true}]", snapshots.get(1).getJSONObject("view").getJSONArray("shows").toJSONString());
    }
}
