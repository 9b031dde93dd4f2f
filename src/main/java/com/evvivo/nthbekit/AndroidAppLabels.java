package com.evvivo.nthbekit;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps an app UID to a readable label and package name, offline.
 *
 * <p>All public lookups synchronize on this instance.
 */
public final class AndroidAppLabels {
    private static final int CACHE_CAP = 1024;
    private static final int SEARCH_CAP = 256;

    public final PackageManager pm;
    public final HashMap<Integer, String[]> cache = new HashMap<>(); // uid -> {label, package}

    public AndroidAppLabels(Context context) {
        pm = context.getApplicationContext().getPackageManager();
    }

    /** Cached UIDs whose label or package contains the query, ignoring case. */
    public synchronized int[] search(String query) {
        final String needle = (query == null ? "" : query.trim()).toLowerCase(Locale.ROOT);
        // A null or blank query matches nothing.
        if (needle.isEmpty()) return new int[0];
        // At most SEARCH_CAP results. Which ones are returned past the cap follows HashMap
        // iteration order.
        final int n = Math.min(SEARCH_CAP, cache.size());
        final int[] matched = new int[n];
        int count = 0;
        for (Map.Entry<Integer, String[]> entry : cache.entrySet()) {
            if (count == n) break;
            final String[] v = entry.getValue();
            if (v[0].toLowerCase(Locale.ROOT).contains(needle)
                    || v[1].toLowerCase(Locale.ROOT).contains(needle)) {
                matched[count++] = entry.getKey();
            }
        }
        return Arrays.copyOf(matched, count);
    }

    /** @return {label, package} for this uid, never null. */
    public synchronized String[] labelsForUid(int uid) {
        final String[] cached = cache.get(uid);
        if (cached != null) return cached;
        final String[] packages = pm.getPackagesForUid(uid);
        String label, pkg;
        if (packages != null && packages.length > 0) {
            // For a UID shared by several packages, only the first one is used.
            pkg = packages[0];
            String applicationLabel = null;
            try {
                final CharSequence raw = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
                if (raw != null && raw.length() > 0) applicationLabel = raw.toString();
            } catch (PackageManager.NameNotFoundException ignored) {
                // uninstalled between getPackagesForUid() and here: fall through
            }
            // A missing, empty or unreadable label falls back to the package name.
            label = applicationLabel != null ? applicationLabel : pkg;
        } else {
            final String nameForUid = pm.getNameForUid(uid);
            // With no package, both entries hold the same name, for example "uid 1234".
            label = nameForUid != null ? nameForUid : "uid " + uid;
            pkg = label;
        }
        final String[] result = {label, pkg};
        // Past CACHE_CAP nothing is evicted; new UIDs are simply looked up again on each call.
        if (cache.size() < CACHE_CAP) cache.put(uid, result);
        return result;
    }

    /** Readable label of the app owning this uid, "" for a negative uid. */
    public synchronized String label(int uid) {
        return uid < 0 ? "" : labelsForUid(uid)[0];
    }

    /** Package name of the app owning this uid, "" for a negative uid. */
    public synchronized String packageName(int uid) { return uid < 0 ? "" : labelsForUid(uid)[1]; }
}
