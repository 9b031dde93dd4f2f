package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Protocol filter for listings.
 */
public enum ProtocolFilter {
    ALL,
    TCP,
    UDP,
    DNS,
    ICMP
}
