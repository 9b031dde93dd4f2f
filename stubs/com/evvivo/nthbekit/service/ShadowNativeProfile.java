// Stand-in for the native half of com.evvivo.nthbekit.NativeProfile (library nthbekit_jni, not in
// the tree): the proxy and routing profile. A profile is the JSON that the service stand-in hands
// out with a server choice and keeps in its profile table (ShadowNativeVersionClient.newProfile /
// profile): the node (server, name, host, port, cipher, udp: whether the node relays UDP), mtu,
// mode (in the service's numbering: 0 rules, 1 global, 2 direct), finalAction (1 DIRECT, 2 REJECT,
// 3 PROXY), rules (the service's lines as strings, the user's as objects {key, section, text,
// enabled, custom}), geoIP and the policies that reconfigure lays on top. The tunnel stand-in
// routes by the same JSON. Every change registers a new JSON under a new handle and leaves the
// old one as it is. The UDP probe contacts no node: its verdict is the node's udp flag.
package com.evvivo.nthbekit.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

@Implements(className = "com.evvivo.nthbekit.NativeProfile", isInAndroidSdk = false)
public class ShadowNativeProfile {
    private static final String KIT = "com.evvivo.nthbekit.";
    private static final String CRYPTO = KIT + "NativeProfile$Crypto";
    private static final String PROTECTOR = KIT + "NativeTun$SocketProtector";
    private static final int DIRECT = 1, PROXY = 3;
    /** The node's fields: the rest of a profile is its routing. */
    private static final List<String> NODE = Arrays.asList("server", "name", "host", "port", "cipher", "udp", "mtu");
    /** What inheritRouting takes over from the previous profile. */
    private static final List<String> ROUTING = Arrays.asList("rules", "mode", "finalAction", "geoIP");
    /** Rule types the matcher evaluates; the others are valid but left out of the compiled profile. */
    private static final List<String> EVALUATED = Arrays.asList("DOMAIN", "DOMAIN-SUFFIX", "DOMAIN-KEYWORD",
            "IP-CIDR", "GEOIP", "DST-PORT", "NETWORK", "MATCH", "FINAL");
    private static final List<String> LEFT_OUT = Arrays.asList("DOMAIN-REGEX", "IP-CIDR6", "SRC-PORT",
            "PROCESS-NAME");

    private static JSONObject json(long handle) {
        return ShadowNativeVersionClient.profile(handle);
    }

