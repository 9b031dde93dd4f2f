package com.evvivo.nthbekit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Owns one native proxy and routing profile handle. Every change makes a new profile and leaves
 * this one as it is; the caller closes both. Closing twice does nothing.
 *
 * Native conventions: handles are long, 0 means refused or closed; a method that makes a profile
 * returns the new handle; paths are UTF-8 bytes (see path); info is int[6] {mtu, rule count,
 * final action, mode, resolver family, resolver port}; the probe gives long[3] {status, elapsed
 * nanoseconds, detail}; Rule and GeoIP are built by native through their constructors.
 */
public final class NativeProfile implements AutoCloseable {
    private volatile long handle;

    static {
        System.loadLibrary("nthbekit_jni");
    }

    /** Encrypts or decrypts a stored profile; native calls it while loading or saving. */
    public interface Crypto {
        byte[] transform(boolean encrypt, byte[] data) throws IOException, GeneralSecurityException;
    }

    /** One routing rule at its position in the profile. */
    public static final class Rule {
        public final String key;
        public final String section;
        public final String text;
        public final boolean enabled;
        public final boolean custom;

        public Rule(String key, String section, String text, boolean enabled, boolean custom) {
            this.key = key;
            this.section = section;
            this.text = text;
            this.enabled = enabled;
            this.custom = custom;
        }
    }

    /** The GeoIP rule: on or off, its country codes and its action. */
    public static final class GeoIP {
        public final boolean enabled;
        public final String countries;
        public final int action;

        public GeoIP(boolean enabled, String countries, int action) {
            this.enabled = enabled;
            this.countries = countries;
            this.action = action;
        }
    }

    public NativeProfile(long handle) {
        if (handle == 0) throw new IllegalArgumentException("Native profile unavailable");
        this.handle = handle;
    }

    /** Parses a plain JSON profile. */
    public NativeProfile(byte[] json) {
        this(nativeCreate(Objects.requireNonNull(json)));
    }

    /** Opens a profile saved by save, decrypted with the key bound to that file. */
    public static NativeProfile load(File file) {
        return new NativeProfile(nativeLoad(path(file), new AndroidProfileKeyStore(file)));
    }

    /** The form in which native takes a file or directory path. */
    public static byte[] path(File file) {
        return file.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
    }

    public static String normalizeRule(String rule) {
        String normalized = nativeNormalizeRule(Objects.requireNonNull(rule));
        if (normalized == null) throw new IllegalArgumentException("Invalid rule: " + rule);
        return normalized;
    }

    public long nativeHandle() {
        long current = handle;
        if (current == 0) throw new IllegalStateException("NativeProfile is closed");
        return current;
    }

    /** Encrypts the profile into file with the key bound to that file. */
    public void save(File file) {
        int status = nativeSave(nativeHandle(), path(file), new AndroidProfileKeyStore(file));
        if (status != 0) throw new IllegalStateException("Profile not saved: " + status);
    }

    public int[] info() {
        int[] info = nativeInfo(nativeHandle());
        if (info == null || info.length < 6) throw new IllegalStateException("Profile info unavailable");
        return info;
    }

    public int mtu() {
        return info()[0];
    }

    /** A second owner of the same profile, closed on its own. */
    public NativeProfile share() {
        return derived(nativeShare(nativeHandle()), "share");
    }

    /** Mode 2 turns proxied UDP off. */
    public NativeProfile withUdpRelay(int mode) {
        return derived(nativeWithUdpRelay(nativeHandle(), mode), "UDP relay");
    }

    public NativeProfile withMode(int mode) {
        return derived(nativeWithMode(nativeHandle(), mode), "mode");
    }

    public NativeProfile withRulesFinalAction(int action) {
        return derived(nativeWithRulesFinalAction(nativeHandle(), action), "final action");
    }

    public NativeProfile editRule(int index, String action) {
        return derived(nativeEditRule(nativeHandle(), index, action), "rule edit");
    }

    public NativeProfile replaceRule(String target, String replacement) {
        return derived(nativeReplaceRule(nativeHandle(), Objects.requireNonNull(target),
                Objects.requireNonNull(replacement)), "rule replacement");
    }

