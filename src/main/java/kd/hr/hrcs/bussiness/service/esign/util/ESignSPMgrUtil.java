package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Service provider helpers. */
public class ESignSPMgrUtil {
    /** The number of the provider whose app accounts carry a business id (免验证签场景码). */
    private static final String FDD = "fdd";

    public static boolean isFdd(long spId) {
        DynamicObject sp = ESignDBServiceUtil.eSignSPService.queryOne(spId);
        return sp != null && FDD.equalsIgnoreCase(sp.getString("number"));
    }
}
