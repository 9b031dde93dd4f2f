/*
 * Peer states decoded by ordinal, so declaration order must follow the native numbering;
 * out-of-range codes fall back to AVAILABLE.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum ConnectionState2 {
    AVAILABLE,
    CLIENT_ONLY,
    NAT_NEGOTIATING,
    RELAY_NEGOTIATING,
    RETRYING,
    CONNECTED,
    NEEDS_UPDATE;

    public static ConnectionState2 fromNative(int nativeValue) {
        ConnectionState2[] values = values();
        return nativeValue >= 0 && nativeValue < values.length ? values[nativeValue] : AVAILABLE;
    }
}
