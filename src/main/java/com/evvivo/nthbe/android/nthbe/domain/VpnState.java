package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Connection state of the tunnel.
 */
public enum VpnState {
    STOPPED,
    CONNECTING,
    RUNNING,
    ERROR
}
