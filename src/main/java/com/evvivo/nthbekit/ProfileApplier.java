/*
 * Holds an account profile with its session, account id, issue time and directory so that, as a
 * TunConfigurer, it can later push them into a NativeTun. Every field is final and set once in the
 * constructor.
 */
package com.evvivo.nthbekit;

import java.io.File;

public final class ProfileApplier implements TunConfigurer {
    public final NativeProfile profile;
    public final NativeSessionOwner session;
    public final long accountId;
    public final long issuedAt;
    public final File directory;

    public ProfileApplier(
        NativeProfile profile,
        NativeSessionOwner session,
        long accountId,
        long issuedAt,
        File directory
    ) {
        this.profile = profile;
        this.session = session;
        this.accountId = accountId;
        this.issuedAt = issuedAt;
        this.directory = directory;
    }

    @Override
    public final void configure(NativeTun tun) {
        tun.applyAccountProfile(
            profile,
            session,
            accountId,
            issuedAt,
            directory
        );
    }
}
