package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Update pipeline stages; isInProgress counts only the middle three as active.
 */
public enum UpdateStatus {
    AVAILABLE,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
    FAILED
}
