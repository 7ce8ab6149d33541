package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/** Reads what the permission init exports show: dimension values' names and codes, dynamic conditions. */
public class PermInitServiceHelper {
    /**
     * The name and code of each value, by dimension id and value: (name, code) of the rows of the
     * dimension's base data whose ids are the values. Values not found are left out.
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(Map<Long, List<String>> dimValues) {
        Map<Long, Map<String, Pair<String, String>>> result = new HashMap<>(16);
        if (dimValues.isEmpty()) {
            return result;
        }
        DynamicObject[] dims = new HRBaseServiceHelper("hrcs_dimension").queryOriginalArray("id,entitytype",
                new QFilter[]{new QFilter("id", "in", dimValues.keySet())});
        for (DynamicObject dim : dims) {
            Map<String, Pair<String, String>> values = new HashMap<>(16);
            DynamicObject[] rows = new HRBaseServiceHelper(dim.getString("entitytype")).queryOriginalArray("id,number,name",
                    new QFilter[]{new QFilter("id", "in", dimValues.get(dim.getLong("id")))});
            for (DynamicObject row : rows) {
                values.put(row.getString("id"), Pair.of(row.getString("name"), row.getString("number")));
            }
            result.put(dim.getLong("id"), values);
        }
        return result;
    }

    /**
     * As {@link #structDimInfo(Map)}, with the given org team values also looked up under every org
     * team dimension.
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfoById(Map<Long, List<String>> dimValues, List<Long> orgTeamIds) {
        Map<Long, List<String>> values = new HashMap<>(dimValues);
        Arrays.stream(new HRBaseServiceHelper("hrcs_dimension").queryOriginalArray("id",
                new QFilter[]{new QFilter("id", "in", dimValues.keySet()), new QFilter("datasource", "=", "orgteam")}))
                .forEach(dim -> {
                    List<String> all = new ArrayList<>(values.get(dim.getLong("id")));
                    orgTeamIds.forEach(id -> all.add(String.valueOf(id)));
                    values.put(dim.getLong("id"), all);
                });
        return structDimInfo(values);
    }

    /** The org range of a row: the orgs' names, each marked when it contains its sub-levels, ";" between. */
    public static String getOrgInfo(DynamicObject row, DynamicObjectCollection orgRange, String containsSubJson) {
        Map<?, ?> containsSub = HRStringUtils.isEmpty(containsSubJson) ? new HashMap<>() : JSON.parseObject(containsSubJson);
        return orgRange.stream().map(org -> org.getString("fbasedataid.name")
                + ("1".equals(containsSub.get(org.getString("fbasedataid_id"))) ? getContainsSubText() : ""))
                .collect(Collectors.joining(";"));
    }

    /** The names of all dynamic conditions by id. */
    public static Map<Long, String> getAllDynaCondNameMap() {
        return getAllDynaCond("name");
    }

    /** The numbers of all dynamic conditions by id. */
    public static Map<Long, String> getAllDynaCondMapIdNumber() {
        return getAllDynaCond("number");
    }

    private static Map<Long, String> getAllDynaCond(String field) {
        Map<Long, String> result = new HashMap<>(16);
        Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").queryOriginalArray("id," + field, new QFilter[0]))
                .forEach(it -> result.put(it.getLong("id"), it.getString(field)));
        return result;
    }

    /** The mark of a value that contains its sub-levels. */
    public static String getContainsSubText() {
        return ResManager.loadKDString("<包含下级>", "PermInitServiceHelper_0", "hrmp-hrcs-formplugin");
    }
}
