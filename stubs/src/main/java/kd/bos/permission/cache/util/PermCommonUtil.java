package kd.bos.permission.cache.util;

import kd.bos.stub.Settings;

/** Stand-in of the platform's permission switches: read from the scenario's settings. */
public class PermCommonUtil {
    /** Whether user-role relations carry a validity period (setting "enableValidateTime"). */
    public static boolean isEnableValidateTime() {
        return Settings.isOn("enableValidateTime");
    }
}
