/*
 * Unpacks a counter array into named totals by fixed position; a null array, or one whose length
 * is not exactly ten, throws IllegalStateException.
 */
package com.evvivo.nthbekit;

public final class ServiceRecoveryStats {
    final long dnsRequests, dnsFailures, dnsSuccesses, trustVerificationFailures,
            cacheHits, nodeHits, dhtRequests, dhtSuccesses;

    public ServiceRecoveryStats(long[] values) {
        if (values == null || values.length != 10) {
            throw new IllegalStateException("Service recovery stats unavailable");
        }
        dnsRequests = values[0]; dnsFailures = values[1];
        dnsSuccesses = values[2]; trustVerificationFailures = values[3];
        cacheHits = values[4]; nodeHits = values[6];
        dhtRequests = values[8]; dhtSuccesses = values[9];
    }
}
