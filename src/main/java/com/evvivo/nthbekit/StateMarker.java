package com.evvivo.nthbekit;

/** Marker interface. */
public interface StateMarker {
}
