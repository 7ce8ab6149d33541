package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's application info: the application's name. */
public class AppInfo {
    private final LocaleString name;

    public AppInfo(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
