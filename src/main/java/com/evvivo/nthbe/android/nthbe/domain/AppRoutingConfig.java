/*
 * Holds a per-app routing choice (a mode plus a sorted, deduplicated, lowercase list of app
 * entries) and moves it between the "nthbe-runtime" SharedPreferences file and a UTF-8 JSON
 * payload. The constructor normalizes any input. load reads the stored mode and the newline-joined
 * list. loadWithChoice prefers a separately stored choice key and never yields ALL. save writes
 * the effective mode as the choice. It writes either that mode or ALL as the active mode, and
 * joins apps with newlines so parseList can split them back.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class AppRoutingConfig {
    public final AppRoutingMode mode;
    public final List apps;

    public AppRoutingConfig(AppRoutingMode appRoutingMode, Collection collection) {
        String normalized;
        // A null mode defaults to ALL.
        this.mode = appRoutingMode == null ? AppRoutingMode.ALL : appRoutingMode;
        // The TreeSet sorts and removes duplicates after normalization, so " Foo " and "foo" both
        // end up as the single entry "foo".
        TreeSet treeSet = new TreeSet();
        if (collection != null) {
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (str == null) {
                    // Null elements become empty and are then rejected by the check below.
                    normalized = "";
                } else {
                    normalized = str.trim().toLowerCase(Locale.ROOT);
                }
                // Entries over 255 chars are dropped, and the cap applies while iterating: with
                // 300 distinct inputs, the set stops growing at 256, so iteration order, not sort
                // order, decides which entries survive.
                if (!normalized.isEmpty() && normalized.length() <= 255 && treeSet.size() < 256) {
                    treeSet.add(normalized);
                }
            }
        }
        // The list is in sorted order, which equals and hashCode depend on.
        this.apps = Collections.unmodifiableList(new ArrayList(treeSet));
    }

    /**
     * Drops empty pieces, so the stored default "" yields an empty list; whitespace-only lines are
     * kept here and removed later by the constructor's trim. value must not be null.
     */
    public static ArrayList parseList(String value) {
        ArrayList list = new ArrayList();
        for (String str : value.split("\n")) {
            if (!str.isEmpty()) {
                list.add(str);
            }
        }
        return list;
    }

    public static AppRoutingConfig load(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("nthbe-runtime", 0);
        // Missing keys fall back to "all" and an empty list; unknown mode text becomes ALL through
        // fromWire.
        return new AppRoutingConfig(AppRoutingMode.fromWire(sharedPreferences.getString("app-routing-mode", "all")), parseList(sharedPreferences.getString("app-routing-apps", "")));
    }

    public static AppRoutingConfig loadWithChoice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("nthbe-runtime", 0);
        // The choice key is absent (null) until save has run, and then the mode key decides.
        String string = sharedPreferences.getString("app-routing-choice", null);
        String string2 = sharedPreferences.getString("app-routing-mode", "all");
        ArrayList parseList = parseList(sharedPreferences.getString("app-routing-apps", ""));
        AppRoutingMode fromWire = string != null ? AppRoutingMode.fromWire(string) : AppRoutingMode.fromWire(string2);
        // ALL and ONLY both become ONLY; for example, no choice and stored mode "all" give ONLY.
        if (fromWire != AppRoutingMode.EXCEPT) {
            fromWire = AppRoutingMode.ONLY;
        }
        return new AppRoutingConfig(fromWire, parseList);
    }

    /**
     * Collapses ALL into ONLY, matching loadWithChoice.
     */
    public final AppRoutingMode effectiveMode() {
        return this.mode != AppRoutingMode.EXCEPT ? AppRoutingMode.ONLY : AppRoutingMode.EXCEPT;
    }

    public final byte[] toJson() {
        StringBuilder sb = new StringBuilder("{\"applicationRoutingMode\":\"");
        sb.append(this.mode.wire);
        sb.append("\",\"routedApplications\":[");
        for (int i = 0; i < this.apps.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('\"');
            for (char c : ((String) this.apps.get(i)).toCharArray()) {
                if (c == '\"' || c == '\\') {
                    sb.append('\\');
                    sb.append(c);
                } else if (c < ' ') {
                    sb.append(String.format(Locale.ROOT, "\\u%04x", Integer.valueOf(c)));
                } else {
                    sb.append(c);
                }
            }
            sb.append('\"');
        }
        sb.append("]}");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof AppRoutingConfig) {
            AppRoutingConfig appRoutingConfig = (AppRoutingConfig) obj;
            // The list comparison is order-sensitive, which works because both lists are sorted.
            if (appRoutingConfig.mode == this.mode && appRoutingConfig.apps.equals(this.apps)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal configs hash equal.
        return this.apps.hashCode() + (this.mode.hashCode() * 31);
    }

    /**
     * When z is false, the mode key is stored as "all" while the choice key still keeps ONLY or
     * EXCEPT, so load returns ALL but loadWithChoice restores the pick. apply() writes
     * asynchronously.
     */
    public final void save(Context context, boolean z) {
        SharedPreferences.Editor edit = context.getSharedPreferences("nthbe-runtime", 0).edit();
        edit.putString("app-routing-choice", effectiveMode().wire).putString("app-routing-mode", (z ? effectiveMode() : AppRoutingMode.ALL).wire).putString("app-routing-apps", String.join("\n", this.apps)).apply();
    }
}
