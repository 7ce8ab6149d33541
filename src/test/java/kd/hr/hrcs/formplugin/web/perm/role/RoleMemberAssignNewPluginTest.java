/*
 * Drives the role member assignment form for role R1 through the example runner and checks the
 * snapshots it returns. The user-roles data is seeded first and the role-members data over it. As
 * in the other runner tests, snapshot 0 follows the open and snapshot n follows step n. The path
 * arrays name where a snapshot holds the shown actions, the stored changes and the member rows,
 * and at walks any such path to JSON text.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Runner;
import kd.hr.hbp.business.extpoint.permission.role.IRoleAssignMemCusPlugin;

class RoleMemberAssignNewPluginTest {
    /**
     * Each array is a key path for at; ROWS reaches the memberentry rows in the view's model.
     */
    private static final String[] SHOWS = {"view", "shows"};
    private static final String[] STORED = {"stored"};
    private static final String[] ROWS = {"view", "model", "memberentry"};

    /** An extension of the permission-file picker, registered by the scenario's settings. */
    public static class OnlyEnabledFiles implements IRoleAssignMemCusPlugin {
        @Override
        public void customPermFileF7(ListShowParameter parameter) {
            // Adds to the picker's existing filters rather than replacing them, so the add test
            // expects (permfileenable = 1) among the form's own user and org filters.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("permfileenable", "=", "1"));
        }
    }

    /** Runs the role-members example seeds on the form of role R1 (or the role the parts name). */
    private static List<JSONObject> run(String parts) throws Exception {
        // Seeds load in the listed order, the shared user-roles seed before this example's own. A
        // params object in the parts replaces the default one whole, so a scenario that leaves out
        // roleId (as the no-role add case does) opens without a role.
        JSONObject scenario = JSON.parseObject("{'seed':['../user-roles/seed.json','seed.json'],'user':1,'open':'hrcs_rolememassign',"
                + "'params':{'roleId':'R1','roleProperty':'0','viewStatus':'1'}," + parts + "}");
        return new Runner(Paths.get("examples/role-members")).run(scenario);
    }

    /** The snapshot's part at the path, as JSON text ("null" when absent). */
    private static String at(JSONObject snapshot, String... path) {
        Object part = snapshot;
        for (String key : path) {
            // Once a key is missing, the walk stays null, and toJSONString of null gives the text
            // null, so callers compare absent parts with "null". Every part on the path except the
            // last must be a JSONObject for the cast to hold.
            part = part == null ? null : ((JSONObject) part).get(key);
        }
        return JSON.toJSONString(part);
    }

    @Test
    void openListsTheRolesMembersWithTheColumnsTheSettingsAskFor() throws Exception {
        // roleProperty 1 together with enableValidateTime shows the data property and validity
        // columns and hides the advanced toolbar; the plain open below expects the reverse.
        JSONObject open = run("'settings':{'enableValidateTime':true},'params':{'roleId':'R1','roleProperty':'1'}").get(0);
        String rows = at(open, ROWS);
        assertTrue(rows.startsWith("[{\"userrolerelateid\":501,\"user\":2,\"permfileid\":3000000001,\"org\":10,")
                && rows.contains("\"userrolerelateid\":503,\"user\":4,") && rows.contains("\"dataproperty\":\"1\""), rows);
        assertEquals("{\"advcontoolbarap\":{\"visible\":false},\"validstart\":{\"visible\":true},\"validend\":{\"visible\":true},"
                + "\"dataproperty\":{\"visible\":true}}", at(open, "view", "controls"));
        String plain = at(run("").get(0), "view", "controls");
        assertTrue(plain.contains("\"advcontoolbarap\":{\"visible\":true},\"validstart\":{\"visible\":false}")
                && plain.contains("\"dataproperty\":{\"visible\":false}"), plain);
    }

    @Test
    void addPicksFilesSavesNewOnesAndAsksBeforeAssigningHoldersAgain() throws Exception {
        // Steps: open the picker (snapshot 1); return files 3000000004 and 3000000001 (2); answer
        // Yes to the repeat confirm (3). The new holder of file 3000000004 is saved at once, while
        // file 3000000001, whose user 2 already holds R1, waits for the answer.
        List<JSONObject> run = run("'settings':{'extensions':{'" + RoleMemberAssignNewPlugin.class.getName() + "#openPermFileF7':['"
                + OnlyEnabledFiles.class.getName() + "']}},'steps':[{'item':'advcontoolbarap/add'},"
                + "{'closeChild':'permFileF7','returnData':{'pks':[3000000004,3000000001]}},{'answer':'repeatAdd','result':'Yes'}]");
        String picker = at(run.get(1), SHOWS) + at(run.get(1), STORED);
        // The first filter matches the scenario's user id, 1; the last limits files to org 10.
        assertTrue(picker.contains("\"filters\":\"[(user != 1), (user.isforbidden = 0), (permfileenable = 1), (org.id in [10])]\"")
                && picker.contains("\"opkey\":\"assignmember\""), picker);
        String saved = at(run.get(2), STORED);
        assertTrue(saved.startsWith("{\"bos_datalock\":[\"deleted ") && saved.contains("{\"user\":5,\"permfile\":3000000004,\"role\":\"R1\"")
                && !saved.contains("\"permfile\":3000000001") && saved.contains("\"pagesource\":\"hrcs_rolememassign\""), saved);
        assertEquals("[{\"confirm\":\"“张三(华东人力共享中心)”已分配过当前角色，确定继续分配吗？\",\"callBackId\":\"repeatAdd\",\"options\":\"OKCancel\"}]",
                at(run.get(2), SHOWS));
        assertTrue(at(run.get(3), STORED).contains("{\"user\":2,\"permfile\":3000000001,\"role\":\"R1\""), at(run.get(3), STORED));
        // Four rows: the seed's two members plus the two files just added.
        assertEquals(4, JSON.parseArray(at(run.get(3), ROWS)).size());
        // With validity time on, the add goes on to the batch validity form after the pick instead
        // of saving at once.
        List<JSONObject> detail = run("'settings':{'enableValidateTime':true},'steps':[{'item':'advcontoolbarap/add'},"
                + "{'closeChild':'permFileF7','returnData':{'pks':[3000000004]}}]");
        assertTrue(at(detail.get(2), SHOWS).startsWith("[{\"showForm\":\"hrcs_batchsetvalidity\""), at(detail.get(2), SHOWS));
        // Without a roleId the picker gets empty params, and the stored rows carry no role.
        List<JSONObject> noRole = run("'params':{'roleProperty':'0','viewStatus':'1'},'steps':[{'item':'advcontoolbarap/add'},"
                + "{'closeChild':'permFileF7','returnData':{'pks':[3000000004]}}]");
        assertTrue(at(noRole.get(1), SHOWS).contains("\"params\":{}") && !at(noRole.get(2), STORED).contains("\"role\":"), at(noRole.get(2), STORED));
    }

    @Test
    void addIsRefusedForADisabledOrLockedRoleAndWithoutTheRight() throws Exception {
        String add = "'steps':[{'item':'advcontoolbarap/add'}]";
        // R4 is refused as disabled, R3 as under modification and user 9 for lacking the right,
        // each on the first step.
        assertEquals("[{\"tip\":\"该角色已禁用，无法修改角色。\"}]", at(run("'params':{'roleId':'R4'}," + add).get(1), SHOWS));
        assertEquals("[{\"tip\":\"当前角色正在修改中，不允许分配成员。\"}]", at(run("'params':{'roleId':'R3'}," + add).get(1), SHOWS));
        assertEquals("[{\"error\":\"您无权进行角色管理中的“分配”操作。\"}]", at(run("'user':9," + add).get(1), SHOWS));
    }

    @Test
    void removeDeletesTheSelectedRelationsWithTheirCustomDataAndLogsThem() throws Exception {
        // Here the delete goes through the toolbar item carrying deleteentry; rows 0 and 1 hold
        // relations 501 and 503, and custom row 602 is deleted with them.
        List<JSONObject> run = run("'steps':[{'select':'memberentry','rows':[0,1]},{'item':'advcontoolbarap/delete','operation':'deleteentry'}]");
        String stored = at(run.get(2), STORED);
        assertTrue(stored.startsWith("{\"hrcs_userrolecustom\":[\"deleted 602\"],\"hrcs_userrolerelat\":[\"deleted 501\",\"deleted 503\"]"), stored);
        assertEquals(2, stored.split("userRoleDelete").length - 1, stored);
        assertEquals("null", at(run.get(2), ROWS));
        // Snapshot 3 follows the delete made after the id was set to 999; the failure leaves the
        // store empty.
        JSONObject failed = run("'steps':[{'set':'userrolerelateid','value':999,'row':0},{'select':'memberentry','rows':[0]},{'op':'deleteentry'}]").get(3);
        assertEquals("[{\"error\":\"删除失败！\"},{\"operation\":\"deleteentry\",\"cancelled\":true}]{}", at(failed, SHOWS) + at(failed, STORED));
    }

    @Test
    void setupOpensTheMembersDetailOrReloadsWhenTheRelationIsGone() throws Exception {
        // With no row selected, user 2 gets the detail of relation 501 with setupMyself true. Row
        // 1's id is then set to 999, so the second setup shows the reload message, and the answer
        // brings back relation 503.
        List<JSONObject> run = run("'user':2,'steps':[{'op':'donothing_setup'},{'select':'memberentry','rows':[1]},{'set':'userrolerelateid','value':999,'row':1},"
                + "{'op':'donothing_setup'},{'answer':'relatNoExistBackId','result':'OK'}]");
        String setup = at(run.get(1), SHOWS);
        assertTrue(setup.startsWith("[{\"showForm\":\"hrcs_rolememassigndetail\"") && setup.contains("\"roleId\":\"R1\"")
                && setup.contains("\"relationId\":501") && setup.contains("\"setupMyself\":\"true\"") && setup.contains("\"closeCallBack\":\"assigndetail\""), setup);
        assertTrue(at(run.get(4), SHOWS).startsWith("[{\"message\":\"当前分配记录已取消，页面将自动刷新。\",\"callBackId\":\"relatNoExistBackId\"}"));
        assertTrue(at(run.get(5), ROWS).contains("\"userrolerelateid\":503"), at(run.get(5), ROWS));
    }

    @Test
    void sourceDetailOpensTheInitRecord() throws Exception {
        // Row 0's source is init record 41, opened with the userrole init type.
        String shows = at(run("'steps':[{'f7detail':'sourcebd','row':0}]").get(1), SHOWS);
        assertTrue(shows.startsWith("[{\"showForm\":\"hrcs_perminitrecord\",\"params\":{\"recordId\":\"41\",\"inittype\":\"userrole\"}"), shows);
    }
}
