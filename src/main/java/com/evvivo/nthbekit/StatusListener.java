/*
 * Marker interface: it declares no methods.
 */
package com.evvivo.nthbekit;

public interface StatusListener {}
