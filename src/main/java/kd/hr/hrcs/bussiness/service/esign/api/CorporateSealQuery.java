package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/** A provider's service of corporate seals, registered on the provider's form; check verifies an app account with the provider. */
public interface CorporateSealQuery {
    ResponseData check(ESignAppInfo appInfo);
}
