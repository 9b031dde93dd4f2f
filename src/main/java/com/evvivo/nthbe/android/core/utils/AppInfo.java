package com.evvivo.nthbe.android.core.utils;

/**
 * An installed app chosen to go through the VPN.
 */
public class AppInfo {
    private final String pkgName;
    private final String appLabel;

    public AppInfo(String pkgName, String appLabel) {
        this.pkgName = pkgName;
        this.appLabel = appLabel;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getAppLabel() {
        return appLabel;
    }
}
