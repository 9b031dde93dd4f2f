package com.evvivo.nthbe.android.nthbe.domain;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Per-app traffic routing: which apps' traffic is routed through the tunnel.
 *
 * <p>The operator's choice is persisted separately from the mode that is actually shipped, so the
 * choice survives while the shipped mode falls back to {@link Mode#ALL}.
 */
public final class NthbeAppRouting {

    /** The operator's persisted choice. */
    public static final String CHOICE_KEY = "app-routing-choice";
    /** The mode actually shipped; {@link Mode#ALL} routes every app. */
    public static final String MODE_KEY = "app-routing-mode";
    /** Selected apps, as \n-separated package names. */
    public static final String APPS_KEY = "app-routing-apps";

    /** The most packages a selection holds. */
    public static final int MAXIMUM_APPS = 256;

    /** The routing mode together with its wire value. */
    public enum Mode {
        ALL("all"),
        ONLY("only"),
        EXCEPT("except");

        final String wire;

        Mode(String wire) {
            this.wire = wire;
        }

        /**
         * Matching is exact and case-sensitive; a null, unknown or differently cased value falls
         * back to ALL.
         */
        public static Mode fromWire(String value) {
            for (Mode mode : values()) if (mode.wire.equals(value)) return mode;
            return ALL;
        }
    }

    private final Mode mode;
    private final List<String> packages;

    /** "All apps" with nothing selected. */
    public static NthbeAppRouting all() {
        return new NthbeAppRouting(Mode.ALL, Collections.<String>emptyList());
    }

    public NthbeAppRouting(Mode mode, Iterable<String> packages) {
        // A null mode is treated as ALL so the rest of the class never sees null.
        this.mode = mode == null ? Mode.ALL : mode;
        // The TreeSet removes duplicates and keeps packages sorted, so equal selections compare
        // equal whatever order they arrive in.
        TreeSet<String> normalised = new TreeSet<>();
        if (packages != null) for (String raw : packages) {
            // Entries are trimmed and lower-cased with the root locale; contains() applies the
            // same step to look them up.
            String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            // Blank entries and entries over 255 characters are dropped and do not count towards
            // the limit.
            if (value.isEmpty() || value.length() > 255) continue;
            // This check runs before the add, so at most 256 distinct packages are kept and every
            // later input, even a duplicate, is ignored.
            if (normalised.size() >= MAXIMUM_APPS) break;
            normalised.add(value);
        }
        this.packages = Collections.unmodifiableList(new ArrayList<>(normalised));
    }

    public Mode getMode() {
        return mode;
    }

    public List<String> getPackages() {
        return packages;
    }

    /**
     * Builds the operator's selection from the stored choice, falling back to the shipped mode when no
     * choice was stored. Anything other than {@link Mode#EXCEPT} becomes {@link Mode#ONLY}.
     */
    public static NthbeAppRouting chosen(String storedChoice, String shippedMode, List<String> storedApps) {
        // A stored choice, even an unrecognised one, takes precedence; the shipped mode is used
        // only when no choice was saved.
        Mode choice = storedChoice != null ? Mode.fromWire(storedChoice) : Mode.fromWire(shippedMode);
        // ALL is never an operator choice, so ALL or an unknown value becomes ONLY.
        return new NthbeAppRouting(choice == Mode.EXCEPT ? Mode.EXCEPT : Mode.ONLY, storedApps);
    }

    /**
     * The outbound mode to start a session with, given the stored outbound mode and app routing.
     * {@code superseded[0]} is set when the app routing does not take effect under the returned mode.
     */
    public static OutboundMode startupMode(OutboundMode outbound, Mode routing, boolean appRulesSupported, boolean[] superseded) {
        // The flag is written on every path, so a caller's array never keeps an old value.
        superseded[0] = false;
        // APP_RULES stays only when supported; otherwise it drops to RULE_BASED, and app
        // routing other than ALL no longer applies.
        if (outbound == OutboundMode.APP_RULES) {
            if (appRulesSupported) return outbound;
            superseded[0] = routing != Mode.ALL;
            return OutboundMode.RULE_BASED;
        }
        // With ALL routing there is nothing to apply, so the outbound mode is kept and nothing is
        // superseded.
        if (routing == Mode.ALL) return outbound;
        // Per-app routing can be turned on only from RULE_BASED when supported; in every other
        // case it is reported as superseded.
        if (outbound != OutboundMode.RULE_BASED || !appRulesSupported) {
            superseded[0] = true;
            return outbound;
        }
        return OutboundMode.APP_RULES;
    }

    /** The mode a person can choose: {@link Mode#EXCEPT} or {@link Mode#ONLY}. */
    public Mode choice() {
        return mode == Mode.EXCEPT ? Mode.EXCEPT : Mode.ONLY;
    }

    /** True when the selection actually steers routing. */
    public boolean routesByApp() {
        // EXCEPT with an empty list excludes nothing, so it routes like ALL.
        return mode == Mode.ONLY || (mode == Mode.EXCEPT && !packages.isEmpty());
    }

    public boolean contains(String packageName) {
        return packageName != null && packages.contains(packageName.trim().toLowerCase(Locale.ROOT));
    }

    public NthbeAppRouting withMode(Mode replacement) {
        return new NthbeAppRouting(replacement, packages);
    }

    /** Persists both the operator's choice and the mode that actually ships. */
    public void save(Context context, boolean shipping) {
        // With shipping false the choice and apps are kept, but ALL is written as the shipped
        // mode.
        context.getSharedPreferences("nthbe-runtime", Context.MODE_PRIVATE).edit()
                .putString(CHOICE_KEY, choice().wire)
                .putString(MODE_KEY, (shipping ? choice() : Mode.ALL).wire)
                .putString(APPS_KEY, String.join("\n", packages))
                .apply();
    }

    /** The mode in effect, as last shipped. */
    public static NthbeAppRouting inEffect(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nthbe-runtime", Context.MODE_PRIVATE);
        return new NthbeAppRouting(
                Mode.fromWire(preferences.getString(MODE_KEY, Mode.ALL.wire)),
                apps(preferences.getString(APPS_KEY, "")));
    }

    /** The operator's selection as last persisted. */
    public static NthbeAppRouting load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nthbe-runtime", Context.MODE_PRIVATE);
        return chosen(
                preferences.getString(CHOICE_KEY, null),
                preferences.getString(MODE_KEY, Mode.ALL.wire),
                apps(preferences.getString(APPS_KEY, "")));
    }

    private static List<String> apps(String stored) {
        ArrayList<String> result = new ArrayList<>();
        // Empty pieces are skipped, so an empty stored value gives an empty list instead of one
        // blank entry.
        for (String value : stored.split("\n")) if (!value.isEmpty()) result.add(value);
        return result;
    }

    /** The routing settings as a UTF-8 JSON document. */
    public byte[] librarySettings() {
        StringBuilder json = new StringBuilder()
                .append("{\"applicationRoutingMode\":\"").append(mode.wire)
                .append("\",\"routedApplications\":[");
        for (int i = 0; i < packages.size(); i++) {
            if (i > 0) json.append(',');
            json.append('"');
            for (char character : packages.get(i).toCharArray()) {
                if (character == '"' || character == '\\') {
                    json.append('\\').append(character);
                } else if (character < 0x20) {
                    json.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                } else {
                    json.append(character);
                }
            }
            json.append('"');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The routing section's summary line. */
    public String summary(String allInstalled, String onlySelected, String exceptMany) {
        switch (mode) {
            case ONLY:
                // onlySelected and exceptMany are format strings that take the package count as
                // their only argument.
                return String.format(Locale.getDefault(), onlySelected, packages.size());
            case EXCEPT:
                // EXCEPT with nothing selected shows the same text as ALL, matching routesByApp().
                return packages.isEmpty() ? allInstalled : String.format(Locale.getDefault(), exceptMany, packages.size());
            default:
                return allInstalled;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NthbeAppRouting)) return false;
        NthbeAppRouting routing = (NthbeAppRouting) other;
        // The package list is sorted and has no duplicates, so comparing lists compares the
        // selections.
        return routing.mode == mode && routing.packages.equals(packages);
    }

    @Override
    public int hashCode() {
        return mode.hashCode() * 31 + packages.hashCode();
    }
}
