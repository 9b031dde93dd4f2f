package com.evvivo.nthbe.android.constant;

import com.calrito.lib.kit.application.PuzzApplication;

/**
 * Stored settings and server-sent values by key (rules, pz_key, announcement, lastest_version*,
 * md5_*, KEY_GLOBAL_MODE_DEMAND, KEY_LOCAL_UDPFORWARD, ...), kept in the library's preference
 * file "calrito" as text, and the states of the older VPN service.
 */
public final class PZKey {

    /** The VPN service's states, as reported to its callback. */
    public enum VPNStatus {
        STOPPED,
        CONNECTING,
        RUNNING
    }

    /** Network of the fake addresses the DNS proxy hands out for names (routed into the tunnel as /16). */
    public static final int FAKE_NETWORK_IP = (10 << 24) | (231 << 16);
    public static final int FAKE_NETWORK_MASK = 0xFFFF0000;

    private PZKey() {
    }

    public static boolean isFakeIP(int ip) {
        return (ip & FAKE_NETWORK_MASK) == FAKE_NETWORK_IP;
    }

    /** The stored text, or "" when the key was never set. */
    public static String valueForKey(String key) {
        return PuzzApplication.getPref(key, "");
    }

    /** Stores value as text (String.valueOf); null removes the key. */
    public static void setValueForKey(String key, Object value) {
        if (value == null) {
            PuzzApplication.removePref(key);
        } else {
            PuzzApplication.setPref(key, String.valueOf(value));
        }
    }

    /** True for a stored "true" or "1". */
    public static boolean boolForKey(String key) {
        String value = valueForKey(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The stored number, or 0 when absent or not a number. */
    public static long longForKey(String key) {
        try {
            return Long.parseLong(valueForKey(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
