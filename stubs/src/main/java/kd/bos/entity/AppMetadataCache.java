package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Store;

/** Stand-in of the platform's application metadata cache, read from the store's applications (bos_devportal_bizapp: id, number, name). */
public class AppMetadataCache {
    private static final String APPS = "bos_devportal_bizapp";

    public static String getAppNumberById(String appId) {
        JSONObject app = Store.find(APPS, appId);
        return app == null ? null : app.getString("number");
    }

    public static AppInfo getAppInfo(String appNumber) {
        for (JSONObject app : Store.rows(APPS)) {
            if (appNumber.equals(app.getString("number"))) {
                return new AppInfo(new LocaleString(app.getString("name")));
            }
        }
        return null;
    }
}
