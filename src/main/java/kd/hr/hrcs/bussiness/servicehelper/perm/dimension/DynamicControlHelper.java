package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/** Struct projects of the dynamic (org team) dimensions. */
public class DynamicControlHelper {
    /** The struct projects given as (team type id, number), in the order of their numbers. */
    public static List<DynamicObject> sortStructProjectsByNumberAndTeamType(List<Pair<Long, String>> projects) {
        QFilter filter = new QFilter("number", "in", projects.stream().map(Pair::getValue).collect(Collectors.toSet()));
        return Arrays.stream(new HRBaseServiceHelper("haos_structproject").query("id,number,name,teamtype", new QFilter[]{filter}, "number"))
                .filter(it -> projects.contains(Pair.of(it.getLong("teamtype.id"), it.getString("number"))))
                .collect(Collectors.toList());
    }
}
