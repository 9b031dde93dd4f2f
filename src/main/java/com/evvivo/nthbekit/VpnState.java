/*
 * Lifecycle states for VpnController.state; new save, restore or start requests are accepted only
 * in IDLE.
 */
package com.evvivo.nthbekit;

public enum VpnState { IDLE, SAVING, RESTORING, STARTING, CONNECTED, STOPPING }
