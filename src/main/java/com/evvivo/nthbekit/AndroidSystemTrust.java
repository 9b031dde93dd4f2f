/*
 * Builds a PEM bundle of the device's system trust roots from AndroidCAStore and caches it for up
 * to a minute of clock readings. A generation counter ties the pieces together: invalidate bumps
 * it without taking the lock, each load notes the counter before reading and throws if it moved,
 * and a cached bundle from an older generation is rebuilt. The constructor registers a receiver
 * for trust store changes; close unregisters it once and makes later loads throw.
 */
package com.evvivo.nthbekit;

import security.TrustStoreGuard;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.security.KeyChain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/** Live Android system trust roots as one PEM bundle. */
public final class AndroidSystemTrust implements AutoCloseable {
    /**
     * Compared against clock readings: a bundle cached at 1,000 is reused up to 60,999 and rebuilt
     * from 61,000 on.
     */
    private static final long CACHE_TTL_MILLIS = 60_000;
    public static final byte[] PEM_BEGIN = "-----BEGIN CERTIFICATE-----\n"
            .getBytes(StandardCharsets.US_ASCII);
    /**
     * PEM_END starts with a newline because the MIME encoder in buildPemBundle puts none after its
     * last line.
     */
    public static final byte[] PEM_END = "\n-----END CERTIFICATE-----\n"
            .getBytes(StandardCharsets.US_ASCII);

    public final Context context;
    public final TrustStoreGuard guard;
    public final LongSupplier clock;
    public final AtomicLong generation = new AtomicLong();
    public final TrustChangeReceiver trustChangeReceiver = new TrustChangeReceiver(this);
    /**
     * The cache fields and closed are read and written only inside synchronized methods.
     * generation is atomic because invalidate is not synchronized.
     */
    public byte[] cachedPem;
    public long cachedGeneration;
    public long cachedAtMillis;
    public boolean closed;

    public AndroidSystemTrust(Context ctx) {
        final TrustStoreGuard trustGuard = new TrustStoreGuard();
        final LongSupplier monotonicMillis = new ClockSource(0);
        context = Objects.requireNonNull(ctx).getApplicationContext();
        guard = trustGuard;
        clock = monotonicMillis;
        final IntentFilter filter = new IntentFilter(
                KeyChain.ACTION_TRUST_STORE_CHANGED);
        // From API 33 the receiver is registered as not exported; older releases use the overload
        // without a flags argument.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(trustChangeReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(trustChangeReceiver, filter);
        }
    }

    public synchronized byte[] rootsPem() throws IOException, GeneralSecurityException {
        final long beforeLoad = generation.get();
        // loadRootsPem hands back the cached array itself, so the copy keeps callers from changing
        // the cache.
        final byte[] copy = loadRootsPem().clone();
        // A trust change that overlaps the copy is reported instead of returned.
        if (generation.get() != beforeLoad) {
            throw new GeneralSecurityException("System trust changed while copying");
        }
        return copy;
    }

    public synchronized byte[] loadRootsPem() throws IOException, GeneralSecurityException {
        if (closed) throw new IllegalStateException("System trust closed");
        final long now = clock.getAsLong();
        final long current = generation.get();
        if (cachedPem == null
                || cachedGeneration != current
                || now < cachedAtMillis
                || now - cachedAtMillis >= CACHE_TTL_MILLIS) {
            // Cleared first so that a failed load leaves nothing cached and the next call tries
            // again.
            cachedPem = null;
            final KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            final byte[] pem =
                    buildPemBundle(keyStore);
            // cachedGeneration keeps its old value, so after this throw the next call rebuilds
            // from the changed store.
            if (generation.get() != current) {
                throw new GeneralSecurityException("System trust changed while loading");
            }
            cachedPem = pem;
            cachedGeneration = current;
            cachedAtMillis = now;
        }
        return cachedPem;
    }

    public void invalidate() {
        generation.incrementAndGet();
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            cachedPem = null;
            context.unregisterReceiver(trustChangeReceiver);
        }
    }

    public static byte[] buildPemBundle(KeyStore keyStore)
            throws java.security.GeneralSecurityException {
        final ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        int scannedAliases = 0;
        int systemRoots = 0;
        for (final Enumeration<String> aliases = keyStore.aliases();
             aliases.hasMoreElements();) {
            if (++scannedAliases > 4096) {
                throw new java.security.GeneralSecurityException("Too many trust aliases");
            }
            final String alias = aliases.nextElement();
            // Aliases without the system: prefix are skipped; they count toward the 4096 scanned
            // but not toward the 512 roots.
            if (!alias.startsWith("system:")) continue;
            if (++systemRoots > 512) {
                throw new java.security.GeneralSecurityException("Too many system roots");
            }
            final Certificate cert = keyStore.getCertificate(alias);
            // A missing or non-X.509 entry fails the whole bundle rather than leaving that root
            // out.
            if (!(cert instanceof X509Certificate)) {
                throw new java.security.GeneralSecurityException(
                        "System trust entry unavailable");
            }
            final byte[] encoded = cert.getEncoded();
            if (encoded.length == 0
                    || encoded.length > 16384) {
                throw new java.security.GeneralSecurityException("System root exceeds bound");
            }
            // Worked size: a 1,000-byte DER encodes to 1,336 Base64 characters in 21 lines of up
            // to 64, with 20 newlines between them, giving 1,356 bytes.
            final byte[] base64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encode(encoded);
            // Checked before writing, so the bundle never exceeds 1,048,576 bytes.
            if (bundle.size() + PEM_BEGIN.length + base64.length + PEM_END.length
                    > 1048576) {
                throw new java.security.GeneralSecurityException(
                        "System trust bundle exceeds bound");
            }
            bundle.write(PEM_BEGIN, 0, PEM_BEGIN.length);
            bundle.write(base64, 0, base64.length);
            bundle.write(PEM_END, 0, PEM_END.length);
        }
        if (systemRoots == 0) {
            throw new java.security.GeneralSecurityException("No enabled system roots");
        }
        return bundle.toByteArray();
    }

}
