package com.evvivo.nthbe.android.core.pac.rule;

/**
 * pass means no rule matched, which is distinct from unknown.
 */
public enum DNSSessionMatchResult {
    // 真 IP 请求
    real,
    // PZKey 提供的假 IP 请求
    fake,
    // 未知的 IP 请求
    unknown,
    // 未命中任何规则
    pass
}
