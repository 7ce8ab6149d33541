package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;

/** The encryption scheme that protects app secrets. */
public class EncryptionSchemeUtil {
    /** The id of the platform's enabled encryption scheme, 0 when none is enabled. */
    public static long getEncryptionSchemeId() {
        DynamicObject scheme = new HRBaseServiceHelper("perm_encryptscheme").queryOriginalOne("id",
                HRQFilterHelper.buildEql("enable", Boolean.TRUE));
        return scheme == null ? 0L : scheme.getLong("id");
    }
}
