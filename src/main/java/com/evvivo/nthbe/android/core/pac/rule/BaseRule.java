/*
 * Abstract base for rules that map a DNSSession either to an Adapter or to a DNSSessionMatchResult
 * for a domain or ip match type.
 */
package com.evvivo.nthbe.android.core.pac.rule;

import com.evvivo.nthbe.android.core.ipstack.dns.DNSSession;
import com.evvivo.nthbe.android.core.pac.adapter.Adapter;

public abstract class BaseRule {

    // - 一条规则是一条如果怎么样就怎么样的语句

    // 在命中该条规则时，要使用哪个适配器
    private Adapter adapter;

    public abstract Adapter match(DNSSession dnsSession);

    public abstract DNSSessionMatchResult matchDNS(DNSSession dnsSession, DNSSessionMatchType type);

}