    public NativeProfile configureGeoIP(boolean enabled, String source, int ttlHours, File database) {
        return derived(nativeConfigureGeoIP(nativeHandle(), enabled, source, ttlHours,
                database == null ? null : path(database)), "GeoIP");
    }

    /** Applies a JSON policy such as per-app routing on top of this profile. */
    public NativeProfile reconfigure(byte[] json) {
        return derived(nativeReconfigure(nativeHandle(), Objects.requireNonNull(json)), "reconfigure");
    }

    /** This profile's node with the rules, mode and GeoIP of previous. */
    public NativeProfile inheritRouting(NativeProfile previous) {
        return derived(nativeInheritRouting(nativeHandle(), previous.nativeHandle()), "routing");
    }

    public boolean sameRouting(NativeProfile other) {
        return nativeSameRouting(nativeHandle(), other.nativeHandle());
    }

    /** False when the profile left out rules this device cannot apply. */
    public boolean activatable() {
        return nativeActivatable(nativeHandle());
    }

    public int ruleCount() {
        return info()[1];
    }

    public Rule ruleAt(int index) {
        Rule rule = nativeRuleAt(nativeHandle(), index);
        if (rule == null) throw new IndexOutOfBoundsException("Rule " + index);
        return rule;
    }

    public GeoIP geoIP() {
        GeoIP geoIP = nativeGeoIP(nativeHandle());
        if (geoIP == null) throw new IllegalStateException("GeoIP unavailable");
        return geoIP;
    }

    public int rulesFinalAction() {
        return info()[2];
    }

    /** Kind 1: rules the matcher cannot evaluate; kind 0: rules that can never match. */
    public List<String> ruleIssues(int kind) {
        String[] issues = nativeRuleIssues(nativeHandle(), kind);
        if (issues == null) throw new IllegalStateException("Rule issues unavailable");
        return Arrays.asList(issues);
    }

    public String nodeKey() {
        return nativeNodeKey(nativeHandle());
    }

    /** Asks the profile's node whether it relays UDP; blocks up to timeoutMs or until cancelled. */
    public UdpProbeResult probeUdpRelay(int timeoutMs, NativeTun.SocketProtector protector,
                                        BooleanSupplier cancel) {
        long[] values = nativeProbeUdpRelay(nativeHandle(), timeoutMs, Objects.requireNonNull(protector),
                Objects.requireNonNull(cancel));
        if (values == null || values.length < 3) throw new IllegalStateException("UDP probe unavailable");
        return new UdpProbeResult((int) values[0], values[1], values[2]);
    }

    @Override
    public void close() {
        long current;
        synchronized (this) {
            current = handle;
            handle = 0;
        }
        if (current != 0) nativeClose(current);
    }

    private static NativeProfile derived(long created, String what) {
        if (created == 0) throw new IllegalStateException("Profile " + what + " refused");
        return new NativeProfile(created);
    }

    private static native long nativeCreate(byte[] json);
    private static native long nativeLoad(byte[] path, Crypto crypto);
    private static native int nativeSave(long profile, byte[] path, Crypto crypto);
    private static native String nativeNormalizeRule(String rule);
    private static native int[] nativeInfo(long profile);
    private static native long nativeShare(long profile);
    private static native long nativeWithUdpRelay(long profile, int mode);
    private static native long nativeWithMode(long profile, int mode);
    private static native long nativeWithRulesFinalAction(long profile, int action);
    private static native long nativeEditRule(long profile, int index, String action);
    private static native long nativeReplaceRule(long profile, String target, String replacement);
    private static native long nativeConfigureGeoIP(long profile, boolean enabled, String source,
                                                    int ttlHours, byte[] database);
    private static native long nativeReconfigure(long profile, byte[] json);
    private static native long nativeInheritRouting(long profile, long previous);
    private static native boolean nativeSameRouting(long profile, long other);
    private static native boolean nativeActivatable(long profile);
    private static native Rule nativeRuleAt(long profile, int index);
    private static native GeoIP nativeGeoIP(long profile);
    private static native String[] nativeRuleIssues(long profile, int kind);
    private static native String nativeNodeKey(long profile);
    private static native long[] nativeProbeUdpRelay(long profile, int timeoutMs,
                                                     NativeTun.SocketProtector protector,
                                                     BooleanSupplier cancel);
    private static native void nativeClose(long profile);
}
