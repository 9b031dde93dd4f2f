package com.evvivo.nthbekit;

/** A per-app policy for NativeTun; the tun takes none yet (see NativeTun.publishPolicy). */
public interface AppPolicy {
}
