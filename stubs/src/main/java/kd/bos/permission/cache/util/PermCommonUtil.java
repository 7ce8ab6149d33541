package kd.bos.permission.cache.util;

import kd.bos.stub.Settings;

/** Stand-in of the platform's permission switches: validity periods of role assignments (setting "enableValidateTime"). */
public class PermCommonUtil {
    public static boolean isEnableValidateTime() {
        return Settings.isOn("enableValidateTime");
    }
}
