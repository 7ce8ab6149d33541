/*
 * Holds the settings of one provider app account: ids, credentials, server URL, access token with
 * its expiry, and extra parameters. build fills every field in one step, and callers read them
 * back through the getters.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.Map;

/** One application account at an e-sign service provider, as the provider's services get it. */
public class ESignAppInfo {
    private String spId;
    private String corporateId;
    private String appId;
    private String appSecret;
    private String serverUrl;
    private String thirdCorpId;
    private String accessToken;
    private long tokenExpireTime;
    /**
     * Holds the map reference given to build or setExtParams, not a copy, so later changes to the
     * caller's map show here.
     */
    private Map<String, String> extParams;

    /**
     * Stores each argument as passed, without checks, so a null argument stays null in the field.
     */
    public static ESignAppInfo build(String spId, String corporateId, String appId, String appSecret, String serverUrl,
            String thirdCorpId, String accessToken, long tokenExpireTime, Map<String, String> extParams) {
        ESignAppInfo info = new ESignAppInfo();
        info.spId = spId;
        info.corporateId = corporateId;
        info.appId = appId;
        info.appSecret = appSecret;
        info.serverUrl = serverUrl;
        info.thirdCorpId = thirdCorpId;
        info.accessToken = accessToken;
        info.tokenExpireTime = tokenExpireTime;
        info.extParams = extParams;
        return info;
    }

    public String getSpId() {
        return spId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setExtParams(Map<String, String> extParams) {
        this.extParams = extParams;
    }
}
