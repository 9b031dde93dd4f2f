/*
 * Peer path kinds decoded by ordinal; out-of-range codes fall back to NONE, so declaration order
 * matters.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum NatType {
    NONE,
    LAN,
    DIRECT_NAT,
    PROXY_RELAY,
    STATIC_PORT_FORWARD,
    LOCAL_DIRECT;

    public static NatType fromNative(int nativeValue) {
        NatType[] values = values();
        return nativeValue >= 0 && nativeValue < values.length ? values[nativeValue] : NONE;
    }
}
