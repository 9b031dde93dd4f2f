package com.evvivo.nthbekit;

/** UDP probe completion reporter. */
public interface CheckCallback {
    /**
     * Called at most once per request, and exceptions it throws are ignored.
     */
    void onResult(String verdict, int status, long measuredNanos);
}
