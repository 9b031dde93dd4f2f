/*
 * Connection states shared by the vpnState and meshTunnelState fields of NthbeUiState.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum VpnConnectionState {
    STOPPED,
    CONNECTING,
    RUNNING,
    ERROR
}
