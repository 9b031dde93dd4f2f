package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Protocol filter choices; AppState stores one in protocol, starting at ALL.
 */
public enum StatusFilter {
    ALL,
    TCP,
    UDP,
    DNS,
    ICMP
}
