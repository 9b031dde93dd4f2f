/*
 * Maps an adapter name, compared ignoring case, to a newly created adapter instance. A null or
 * unrecognised name yields null.
 */
package com.evvivo.nthbe.android.core.pac.adapter;

public class AdapterFactory {
    /**
     * For example, "socks5" and "SOCKS5" both produce a fresh AdapterSocks5, so callers must check
     * the result for null.
     */
    public Adapter getAdapter(String adapterName) {
        if (adapterName == null) return null;
        if (adapterName.equalsIgnoreCase("DIRECT")) {
            return new AdapterDirect();
        } else if (adapterName.equalsIgnoreCase("REJECT")) {
            return new AdapterReject();
        } else if (adapterName.equalsIgnoreCase("SOCKS5")) {
            return new AdapterSocks5();
        } else if (adapterName.equalsIgnoreCase("SHADOWSOCKS")) {
            return new AdapterShadowsocks();
        } else {
            // 未知的适配器名称
            return null;
        }
    }
}
