/*
 * Checks the list provider of released query entities. It keeps only QueryListModel entries,
 * numbers them in fseq, shows the app name in place of the app id and reports the counts used for
 * paging. The first test reads a page from a scenario file, and the second seeds the store
 * directly and calls getData.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

class EsQueryEntityReleaseListProviderTest {
    @Test
    void listsAPageOfQueryEntitiesNumberedWithAppNamesAndCounts() throws Exception {
        JSONObject page = new Runner(Paths.get("examples/query")).run(JSON.parseObject(
                Files.readString(Paths.get("examples/query/list-query-entities.json")))).get(0);
        // The page starts at fseq 2, so the numbering follows the position in the full list, while
        // both counts give the full total of 4.
        assertEquals("[{\"fseq\":\"2\",\"number\":\"org_member\",\"name\":\"组织成员查询\",\"modeltype\":\"QueryListModel\",\"bizappid\":\"组织基础\"},"
                + "{\"fseq\":\"3\",\"number\":\"role_member\",\"name\":\"角色成员查询\",\"modeltype\":\"QueryListModel\",\"bizappid\":\"权限配置\"}]",
                page.getJSONArray("rows").toJSONString());
        assertEquals(4, page.getIntValue("billDataCount"));
        assertEquals(4, page.getIntValue("dataCount"));
    }

    @Test
    void onlyQueryListModelsAnUnknownAppLeavesTheAppEmptyAndNoAppFails() {
        Store.reset();
        Store.seed(JSON.parseObject("{'bos_devportal_bizapp':[{'id':'a1','number':'n1','name':'应用一'}],'cts_querydynsourcelist':["
                + "{'id':1,'number':'q1','modeltype':'QueryListModel','bizappid':'a1'},{'id':2,'number':'r1','modeltype':'ReportModel','bizappid':'a1'},"
                + "{'id':3,'number':'q2','modeltype':'QueryListModel','bizappid':'gone'}]}"));
        EsQueryEntityReleaseListProvider provider = new EsQueryEntityReleaseListProvider();
        DynamicObjectCollection rows = provider.getData(0, 20);
        // The ReportModel row is left out, q2 is listed without a bizappid because its app is not
        // seeded, and dataCount counts only the two rows that are kept.
        assertEquals("[{\"fseq\":\"1\",\"number\":\"q1\",\"modeltype\":\"QueryListModel\",\"bizappid\":\"应用一\"},{\"fseq\":\"2\",\"number\":\"q2\",\"modeltype\":\"QueryListModel\"}]",
                JSON.toJSONString(rows.stream().map(Store::toJson).toArray()));
        assertEquals(2, provider.getQueryResult().getDataCount());

        // A row with no bizappid at all makes the same provider throw the query error.
        Store.seed(JSON.parseObject("{'cts_querydynsourcelist':[{'id':4,'number':'q3','modeltype':'QueryListModel'}]}"));
        assertEquals("查询“查询实体”数据出错。", assertThrows(KDBizException.class, () -> provider.getData(0, 20)).getMessage());
    }
}
