package com.evvivo.nthbekit;

/** The profile test screen that TunnelController reports its state to. */
public final class ProfileActivityRef {
    public final NativeProfileActivity activity;

    public ProfileActivityRef(NativeProfileActivity activity) {
        this.activity = activity;
    }
}
