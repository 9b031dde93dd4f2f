/*
 * Captures a profile, a session owner, a session id, an epoch and a state directory at
 * construction. When configure is called, it hands them unchanged to
 * NativeTun.applyAccountProfile. Every field is final, so repeated configure calls apply the same
 * values to whatever tun they receive.
 */
package com.evvivo.nthbekit;

import java.io.File;

/** Applies an account profile to a {@link NativeTun}. */
public final class TunProfileConfigurer implements TunConfigurer {
    public final NativeProfile profile;
    public final NativeSessionOwner sessionOwner;
    public final long sessionId;
    public final long epoch;
    public final File stateDir;

    public TunProfileConfigurer(
        NativeProfile profile,
        NativeSessionOwner sessionOwner,
        long sessionId,
        long epoch,
        File stateDir
    ) {
        this.profile = profile;
        this.sessionOwner = sessionOwner;
        this.sessionId = sessionId;
        this.epoch = epoch;
        this.stateDir = stateDir;
    }

    @Override
    public final void configure(NativeTun tun) {
        NativeProfile profile = this.profile;
        NativeSessionOwner sessionOwner = this.sessionOwner;
        long sessionId = this.sessionId;
        long epoch = this.epoch;
        File stateDir = this.stateDir;
        tun.applyAccountProfile(profile, sessionOwner, sessionId, epoch, stateDir);
    }

}
