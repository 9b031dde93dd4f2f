package com.evvivo.nthbekit;

/** Outcome of NativeProfile.probeUdpRelay: status 0 is no verdict, elapsed is in nanoseconds. */
public final class UdpProbeResult {
    public final int status;
    public final long elapsed;
    public final long detail;

    UdpProbeResult(int status, long elapsed, long detail) {
        this.status = status;
        this.elapsed = elapsed;
        this.detail = detail;
    }
}
