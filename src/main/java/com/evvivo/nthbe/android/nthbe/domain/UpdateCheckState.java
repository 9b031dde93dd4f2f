package com.evvivo.nthbe.android.nthbe.domain;

/**
 * States of an update check; AppState starts at IDLE.
 */
public enum UpdateCheckState {
    IDLE,
    CHECKING,
    CURRENT,
    AVAILABLE,
    FAILED
}
