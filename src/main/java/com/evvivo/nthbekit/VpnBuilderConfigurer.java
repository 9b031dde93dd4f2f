/*
 * Interface for an object that configures a VpnService.Builder and may throw
 * NameNotFoundException.
 */
package com.evvivo.nthbekit;

import android.content.pm.PackageManager;
import android.net.VpnService;

/** Configures a {@link VpnService.Builder}. */
public interface VpnBuilderConfigurer {
    void configureBuilder(VpnService.Builder builder) throws PackageManager.NameNotFoundException;
}
