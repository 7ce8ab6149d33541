/*
 * Checks the validation of a dynamic query source in two ways. Whole example sources run through
 * the runner, whose first snapshot carries the message list as result. relationChecker is also
 * called directly on a model built from JSON, with the relation conditions placed in a page cache.
 * Each test starts from a reset store holding entity object test_pay with id 1, which
 * mainentityname refers to. The helpers build one relation p : c to bd_country and vary its
 * conditions; messages count condition rows from 1.
 */
package kd.hr.hrcs.formplugin.web.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.PageCache;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class HRQueryDynSourceValidTest {
    private static final String ROW2 = "实体关联条件第2行：关联属性类型与值不匹配。";

    private static Object run(String example) throws Exception {
        return new Runner(Paths.get("examples/query")).run(JSON.parseObject(
                Files.readString(Paths.get("examples/query/" + example)))).get(0).get("result");
    }

    @Test
    void checksASourceAndReportsEachBadRelationRow() throws Exception {
        assertEquals(List.of(), run("source-good.json"));
        // The list is compared in order, and ROW2 appears twice, so equal messages are kept, not
        // merged.
        assertEquals(List.of("实体关联条件第2行：非字符串类型无法使用包含条件。", ROW2, "实体关联条件第3行：关联属性类型与值不匹配。",
                "实体关联条件第1行：关联属性层级超过3层，不允许关联。", ROW2, "wp:country3 未设置关联条件，请设置。"),
                run("source-bad-relations.json"));
    }

    @BeforeEach
    void seed() {
        // Resetting first keeps records added by one test from reaching the next.
        Store.reset();
        Store.seed(JSON.parseObject("{'bos_entityobject':[{'id':1,'number':'test_pay'}]}"));
    }

    /** The relation p (test_pay) : c (bd_country) with the given conditions, or none when null. */
    private static List<String> relations(String conditions) {
        IDataModel model = (IDataModel) Runner.toArg(JSON.parseObject("{'form':'cts_querydynsource','values':{'mainentityname':1,"
                + "'mainentityalias':'p','queryentityentry':[{'entitynumber':'bd_country','entityalias':'c'}],"
                + "'queryrelationenrtry':[{'parententityalias':'p','childentityalias':'c'}]}}"), IDataModel.class);
        PageCache cache = new PageCache();
        if (conditions != null) {
            // The cache holds one JSON object keyed by parent and child alias joined with a colon.
            // With no entry the relation counts as unset, just as with an empty array.
            cache.put("QueryDynSourcePlugInCache", "{\"p:c\":" + conditions + "}");
        }
        return HRQueryDynSourceValid.relationChecker(model, cache);
    }

    private static String cond(String parent, String child, String op) {
        // new JSONObject(true) keeps insertion order, so each condition serialises as parentField,
        // childField, conditionField.
        return JSONObject.toJSONString(new JSONObject(true).fluentPut("parentField", parent).fluentPut("childField", child)
                .fluentPut("conditionField", op));
    }

    /** Row 1 joins country = id; row 2 is the given condition. */
    private static List<String> second(String parent, String child, String op) {
        // Row 1 is a valid join, so any message for row 2 comes from the given condition alone.
        return relations("[" + cond("country", "id", "=") + "," + cond(parent, child, op) + "]");
    }

    @Test
    void relationsNeedConditionsAndPathsOfAtMostThreeLevels() {
        String unset = "p:c 未设置关联条件，请设置。";
        assertEquals(List.of(unset), relations(null));
        assertEquals(List.of(unset), relations("[]"));
        // country.number.id has three levels and passes; adding a fourth level is refused.
        assertEquals(List.of(), relations("[" + cond("country.number.id", "id", "=") + "]"));
        assertEquals(List.of("实体关联条件第1行：关联属性层级超过3层，不允许关联。"),
                relations("[" + cond("country.number.name.id", "id", "=") + "]"));
    }

    @Test
    void firstRowJoinsOnKeysOrTextLaterRowsOnTheSameType() {
        // amount cannot open the join, but title joined to number can. A later row needs matching
        // types, and like is refused for paydate.
        assertEquals(List.of("实体关联条件第1行：关联属性仅支持ID或基础资料类型字段。"), relations("[" + cond("amount", "id", "=") + "]"));
        assertEquals(List.of(), relations("[" + cond("title", "number", "=") + "]"));
        assertEquals(List.of(), second("title", "number", "="));
        assertEquals(List.of(ROW2), second("qty", "number", "="));
        assertEquals(List.of("实体关联条件第2行：非字符串类型无法使用包含条件。"), second("paydate", "2026-01-01", "like"));
        assertEquals(List.of(), second("title", "'a%'", "like"));
    }

    @Test
    void everyLiteralMustFitTheFieldType() {
        // Each case gives a field, a literal and the message expected for an in condition on row
        // 2, empty for none. For example, 'a','b' fits title but 'a',b does not, and 2026-01-01
        // fits paydate but 2026/01/01 does not.
        String[][] cases = {{"amount", "12.50", ""}, {"amount", "12,7", ""}, {"amount", "12x50", ROW2}, {"amount", "12.5", ROW2},
            {"qty", "1,2", ""}, {"qty", "1,abc", ROW2}, {"country", "-12,3", ""}, {"country", "1,abc", ROW2},
            {"title", "'a','b'", ""}, {"title", "'a',b", ROW2}, {"paydate", "2026-01-01", ""}, {"paydate", "2026/01/01", ROW2}};
        for (String[] c : cases) {
            assertEquals(c[2].isEmpty() ? List.of() : List.of(c[2]), second(c[0], c[1], "in"), c[0] + " " + c[1]);
        }
    }
}
