// Stand-in for the rule normaliser of com.evvivo.nthbekit.NativeProfile (library nthbekit_jni, not
// in the tree; only nativeNormalizeRule, which the rules page calls before it saves a line): a
// line is TYPE,value,ACTION (MATCH/FINAL take only the action) in the rule forms the engine
// stand-in matches; the type and action are written in capitals, a domain in small letters, and
// a line that is not such a rule gives null.
package com.evvivo.nthbekit.profile;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeProfile", isInAndroidSdk = false)
public class ShadowNativeProfile {
    private static final List<String> TYPES = Arrays.asList("DOMAIN", "DOMAIN-SUFFIX",
            "DOMAIN-KEYWORD", "IP-CIDR", "GEOIP", "DST-PORT", "NETWORK");
    private static final List<String> ACTIONS = Arrays.asList("DIRECT", "PROXY", "REJECT");

    @Implementation
    protected static String nativeNormalizeRule(String rule) {
        String[] parts = rule.split(",", -1);
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        String type = parts[0].toUpperCase(Locale.ROOT);
        if ((type.equals("MATCH") || type.equals("FINAL")) && parts.length == 2) {
            String action = parts[1].toUpperCase(Locale.ROOT);
            return ACTIONS.contains(action) ? type + "," + action : null;
        }
        if (parts.length != 3 || !TYPES.contains(type)) return null;
        String value = parts[1].toLowerCase(Locale.ROOT);
        String action = parts[2].toUpperCase(Locale.ROOT);
        if (value.isEmpty() || !ACTIONS.contains(action) || !valid(type, value)) return null;
        return type + "," + value + "," + action;
    }

    private static boolean valid(String type, String value) {
        switch (type) {
            case "IP-CIDR":
                return value.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}(/([12]?\\d|3[0-2]))?");
            case "DST-PORT":
                return value.matches("\\d{1,5}") && Integer.parseInt(value) > 0 && Integer.parseInt(value) < 65536;
            case "NETWORK":
                return value.equals("tcp") || value.equals("udp") || value.equals("icmp");
            case "GEOIP":
                return value.matches("[a-z]{2}|private");
            default:
                return value.matches("[a-z0-9.-]+") && !value.startsWith(".") && !value.endsWith(".");
        }
    }
}
