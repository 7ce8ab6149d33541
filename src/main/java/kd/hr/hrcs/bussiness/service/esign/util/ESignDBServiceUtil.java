package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The entity services of e-sign: service providers and their app configurations. */
public class ESignDBServiceUtil {
    public static final HRBaseServiceHelper eSignSPService = new HRBaseServiceHelper("hrcs_esignsp");
    public static final HRBaseServiceHelper eSignAppCfgService = new HRBaseServiceHelper("hrcs_esignappcfg");
}
