package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;

/** App configurations of a provider: the corporates already configured. */
public class ESignAppCfgUtil {
    public static Set<Long> getCorporateIdsBySPId(long spId) {
        return getCorporateIds(HRQFilterHelper.buildEql("esignsp", spId));
    }

    /** For a provider not saved yet, known by its temporary id. */
    public static Set<Long> getCorporateIdsByTempSPId(String tempSPId) {
        return getCorporateIds(HRQFilterHelper.buildEql("temprelspid", tempSPId));
    }

    private static Set<Long> getCorporateIds(QFilter filter) {
        return Arrays.stream(ESignDBServiceUtil.eSignAppCfgService.queryOriginalArray("corporate", new QFilter[]{filter}))
                .map(cfg -> cfg.getLong("corporate")).collect(Collectors.toSet());
    }
}
