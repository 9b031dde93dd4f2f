package com.evvivo.nthbekit;

import java.util.function.Function;

/** Maps a {@link NativeProfile} through {@link NativeVersionClient} for a fixed version; the mode selects the mapping. */
public final class ProfileVersionMapper implements Function {
    public final int version;

    /**
     * Mode 0 maps through mapPrimary. Every other value maps through mapSecondary.
     */
    public ProfileVersionMapper(int version, int mode) {
        this.mode = mode;
        this.version = version;
    }

    @Override
    public final Object apply(Object value) {
        if (mode == 0) {
            NativeProfile profile = (NativeProfile) value;
            return NativeVersionClient.mapPrimary(this.version, profile);
        }
        NativeProfile profile = (NativeProfile) value;
        return NativeVersionClient.mapSecondary(this.version, profile);
    }

    public final int mode;
}
