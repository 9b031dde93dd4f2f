package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Ordinal order is the native wire mapping; keep it stable.
 */
public enum PeerState {
    AVAILABLE,
    CLIENT_ONLY,
    NAT_NEGOTIATING,
    RELAY_NEGOTIATING,
    RETRYING,
    CONNECTED,
    NEEDS_UPDATE;

    public static PeerState fromNative(int nativeValue) {
        PeerState[] values = values();
        // Out-of-range values fall back to AVAILABLE.
        return nativeValue >= 0 && nativeValue < values.length ? values[nativeValue] : AVAILABLE;
    }
}
