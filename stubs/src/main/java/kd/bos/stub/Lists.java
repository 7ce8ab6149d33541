package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * The runner's list part: {"list": provider class, "entity": the list's entity, "start": 0, "limit": 20,
 * "filters": ["name like '%a%'", ...], "order": "number"} asks the provider for a page as the list would.
 */
public final class Lists {
    private Lists() {
    }

    /** The snapshot: the rows and the counts the provider gave, or the exception's message. */
    public static JSONObject run(JSONObject scenario) {
        JSONObject snapshot = new JSONObject(true);
        snapshot.put("list", scenario.getString("list"));
        try {
            ListDataProvider provider = (ListDataProvider) Class.forName(scenario.getString("list")).getDeclaredConstructor().newInstance();
            provider.setEntityId(scenario.getString("entity"));
            provider.setOrderBy(scenario.getString("order"));
            JSONArray filters = scenario.getJSONArray("filters");
            for (int i = 0; filters != null && i < filters.size(); i++) {
                provider.getQFilters().add(QFilter.of(filters.getString(i)));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (DynamicObject row : provider.getData(scenario.getIntValue("start"), scenario.getIntValue("limit"))) {
                rows.add(Store.toJson(row));
            }
            snapshot.put("rows", rows);
            snapshot.put("billDataCount", provider.getQueryResult().getBillDataCount());
            snapshot.put("dataCount", provider.getQueryResult().getDataCount());
        } catch (Exception e) {
            snapshot.put("error", Runner.message(e));
        }
        return snapshot;
    }
}
