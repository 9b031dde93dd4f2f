package com.evvivo.nthbe.android.core.ipstack.dns;

import com.evvivo.nthbe.android.core.pac.rule.DNSSessionMatchAdapterType;

/**
 * Holds per-query state; a new session matches the direct adapter until a rule result is set.
 */
public class DNSSession {
    
    /**
     * The pac rule check result of the domain name.
     * */
    public DNSSessionMatchAdapterType matchAdapterType = DNSSessionMatchAdapterType.direct;
    
}