    /** A copy of a profile's JSON to change; null when the handle is not a live profile. */
    private static JSONObject copy(long handle) {
        JSONObject json = json(handle);
        try {
            return json == null ? null : new JSONObject(json.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static long register(JSONObject json) {
        return json == null ? 0 : ShadowNativeVersionClient.newProfile(json);
    }

    @Implementation
    protected static long nativeCreate(byte[] json) {
        try {
            JSONObject profile = new JSONObject(Jni.text(json));
            // A plain profile must name its node.
            int port = profile.optInt("port");
            if (profile.optString("host").isEmpty() || port <= 0 || port > 65535) return 0;
            return register(profile);
        } catch (JSONException unreadable) {
            return 0;
        }
    }

    @Implementation
    protected static long nativeLoad(byte[] path, @ClassName(CRYPTO) Object crypto) {
        return register(ShadowNativeVersionClient.read(new File(Jni.text(path)), crypto));
    }

    @Implementation
    protected static int nativeSave(long profile, byte[] path, @ClassName(CRYPTO) Object crypto) {
        JSONObject json = json(profile);
        if (json == null) return ServiceStandIn.NOT_FOUND;
        return (int) ShadowNativeVersionClient.write(new File(Jni.text(path)), crypto, json);
    }

    /** "TYPE,value,ACTION[,no-resolve]" or "MATCH,ACTION" in canonical form, or null when invalid. */
    @Implementation
    protected static String nativeNormalizeRule(String rule) {
        if (rule.indexOf('\n') >= 0 || rule.indexOf('\r') >= 0) return null;
        String[] parts = rule.split(",", -1);
        for (int index = 0; index < parts.length; index++) parts[index] = parts[index].trim();
        String type = parts[0].toUpperCase(Locale.ROOT);
        if (type.equals("MATCH") || type.equals("FINAL"))
            return parts.length == 2 && action(parts[1]) != null ? type + "," + action(parts[1]) : null;
        if (parts.length < 3 || parts.length > 4 || action(parts[2]) == null || parts[1].isEmpty()) return null;
        if (parts.length == 4 && !parts[3].equalsIgnoreCase("no-resolve")) return null;
        String value = parts[1];
        switch (type) {
            case "DOMAIN":
            case "DOMAIN-SUFFIX":
            case "DOMAIN-KEYWORD":
                value = value.toLowerCase(Locale.ROOT);
                if (!value.matches("[a-z0-9.*_-]+") || value.startsWith(".") || value.endsWith(".")) return null;
                break;
            case "IP-CIDR":
                if (!value.matches("(\\d{1,3}\\.){3}\\d{1,3}(/\\d{1,2})?")) return null;
                for (String octet : value.split("[./]", 5)) if (Integer.parseInt(octet) > 255) return null;
                if (value.contains("/") && Integer.parseInt(value.substring(value.indexOf('/') + 1)) > 32)
                    return null;
                break;
            case "IP-CIDR6":
                if (!value.matches("[0-9a-fA-F:]*:[0-9a-fA-F:]*(/\\d{1,3})?")) return null;
                value = value.toLowerCase(Locale.ROOT);
                break;
            case "GEOIP":
                value = value.toUpperCase(Locale.ROOT);
                if (!value.equals("PRIVATE") && !value.matches("[A-Z]{2}")) return null;
                break;
            case "DST-PORT":
            case "SRC-PORT":
                if (!value.matches("\\d{1,5}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > 65535)
                    return null;
                break;
            case "NETWORK":
                value = value.toLowerCase(Locale.ROOT);
                if (!value.equals("tcp") && !value.equals("udp") && !value.equals("icmp")) return null;
                break;
            case "DOMAIN-REGEX":
            case "PROCESS-NAME":
                break;
            default:
                return null;
        }
        return type + "," + value + "," + action(parts[2])
                + (parts.length == 4 ? "," + parts[3].toLowerCase(Locale.ROOT) : "");
    }

    private static String action(String action) {
        String upper = action.toUpperCase(Locale.ROOT);
        return upper.equals("DIRECT") || upper.equals("REJECT") || upper.equals("PROXY") ? upper : null;
    }

    @Implementation
    protected static int[] nativeInfo(long profile) {
        JSONObject json = json(profile);
        if (json == null) return null;
        JSONObject resolver = json.optJSONObject("resolver");
        return new int[] {json.optInt("mtu", 1500), rules(json).size(), finalAction(json),
                profileMode(json.optInt("mode")), resolver == null ? 4 : resolver.optInt("family", 4),
                resolver == null ? 53 : resolver.optInt("port", 53)};
    }

    private static int finalAction(JSONObject json) {
        return json.optInt("finalAction", PROXY);
    }

    /** The profile numbers the global and rules modes the other way round from the service. */
    private static int profileMode(int serviceMode) {
        return serviceMode == 1 ? 0 : serviceMode == 0 ? 1 : 2;
    }

    @Implementation
    protected static long nativeShare(long profile) {
        return register(json(profile));
    }

    @Implementation
    protected static long nativeWithUdpRelay(long profile, int mode) {
        return mode < 0 || mode > 2 ? 0 : with(profile, "udpRelay", mode);
    }

    @Implementation
    protected static long nativeWithMode(long profile, int mode) {
        return mode < 0 || mode > 2 ? 0 : with(profile, "mode", profileMode(mode));
    }

    @Implementation
    protected static long nativeWithRulesFinalAction(long profile, int action) {
        return action < DIRECT || action > PROXY ? 0 : with(profile, "finalAction", action);
    }

    private static long with(long profile, String key, Object value) {
        JSONObject changed = copy(profile);
        if (changed == null) return 0;
        try {
            return register(changed.put(key, value));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Operation 1 adds a rule of the user's; 2 deletes, 3 enables and 4 disables one, named by key or text. */
    @Implementation
    protected static long nativeEditRule(long profile, int operation, String text) {
        JSONObject changed = copy(profile);
        if (changed == null || text == null) return 0;
        List<JSONObject> rules = rules(changed);
        if (operation == 1) {
            String normalized = nativeNormalizeRule(text);
            if (normalized == null || find(rules, normalized) >= 0) return 0;
            int custom = 0;
            while (custom < rules.size() && rules.get(custom).optBoolean("custom")) custom++;
            // The user's rules come before the service's, in the order they were added.
            rules.add(custom, rule(normalized, "custom", true, true));
        } else {
            int index = find(rules, text);
            if (index < 0 || !rules.get(index).optBoolean("custom")) return 0;
            if (operation == 2) rules.remove(index);
            else if (operation == 3 || operation == 4) put(rules.get(index), "enabled", operation == 3);
            else return 0;
        }
        return register(put(changed, "rules", new JSONArray(rules)));
    }

    @Implementation
    protected static long nativeReplaceRule(long profile, String target, String replacement) {
        JSONObject changed = copy(profile);
        String normalized = nativeNormalizeRule(replacement);
        if (changed == null || normalized == null) return 0;
        List<JSONObject> rules = rules(changed);
        int index = find(rules, target);
        int existing = find(rules, normalized);
        if (index < 0 || !rules.get(index).optBoolean("custom") || existing >= 0 && existing != index) return 0;
        rules.set(index, rule(normalized, "custom", rules.get(index).optBoolean("enabled", true), true));
        return register(put(changed, "rules", new JSONArray(rules)));
    }

    /** The countries take the source argument and the action the ttlHours one, as the app passes them. */
    @Implementation
    protected static long nativeConfigureGeoIP(long profile, boolean enabled, String countries, int action,
            byte[] database) {
        String codes = countries == null ? "" : countries.trim().toUpperCase(Locale.ROOT);
        if (!codes.matches("([A-Z]{2}(,[A-Z]{2})*)?") || action < DIRECT || action > PROXY) return 0;
        // Matching by country needs the database file.
        if (enabled && (codes.isEmpty() || database == null || !new File(Jni.text(database)).isFile())) return 0;
        try {
            return with(profile, "geoIP", new JSONObject().put("enabled", enabled).put("countries", codes)
                    .put("action", action).put("database", database == null ? "" : Jni.text(database)));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Lays a JSON policy (per-app routing, the UDP 443 policy ...) on top of the profile. */
    @Implementation
    protected static long nativeReconfigure(long profile, byte[] json) {
        JSONObject changed = copy(profile);
        if (changed == null) return 0;
        try {
            JSONObject policy = new JSONObject(Jni.text(json));
            for (Iterator<String> keys = policy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (NODE.contains(key)) return 0;
                changed.put(key, policy.get(key));
            }
            return register(changed);
        } catch (JSONException unreadable) {
            return 0;
        }
    }

    @Implementation
    protected static long nativeInheritRouting(long profile, long previous) {
        JSONObject changed = copy(profile);
        JSONObject routing = json(previous);
        if (changed == null || routing == null) return 0;
        for (String key : ROUTING) {
            changed.remove(key);
            if (routing.has(key)) put(changed, key, routing.opt(key));
        }
        return register(changed);
    }

    @Implementation
    protected static boolean nativeSameRouting(long profile, long other) {
        JSONObject first = json(profile);
        JSONObject second = json(other);
        return first != null && second != null && routing(first).equals(routing(second));
    }

    /** Everything but the node, in a form that compares by value. */
    private static Map<String, String> routing(JSONObject json) {
        Map<String, String> routing = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!NODE.contains(key)) routing.put(key, canonical(json.opt(key)));
        }
        routing.put("rules", canonical(new JSONArray(rules(json))));
        routing.put("finalAction", Integer.toString(finalAction(json)));
        routing.put("mode", Integer.toString(json.optInt("mode")));
        return routing;
    }

    private static String canonical(Object value) {
        if (value instanceof JSONObject) {
            Map<String, String> sorted = new TreeMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, canonical(object.opt(key)));
            }
            return sorted.toString();
        }
        if (value instanceof JSONArray) {
            List<String> items = new ArrayList<>();
            for (int index = 0; index < ((JSONArray) value).length(); index++)
                items.add(canonical(((JSONArray) value).opt(index)));
            return items.toString();
        }
        return String.valueOf(value);
    }

    /** False when a rule the matcher leaves out would route otherwise than the final action. */
    @Implementation
    protected static boolean nativeActivatable(long profile) {
        JSONObject json = json(profile);
        if (json == null) return false;
        String fallback = finalAction(json) == DIRECT ? "DIRECT" : finalAction(json) == 2 ? "REJECT" : "PROXY";
        for (JSONObject rule : rules(json)) {
            String[] parts = rule.optString("text").split(",");
            if (rule.optBoolean("enabled", true) && LEFT_OUT.contains(type(rule)) && parts.length > 2
                    && !parts[2].equals(fallback))
                return false;
        }
        return true;
    }

    @Implementation
    protected static Object nativeRuleAt(long profile, int index) {
        JSONObject json = json(profile);
        List<JSONObject> rules = json == null ? null : rules(json);
        if (rules == null || index < 0 || index >= rules.size()) return null;
        JSONObject rule = rules.get(index);
        return Jni.newObject(KIT + "NativeProfile$Rule", rule.optString("key"), rule.optString("section"),
                rule.optString("text"), rule.optBoolean("enabled", true), rule.optBoolean("custom"));
    }

    @Implementation
    protected static Object nativeGeoIP(long profile) {
        JSONObject json = json(profile);
        if (json == null) return null;
        JSONObject geoIP = json.optJSONObject("geoIP");
        return geoIP == null ? Jni.newObject(KIT + "NativeProfile$GeoIP", false, "CN", DIRECT)
                : Jni.newObject(KIT + "NativeProfile$GeoIP", geoIP.optBoolean("enabled"),
                        geoIP.optString("countries"), geoIP.optInt("action", DIRECT));
    }

    /** Kind 1: enabled rules the matcher leaves out; kind 0: enabled rules after a MATCH, which never match. */
    @Implementation
    protected static String[] nativeRuleIssues(long profile, int kind) {
        JSONObject json = json(profile);
        if (json == null || kind < 0 || kind > 1) return null;
        List<String> issues = new ArrayList<>();
        boolean matched = false;
        for (JSONObject rule : rules(json)) {
            if (!rule.optBoolean("enabled", true)) continue;
            String type = type(rule);
            boolean leftOut = !EVALUATED.contains(type);
            if (kind == 1 ? leftOut : matched && !leftOut) issues.add(rule.optString("text"));
            matched |= type.equals("MATCH") || type.equals("FINAL");
        }
        return issues.toArray(new String[0]);
    }

    @Implementation
    protected static String nativeNodeKey(long profile) {
        JSONObject json = json(profile);
        if (json == null || json.optString("host").isEmpty()) return null;
        return json.optString("host") + ":" + json.optInt("port") + "/" + json.optString("cipher");
    }

    /** long[3] {status 1 relays UDP / 2 does not / 0 no verdict, elapsed nanoseconds, detail status}. */
    @Implementation
    protected static long[] nativeProbeUdpRelay(long profile, int timeoutMs, @ClassName(PROTECTOR) Object protector,
            BooleanSupplier cancel) {
        long started = System.nanoTime();
        JSONObject json = json(profile);
        if (json == null || json.optString("host").isEmpty() || timeoutMs <= 0)
            return new long[] {0, 0, ServiceStandIn.NOT_FOUND};
        if (cancel.getAsBoolean()) return new long[] {0, System.nanoTime() - started, ServiceStandIn.CANCELLED};
        return new long[] {json.optBoolean("udp", true) ? 1 : 2, System.nanoTime() - started, 0};
    }

    @Implementation
    protected static void nativeClose(long profile) {
        if (json(profile) != null) ServiceStandIn.release(profile);
    }

    // ---- rules ----------------------------------------------------------------------------

    /** The profile's rules as objects; a service line is a rule of section "server" keyed by its text. */
    static List<JSONObject> rules(JSONObject json) {
        List<JSONObject> rules = new ArrayList<>();
        JSONArray list = json.optJSONArray("rules");
        for (int index = 0; list != null && index < list.length(); index++) {
            Object rule = list.opt(index);
            rules.add(rule instanceof JSONObject ? (JSONObject) rule : rule(String.valueOf(rule), "server", true, false));
        }
        return rules;
    }

    /** The user's rules of a profile followed by the service's current lines. */
    static JSONArray withServiceRules(JSONObject json, List<String> lines) {
        JSONArray rules = new JSONArray();
        for (JSONObject rule : rules(json)) if (rule.optBoolean("custom")) rules.put(rule);
        for (String line : lines) rules.put(line);
        return rules;
    }

    private static JSONObject rule(String text, String section, boolean enabled, boolean custom) {
        try {
            return new JSONObject().put("key", text).put("section", section).put("text", text)
                    .put("enabled", enabled).put("custom", custom);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static int find(List<JSONObject> rules, String name) {
        for (int index = 0; index < rules.size(); index++) {
            JSONObject rule = rules.get(index);
            if (rule.optString("key").equals(name) || rule.optString("text").equals(name)) return index;
        }
        return -1;
    }

    private static String type(JSONObject rule) {
        String text = rule.optString("text");
        int comma = text.indexOf(',');
        return (comma < 0 ? text : text.substring(0, comma)).trim().toUpperCase(Locale.ROOT);
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
