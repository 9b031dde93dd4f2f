/*
 * Rule subclass keyed on a country code and a hit flag. Its match and matchDNS both return null,
 * and toString reports both fields.
 */
package com.evvivo.nthbe.android.core.pac.rule;

import com.evvivo.nthbe.android.core.ipstack.dns.DNSSession;
import com.evvivo.nthbe.android.core.pac.adapter.Adapter;

public class RuleCountry extends BaseRule {

    // 国家的编号
    private String countryCode;

    // 该条规则是否命中
    private boolean ismatch;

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
        // A null code prints as the text null, e.g. RuleCountry{countryCode='null',
        // ismatch=false}.
        return "RuleCountry{" +
                "countryCode='" + countryCode + '\'' +
                ", ismatch=" + ismatch +
                '}';
    }
}
