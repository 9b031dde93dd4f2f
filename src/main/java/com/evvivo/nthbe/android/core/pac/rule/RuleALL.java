/*
 * Rule subclass whose match and matchDNS both return null, so callers get no adapter and no result
 * from it. toString returns a fixed label with no fields.
 */
package com.evvivo.nthbe.android.core.pac.rule;

import com.evvivo.nthbe.android.core.ipstack.dns.DNSSession;
import com.evvivo.nthbe.android.core.pac.adapter.Adapter;

public class RuleALL extends BaseRule {

    @Override
    public Adapter match(DNSSession dnsSession) {
        return null;
    }

    @Override
    public DNSSessionMatchResult matchDNS(DNSSession dnsSession, DNSSessionMatchType type) {
        return null;
    }

    @Override
    public String toString() {
        return "RuleALL{}";
    }
}
