/*
 * Maps a connection, given by protocol and local and remote address and port, to the UID that owns
 * its socket through ConnectivityManager, then maps that UID to a package name through
 * PackageManager. ownerPackage calls ownerUid first and stops at a negative UID. Package names are
 * cached by UID in ownerCache, which is also the lock for every lookup and store, so concurrent
 * callers wait on each other. An empty string is cached for a UID with no usable package, so later
 * calls for it skip PackageManager.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/** Looks up the UID and package that own a connection. */
final class AndroidConnectionOwners {
    public final ConnectivityManager connectivity;
    public final PackageManager packageManager;
    /**
     * Holds trimmed, Locale.ROOT-lowercased names; candidates are lowercased but not trimmed
     * before they are checked against it.
     */
    public final HashSet excludedPackages;
    public final LruCache2 ownerCache;

    public AndroidConnectionOwners(Context context, Collection excludedPackageNames) {
        connectivity = context.getApplicationContext().getSystemService(ConnectivityManager.class);
        packageManager = context.getApplicationContext().getPackageManager();
        ownerCache = new LruCache2(64, 0.75f, true);
        excludedPackages = new HashSet();
        if (excludedPackageNames != null) {
            for (Iterator names = excludedPackageNames.iterator(); names.hasNext(); ) {
                Object name = names.next();
                if (name != null) {
                    // Null elements are skipped, and any element that is not a String makes
                    // construction fail with ClassCastException.
                    excludedPackages.add(((String) name).trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
    }

    /**
     * Returns a non-empty owning package or null. Among packages sharing the
     * UID, one in the excluded set is preferred; lookup failures yield null.
     */
    public String ownerPackage(int protocol, byte[] localAddress, int localPort,
                               byte[] remoteAddress, int remotePort) {
        int uid = ownerUid(protocol, localAddress, localPort, remoteAddress, remotePort);
        if (uid < 0) {
            return null;
        }
        // The cache read, the PackageManager query and the cache write all run under this one
        // lock, so the check and the store happen together for each UID.
        synchronized (ownerCache) {
            String cachedPackage = (String) ownerCache.get(uid);
            if (cachedPackage == null) {
                // Empty string means no package found; it is cached as-is and turned into null on
                // return.
                String packageName = "";
                String[] packages = null;
                try {
                    // A RuntimeException here leaves packages null, so the empty result gets
                    // cached for this UID.
                    packages = packageManager.getPackagesForUid(uid);
                } catch (RuntimeException ignored) {
                }
                if (packages != null) {
                    for (String candidate : packages) {
                        if (candidate == null || candidate.isEmpty()) {
                            continue;
                        }
                        if (excludedPackages.contains(candidate.toLowerCase(java.util.Locale.ROOT))) {
                            // An excluded package takes precedence over the
                            // UID's declaration order.
                            packageName = candidate;
                            break;
                        }
                        // Keeps the first non-empty candidate unless an excluded one appears
                        // later: for packages {"a.app", "B.Tool"} with "b.tool" excluded, the
                        // result is "B.Tool" in its original case.
                        if (packageName.isEmpty()) {
                            packageName = candidate;
                        }
                    }
                }
                ownerCache.put(uid, packageName);
                return packageName.isEmpty() ? null : packageName;
            }
            return cachedPackage.isEmpty() ? null : cachedPackage;
        }
    }

    /** Returns Android's opened-socket owner, or a negative value when unavailable. */
    public int ownerUid(int protocol, byte[] localAddress, int localPort,
                                 byte[] remoteAddress, int remotePort) {
        // getConnectionOwnerUid exists only from API 29, and the system service lookup can yield
        // null.
        if (Build.VERSION.SDK_INT < 29 || connectivity == null) {
            return -1;
        }
        try {
            // InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other length throws
            // UnknownHostException and ends as -1.
            return connectivity.getConnectionOwnerUid(
                    protocol,
                    new InetSocketAddress(InetAddress.getByAddress(localAddress), localPort),
                    new InetSocketAddress(InetAddress.getByAddress(remoteAddress), remotePort));
        } catch (RuntimeException | UnknownHostException ignored) {
            // Lookup failures are treated as an unknown owner.
            return -1;
        }
    }
}
