package com.evvivo.nthbekit;

/** Configures a {@link NativeTun}. */
public interface TunConfigurer {
    /**
     * Implementations apply their own state to the given tun.
     */
    void configure(NativeTun builder);
}
