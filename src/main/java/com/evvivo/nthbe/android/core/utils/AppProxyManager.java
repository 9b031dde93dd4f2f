package com.evvivo.nthbe.android.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.dto.ConnectDto;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that go through the VPN: those of the connection profile's per-app list (individual,
 * one package a line) when its proxyApps flag is set; empty means every app.
 */
public class AppProxyManager {

    public static final boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public final List<AppInfo> proxyAppInfo = new ArrayList<>();

    private AppProxyManager(Context context) {
        ConnectDto connect = NthbeDataManager.getConnectDto();
        if (connect == null || !Boolean.TRUE.equals(connect.proxyApps) || connect.individual == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String line : connect.individual.split("\n")) {
            String pkgName = line.trim();
            if (pkgName.isEmpty()) {
                continue;
            }
            String label = pkgName;
            try {
                label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkgName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Kept under its package name; the VPN builder logs and skips a missing package.
            }
            proxyAppInfo.add(new AppInfo(pkgName, label));
        }
    }

    /** The selection as the profile holds it now. */
    public static AppProxyManager instance(Context context) {
        return new AppProxyManager(context);
    }
}
