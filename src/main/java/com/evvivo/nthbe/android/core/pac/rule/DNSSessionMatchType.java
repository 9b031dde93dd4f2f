/*
 * Tells matchDNS whether to test a session's domain or its ip.
 */
package com.evvivo.nthbe.android.core.pac.rule;

public enum DNSSessionMatchType {
    domain, ip
}
