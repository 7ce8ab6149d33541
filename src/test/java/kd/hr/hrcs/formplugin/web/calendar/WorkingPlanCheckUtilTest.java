/*
 * Exercises the working plan checks on plans built from one valid base JSON with per-test
 * overrides. Before each test the store is reset and seeded with one country, one working time and
 * an existing plan with id 10. A failing check is expected to throw KDBizException, and fails
 * returns its message so that each test can compare the exact prompt.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

class WorkingPlanCheckUtilTest {
    /**
     * A base plan that passes every check: all four scope flags are set, the country and working
     * time exist in the seed, and its number and name differ from the seeded plan's.
     */
    private static final String PLAN = "{'number':'WP002','name':'分部日历','startdate':'2026-01-01','enddate':'2026-12-31',"
            + "'countryid':1,'workingtime':1,'locationall':true,'orgteamall':true,'controlscopeall':true,'legalorgall':true}";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(JSON.parseObject("{'bd_country':[{'id':1}],'hrcs_workingtime':[{'id':1}],"
                + "'hrcs_workingplan':[{'id':10,'number':'WP001','name':'总部日历'}]}"));
    }

    private static DynamicObject plan(String changes) {
        JSONObject value = JSON.parseObject(PLAN);
        // The overrides replace top-level keys, so a test changes only the fields it names.
        value.putAll(JSON.parseObject(changes));
        return Store.fromJson("hrcs_workingplan", value);
    }

    private static String fails(Runnable check) {
        return assertThrows(KDBizException.class, check::run).getMessage();
    }

    @Test
    void basicDataRequiresFieldsThenUniquenessThenLength() {
        assertDoesNotThrow(() -> WorkingPlanCheckUtil.checkBasicData(plan("{}"), 11L));
        assertEquals("请输入名称。", fails(() -> WorkingPlanCheckUtil.checkBasicData(plan("{'name':''}"), 11L)));
        assertEquals("请选择国家，国家不能为空。", fails(() -> WorkingPlanCheckUtil.checkBasicData(plan("{'countryid':0}"), 11L)));
        // This plan both repeats the seeded number and has an over-long name, and the expected
        // message is the uniqueness one, so uniqueness is checked before length.
        String longDuplicate = "{'number':'WP001','name':'" + "长".repeat(51) + "'}";
        assertEquals("编码(number)已存在，请重新输入。", fails(() -> WorkingPlanCheckUtil.checkBasicData(plan(longDuplicate), 11L)));
        assertEquals("名称已存在，请输入新的名称。", fails(() -> WorkingPlanCheckUtil.checkBasicData(plan("{'name':'总部日历'}"), 11L)));
        // the plan itself is not another plan
        assertDoesNotThrow(() -> WorkingPlanCheckUtil.checkBasicData(plan("{'number':'WP001','name':'总部日历'}"), 10L));
        assertEquals("名称长度不得超过50个字符。", fails(() -> WorkingPlanCheckUtil.checkBasicData(plan("{'name':'" + "长".repeat(51) + "'}"), 11L)));
    }

    @Test
    void holidaysMustDifferAndEmptyRowsAreDropped() {
        // The null holiday row is dropped in place before comparing, which is why the duplicates
        // are reported as rows 1 and 2 and why two rows remain afterwards.
        DynamicObject plan = plan("{'entryentity2':[{'holiday1':null},{'holiday1':'A'},{'holiday1':'A'}]}");
        assertEquals("公共假期第1，2行: 节假日不允许相同。", fails(() -> WorkingPlanCheckUtil.checkHoliday(plan)));
        assertEquals(2, plan.getDynamicObjectCollection("entryentity2").size());
        assertDoesNotThrow(() -> WorkingPlanCheckUtil.checkHoliday(plan("{'entryentity2':[{'holiday1':'A'},{'holiday1':'B'}]}")));
    }

    @Test
    void otherDaysMustDifferAndLieInTheValidity() {
        // Unlike the holiday check, the numbering here counts the empty middle row, so the equal
        // dates are reported as rows 1 and 3.
        assertEquals("例外日期第1，3行：日期不能相同。", fails(() -> WorkingPlanCheckUtil.checkOtherDay(
                plan("{'entryentity1':[{'date1':'2026-03-01'},{},{'date1':'2026-03-01'}]}"))));
        assertEquals("例外日期需在日历有效期内。", fails(() -> WorkingPlanCheckUtil.checkOtherDay(
                plan("{'entryentity1':[{'date1':'2027-01-01'}]}"))));
        // Both ends of the validity are accepted, so the range check includes its bounds.
        assertDoesNotThrow(() -> WorkingPlanCheckUtil.checkOtherDay(plan("{'entryentity1':[{'date1':'2026-01-01'},{'date1':'2026-12-31'}]}")));
    }

    @Test
    void eachScopeNeedsRowsOrItsAllFlag() {
        assertDoesNotThrow(() -> WorkingPlanCheckUtil.checkScope(plan("{}")));
        assertEquals("请选择组织团队或者勾选全部。", fails(() -> WorkingPlanCheckUtil.checkScope(plan("{'orgteamall':false}"))));
        assertDoesNotThrow(() -> WorkingPlanCheckUtil.checkScope(plan("{'orgteamall':false,'orgteam':[{'fbasedataid':5}]}")));
        assertEquals("请选择法人机构或者勾选全部。", fails(() -> WorkingPlanCheckUtil.checkScope(plan("{'legalorgall':false}"))));
    }
}
