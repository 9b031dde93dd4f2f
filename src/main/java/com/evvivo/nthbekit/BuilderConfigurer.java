/*
 * Callback that applies settings to a VpnService.Builder and may report a missing package.
 */
package com.evvivo.nthbekit;

import android.content.pm.PackageManager;
import android.net.VpnService;

public interface BuilderConfigurer {
    void configure(
        VpnService.Builder builder
    ) throws PackageManager.NameNotFoundException;
}
