/*
 * Drives the user-role assignment form through the example runner over the user-roles seed, then
 * checks the snapshots the runner returns: what the view shows, what was stored and the rows of
 * its role list. Each test builds a scenario from the fixed parts in run plus its own settings and
 * steps. Snapshot 0 is taken after the form opens and snapshot n after step n, so the indexes in
 * the asserts follow the order of the steps. The readers shows, stored and rows each turn one part
 * of a snapshot into text, so asserts can match substrings of it.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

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
import kd.hr.hbp.business.extpoint.permission.role.IMemAssignRoleCusPlugin;

class HRUserAssignRolePluginTest {
    /** An extension of the role picker, registered by the scenario's settings. */
    public static class OnlyRecruitRoles implements IMemAssignRoleCusPlugin {
        @Override
        public void customRoleF7(ListShowParameter parameter) {
            // Replaces the picker's filter with id = R2. The assign test registers this class by
            // name under the showRoleF7 extension key and expects (id = R2) to appear beside the
            // form's own role filter.
            parameter.getListFilterParameter().setFilter(new QFilter("id", "=", "R2"));
        }
    }

    /** Runs the user-roles example seed on the form with the given scenario parts. */
    private static List<JSONObject> run(String parts) throws Exception {
        // The parts text is spliced in after params, so a scenario that names params again (as the
        // disabled case does with permfileId 3000000002) relies on the later key of the same name
        // taking effect.
        JSONObject scenario = JSON.parseObject("{'seed':['seed.json'],'user':1,'open':'hrcs_userassignrole',"
                + "'params':{'permfileId':3000000001}," + parts + "}");
        return new Runner(Paths.get("examples/user-roles")).run(scenario);
    }

    private static String shows(JSONObject snapshot) {
        // An absent shows entry becomes the text null instead of throwing, so equality checks
        // still report a step that showed nothing.
        return String.valueOf(snapshot.getJSONObject("view").get("shows"));
    }

    private static String stored(JSONObject snapshot) {
        return snapshot.getJSONObject("stored").toJSONString();
    }

    private static String rows(JSONObject snapshot) {
        // The role rows become the text null when the model holds no rolelist, which the remove
        // test asserts once both rows are gone.
        return String.valueOf(snapshot.getJSONObject("view").getJSONObject("model").get("rolelist"));
    }

    @Test
    void openShowsTheUserTheFileAndItsRoles() throws Exception {
        // enableValidateTime turns on the validity columns, which is why validstart is expected to
        // be visible here.
        JSONObject open = run("'settings':{'enableValidateTime':true}").get(0);
        JSONObject view = open.getJSONObject("view");
        String controls = JSON.toJSONString(view.get("controls"));
        assertTrue(controls.contains("\"lblname\":{\"text\":\"张三\"}") && controls.contains("\"isforbidden\":{\"text\":\"否\"}")
                && controls.contains("\"validstart\":{\"visible\":true}"), controls);
        JSONObject model = view.getJSONObject("model");
        // Joining the four values into one string lets a single assert report all of them at once;
        // 2 is the number of role rows of file 3000000001 in the seed.
        assertEquals("20 10 12 2", model.get("permfilegrp") + " " + model.get("hrbu") + " " + model.get("maindep") + " "
                + model.getJSONArray("rolelist").size());
        assertTrue(rows(open).contains("\"sourcebdtype\":\"hrcs_dynascheme\",\"sourcebd\":40"));
        // File 3000000002 must be refused with a tip and the flexgroup hidden, the path for a
        // forbidden user or an expired file.
        JSONObject disabled = run("'params':{'permfileId':3000000002}").get(0);
        assertEquals("[{\"tip\":\"该用户为禁用状态或权限档案为失效状态，不允许分配角色。\"}]", shows(disabled));
        assertTrue(JSON.toJSONString(disabled.getJSONObject("view").get("controls")).contains("\"flexgroup\":{\"visible\":false}"));
    }

    @Test
    void assignPicksARoleSavesItAsksOnARepeatAndRefusesALockedRole() throws Exception {
        // Steps in order: open the picker (snapshot 1); return R2, which is saved (2); return R1,
        // which the user already holds, so a repeatAdd confirm appears (3); answer Yes, and R1 is
        // saved (4); return R3, a role under modification, which is refused with nothing stored
        // (5); close (6).
        List<JSONObject> run = run("'settings':{'extensions':{'" + HRUserAssignRolePlugin.class.getName() + "#showRoleF7':['"
                + OnlyRecruitRoles.class.getName() + "']}},'steps':[{'item':'roletoolbar/baradd','operation':'assign'},"
                + "{'closeChild':'showRoleF7','returnData':{'pks':['R2']}},{'closeChild':'showRoleF7','returnData':{'pks':['R1']}},"
                + "{'answer':'repeatAdd','result':'Yes'},{'closeChild':'showRoleF7','returnData':{'pks':['R3']}},{'close':true}]");
        assertTrue(shows(run.get(1)).contains("\"showForm\":\"hrcs_roletreelistf7\""), shows(run.get(1)));
        assertTrue(shows(run.get(1)).contains("\"filters\":\"[(perm_role.enable = 1) and (id in [R2, R3, R1]), (id = R2)]\""), shows(run.get(1)));
        assertTrue(stored(run.get(2)).contains("\"hrcs_userrolerelat\":[{\"user\":2,\"permfile\":3000000001,\"role\":\"R2\""), stored(run.get(2)));
        assertTrue(stored(run.get(2)).contains("\"optype\":\"userRoleAdd\"") && rows(run.get(2)).contains("\"bosrole\":\"R2\""));
        assertEquals("[{\"confirm\":\"当前用户已分配过“薪酬专员”，确定继续分配吗？\",\"callBackId\":\"repeatAdd\",\"options\":\"OKCancel\"}]",
                shows(run.get(3)));
        assertTrue(stored(run.get(4)).contains("\"role\":\"R1\""), stored(run.get(4)));
        assertEquals("[{\"tip\":\"当前角色正在修改中，不允许分配成员。\"}]|{}", shows(run.get(5)) + "|" + stored(run.get(5)));
        // The data lock row is deleted once the save of R1 finishes, and closing the form stores
        // nothing more.
        assertTrue(stored(run.get(4)).contains("\"bos_datalock\":[\"deleted ") && stored(run.get(6)).equals("{}"), stored(run.get(6)));
    }

    @Test
    void withoutTheAssignRightNothingOpens() throws Exception {
        // User 9 lacks the assign right, so the first step already yields the error and no picker
        // opens.
        JSONObject step = run("'user':9,'steps':[{'item':'roletoolbar/baradd','operation':'assign'}]").get(1);
        assertEquals("[{\"error\":\"无“用户权限档案”的“分配”权限，请联系管理员。\"}]", shows(step));
    }

    @Test
    void removeDeletesTheSelectedRelationsWithTheirCustomDataAndLogsOnlyOnSuccess() throws Exception {
        // The first deleteentry runs with no row selected and must be cancelled with a tip; the
        // second deletes only after rows 0 and 1 are selected.
        List<JSONObject> run = run("'steps':[{'op':'deleteentry'},{'select':'rolelist','rows':[0,1]},{'op':'deleteentry'}]");
        assertEquals("[{\"tip\":\"请选择要执行的数据。\"}, {\"operation\":\"deleteentry\",\"cancelled\":true}]", shows(run.get(1)));
        String stored = stored(run.get(3));
        // Custom row 601 is deleted along with its relation, and one userRoleDelete log is
        // expected for each deleted relation.
        assertTrue(stored.startsWith("{\"hrcs_userrolecustom\":[\"deleted 601\"],\"hrcs_userrolerelat\":[\"deleted 501\",\"deleted 502\"]"), stored);
        // Splitting on the marker gives one more piece than it has occurrences, hence the minus
        // one.
        assertEquals(2, stored.split("userRoleDelete").length - 1, stored);
        assertEquals("null", rows(run.get(3)));
        // Pointing row 0's relation id at 999 makes the delete fail: an error, a cancelled
        // operation and an empty store.
        List<JSONObject> failed = run("'steps':[{'set':'userrolerelateid','value':999,'row':0},{'select':'rolelist','rows':[0,1]},{'op':'deleteentry'}]");
        assertEquals("[{\"error\":\"删除失败！\"}, {\"operation\":\"deleteentry\",\"cancelled\":true}]|{}", shows(failed.get(3)) + "|" + stored(failed.get(3)));
    }

    @Test
    void setupOpensTheAssignmentOrReloadsWhenItIsGone() throws Exception {
        // Row 1 is opened in the detail form first. Its relation id is then set to 999, so the
        // second setup finds no relation and shows a message; once that is answered, the rows
        // reload with the real relation 502 back in place.
        List<JSONObject> run = run("'steps':[{'select':'rolelist','rows':[1]},{'op':'donothing_setup'},{'set':'userrolerelateid','value':999,'row':1},"
                + "{'op':'donothing_setup'},{'answer':'relatNoExistBackId','result':'OK'}]");
        assertTrue(shows(run.get(2)).startsWith("[{\"showForm\":\"hrcs_userassignroledetail\",\"params\":{\"permfileId\":3000000001,"
                + "\"roleId\":\"R3\",\"isforbidden\":\"false\",\"property\":\"1\",\"enableTime\":false,\"userRoleRelateId\":502,\"isUpdate\":\"1\"}"), shows(run.get(2)));
        assertTrue(shows(run.get(4)).startsWith("[{\"message\":\"当前分配记录已取消，页面将自动刷新。\",\"callBackId\":\"relatNoExistBackId\"}"));
        assertTrue(rows(run.get(5)).contains("\"userrolerelateid\":502"), rows(run.get(5)));
    }

    @Test
    void roleLinkOpensTheRoleOnceThenActivatesItsTab() throws Exception {
        // The first click on the role link opens a new tab. The second click on the same row must
        // only activate the page, whose key joins the file id, the role id and a page id.
        List<JSONObject> run = run("'steps':[{'hyperlink':'rolelist.roleid','row':0},{'hyperlink':'rolelist.roleid','row':0}]");
        assertTrue(shows(run.get(1)).startsWith("[{\"showForm\":\"hrcs_modifyrole\",\"params\":{\"roleId\":\"R1\"},\"showType\":\"MainNewTabPage\",\"caption\":\"薪酬专员\""));
        assertTrue(shows(run.get(2)).matches("\\[\\{\"action\":\"activate\",\"param\":\"3000000001\\|R1\\|page\\d+\"}]"), shows(run.get(2)));
    }

    @Test
    void sourceDetailOpensTheInitRecordOrTheScheme() throws Exception {
        // Row 0 comes from an init record, so its detail opens hrcs_perminitrecord; row 1 comes
        // from dynamic scheme 40 and opens that scheme in view status.
        List<JSONObject> run = run("'steps':[{'f7detail':'sourcebd','row':0},{'select':'rolelist','rows':[1]},{'f7detail':'sourcebd','row':1}]");
        assertTrue(shows(run.get(1)).startsWith("[{\"showForm\":\"hrcs_perminitrecord\",\"params\":{\"recordId\":\"41\",\"inittype\":\"userrole\"}"));
        assertTrue(shows(run.get(3)).startsWith("[{\"showForm\":\"hrcs_dynascheme\",\"params\":{\"hyperEnter\":\"1\"},\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"details\":{\"pkId\":40}}"));
    }
}
