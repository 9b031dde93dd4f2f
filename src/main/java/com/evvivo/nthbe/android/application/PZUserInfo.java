package com.evvivo.nthbe.android.application;

import android.content.Context;

/**
 * What the older screens know about the user on this device: a first start is one with no
 * current user (never signed in, or signed out), which opens the welcome pages.
 */
public final class PZUserInfo {

    private static PZUserInfo instance;

    private PZUserInfo() {
    }

    public static synchronized PZUserInfo instance(Context context) {
        if (instance == null) {
            instance = new PZUserInfo();
        }
        return instance;
    }

    public boolean isFirstStart() {
        return NthbeDataManager.getCurrentUser() == null;
    }
}
