/*
 * Marker interface that declares no methods.
 */
package com.evvivo.nthbekit;

public interface PingObserver {
}
