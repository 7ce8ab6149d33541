package kd.bos.stub;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * Stand-in of an e-signature provider's open API client, the class a provider's form registers for
 * CorporateSealQuery. The stand-in provider holds the app accounts of the setting "esignAccounts"
 * ([{"serverurl", "appid", "appsecret"}]); check answers with the provider's failure message unless
 * the account is one of them.
 */
public class ESignProviderClient implements CorporateSealQuery {
    @Override
    @SuppressWarnings("unchecked")
    public ResponseData check(ESignAppInfo app) {
        Object held = Settings.get("esignAccounts");
        List<Map<String, Object>> accounts = ((List<Map<String, Object>>) (held == null ? List.of() : held)).stream()
                .filter(a -> Objects.equals(a.get("serverurl"), app.getServerUrl())).collect(Collectors.toList());
        if (accounts.isEmpty()) {
            return ResponseData.fail("无法连接服务地址：" + app.getServerUrl());
        }
        Map<String, Object> account = accounts.stream().filter(a -> Objects.equals(a.get("appid"), app.getAppId()))
                .findFirst().orElse(null);
        if (account == null) {
            return ResponseData.fail("应用不存在：" + app.getAppId());
        }
        return Objects.equals(account.get("appsecret"), app.getAppSecret()) ? ResponseData.success() : ResponseData.fail("AppSecret错误。");
    }
}
