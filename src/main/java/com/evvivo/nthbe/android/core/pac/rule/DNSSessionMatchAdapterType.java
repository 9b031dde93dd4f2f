/*
 * Two-way choice between direct and proxy handling for a matched session.
 */
package com.evvivo.nthbe.android.core.pac.rule;

public enum DNSSessionMatchAdapterType {
    direct, proxy
}
