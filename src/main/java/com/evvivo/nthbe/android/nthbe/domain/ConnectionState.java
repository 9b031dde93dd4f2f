/*
 * Tunnel lifecycle states; AppState starts both status fields at STOPPED.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum ConnectionState {
    STOPPED,
    CONNECTING,
    RUNNING,
    ERROR
}
