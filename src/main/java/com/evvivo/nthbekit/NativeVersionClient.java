/*
 * Wraps a native client behind one Java object that owns a native handle and hands out request
 * objects and immutable snapshot views built from that handle. Network work happens in two phases:
 * a prepare method turns a route into a native request, given either as a raw address, port and
 * roots or as a validated Transport. The caller then runs the one-shot Request and reads its
 * Result or takes typed output from it, such as a server profile, a refreshed line, a device list
 * or Mesh signals. Catalog reads such as plans, servers, peers, endpoints and routes first fetch a
 * count and a generation, then fetch each row by index, and they fail if the generation moves
 * during the read. Saved routing profiles are edited by loading the selected server profile,
 * applying one change and saving it back through a key store. The client counts the Mesh runtimes
 * it creates and refuses to close while any are outstanding.
 */
package com.evvivo.nthbekit;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * The client's own monitor guards the native handle and the Mesh runtime count, so public methods
 * that touch native state are synchronized and call requireHandle first. Where a second object is
 * also locked, the client lock is always taken first: the transport, identity, listener, service
 * or TUN is locked inside it.
 */
public final class NativeVersionClient implements AutoCloseable {
    /**
     * The negative constants are status codes the native layer reports. Of these, only
     * VERSION_REQUIRED (-19) is checked by value in this class, in lineRefreshDue, which returns
     * it instead of throwing.
     */
    public static final int ADDRESS_IN_USE = -17;
    public static final int AUTHENTICATION_REQUIRED = -13;
    public static final int FAILURE_OFFLINE = 10;
    public static final int LINE_FAILED = 2;
    /**
     * LINE_START (1) and LINE_FAILED (2) are the only reason values prepareLineRefresh accepts;
     * any other value throws before the native call.
     */
    public static final int LINE_START = 1;
    /**
     * LOGIN (1) and SIGNUP (2) are the only action values either authenticate overload accepts.
     * They are forwarded as the action code of nativePrepare.
     */
    public static final int LOGIN = 1;
    public static final int NAME_IN_USE = -15;
    public static final int NETWORK_UNKNOWN = -18;
    public static final int OUTBOUND_DIRECT = 2;
    public static final int OUTBOUND_GLOBAL = 1;
    /**
     * The outbound modes span 0 to 2, the range that configureSavedMode and the mode overload of
     * prepareServer check before any native call.
     */
    public static final int OUTBOUND_RULES = 0;
    public static final int PERMISSION_DENIED = -14;
    public static final int PLAN_INACTIVE = -16;
    public static final int SIGNUP = 2;
    public static final int VERSION_REQUIRED = -19;

    /**
     * This is the native client pointer. Zero means the client was never created or has been
     * closed, and requireHandle turns that case into an IllegalStateException before any native
     * call can receive a dangling handle.
     */
    private long handle;
    /**
     * This counts the runtimes that createMeshRuntime and createMeshSignalRuntime handed out. It
     * is raised only after a native runtime exists, lowered by releaseMeshRuntime, and checked by
     * close, which refuses to free the handle while it is nonzero.
     */
    private int meshRuntimes;

    static {
        // Loads the JNI library when the class is initialized, before any of the native methods
        // declared below can be linked. If the library is missing, class initialization fails and
        // every later use of the class fails with it.
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Passes a null endpoint to the native create call. The cast selects the String constructor,
     * because the private long constructor would otherwise also match.
     */
    public NativeVersionClient() { this((String) null); }

    /**
     * Creates a client without a storage directory. A zero handle means the native layer rejected
     * the endpoint.
     */
    public NativeVersionClient(String endpoint) {
        handle = nativeCreate(endpoint);
        if (handle == 0) throw new IllegalArgumentException("Version URL rejected");
        // Sets the language from the JVM default locale as a BCP 47 tag, for example "en-US".
        // setLanguage throws when the native layer rejects the tag.
        try { setLanguage(Locale.getDefault().toLanguageTag()); }
        catch (RuntimeException | Error failure) {
            // Frees the native handle before rethrowing, so a constructor that fails after
            // nativeCreate leaves no native object behind. The original failure, not a new one,
            // reaches the caller.
            close();
            throw failure;
        }
    }

    /**
     * Adopts a handle that nativeCreatePersistent already built, with the language passed in at
     * creation, so setLanguage is not called here. A zero handle means the native store rejected
     * the directory or endpoint.
     */
    private NativeVersionClient(long handle) {
        this.handle = handle;
        if (handle == 0) throw new IllegalArgumentException("Language store rejected");
    }

    /**
     * Builds a client whose native state lives in a directory under the app's no-backup files
     * directory. A null endpoint and the built-in host share the base directory, and any other
     * host gets its own subdirectory, so stores for different hosts stay apart.
     */
    public static NativeVersionClient persistent(Context context, String endpoint) {
        Objects.requireNonNull(context);
        File root = context.getNoBackupFilesDir();
        File directory = new File(root, "nthbekit-version-language");
        if (endpoint != null) {
            // URI.create throws IllegalArgumentException for a malformed URL. A URL without a
            // host, such as a relative path, yields null here and is rejected with the same
            // exception type.
            String host = URI.create(endpoint).getHost();
            if (host == null) throw new IllegalArgumentException("Version URL rejected");
            // Lower-cases the host with the root locale so the directory name does not depend on
            // the device language. For example, "Alt.Example" and "alt.example" map to the same
            // subdirectory "alt.example".
            host = host.toLowerCase(Locale.ROOT);
            if (!host.equals("www.version.example")) directory = new File(directory, host);
        }
        // Creates the directory tree only when it is missing. A path that exists but is not a
        // directory, or one that cannot be created, fails here before any native state is opened.
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IllegalArgumentException("Language directory unavailable");
        return new NativeVersionClient(nativeCreatePersistent(endpoint, directory.getAbsolutePath(),
                Locale.getDefault().toLanguageTag()));
    }

    /**
     * Prepares a plain request (action 0) against a raw route, with no peer address, credentials
     * or peer identity. The arrays and protector are checked for null here so the native layer
     * never receives them as null.
     */
    public synchronized Request prepare(
        byte[] address, int port, byte[] roots, int timeoutMillis, int maxResponseBytes,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues
    ) {
        requireHandle();
        Objects.requireNonNull(address);
        Objects.requireNonNull(roots);
        Objects.requireNonNull(protector);
        Objects.requireNonNull(headerNames);
        Objects.requireNonNull(headerValues);
        return new Request(nativePrepare(handle, address, port, roots, timeoutMillis, maxResponseBytes,
                protector, headerNames, headerValues, null, 0, 0, 0, null, null, null, false));
    }

    /**
     * This overload is not synchronized itself: it reads the PEM roots from the trust source
     * before taking the client lock, then delegates to the synchronized raw-route prepare. Errors
     * from reading the roots propagate as IOException or GeneralSecurityException.
     */
    public Request prepareWithSystemTrust(
        byte[] address, int port, AndroidSystemTrust trust, int timeoutMillis, int maxResponseBytes,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues
    ) throws java.io.IOException, java.security.GeneralSecurityException {
        Objects.requireNonNull(trust);
        return prepare(address, port, trust.rootsPem(), timeoutMillis, maxResponseBytes, protector, headerNames,
                headerValues);
    }

    /**
     * Prepares a plain request over a Transport. The route's address, port, roots and timeout come
     * from the transport, and its peer identity is passed together with a flag that is true
     * exactly when that identity is non-null.
     */
    public synchronized Request prepare(
        Transport transport, int maxResponseBytes, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues
    ) {
        requireHandle();
        Objects.requireNonNull(transport);
        // Holding the transport monitor blocks Transport.close, which is synchronized, from
        // zeroing the address and roots while the native call reads them. The lock is taken after
        // the client lock, matching every other transport overload.
        synchronized (transport) {
            // Throws IllegalStateException if the transport was closed, so a wiped route is never
            // sent to the native layer.
            Transport.openTransport(transport);
            Objects.requireNonNull(protector);
            Objects.requireNonNull(headerNames);
            Objects.requireNonNull(headerValues);
            return new Request(nativePrepare(handle, Transport.getAddress(transport), Transport.getPort(transport),
                    Transport.getRoots(transport), Transport.getTimeoutMs(transport), maxResponseBytes,
                    protector, headerNames, headerValues, null, 0, 0, 0, null, null,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Like the raw prepare, but it also requires a peer address and forwards the peer port and
     * flags. This is the only raw-route plain prepare that passes a non-null peer address.
     */
    public synchronized Request prepareResolved(
        byte[] address, int port, byte[] roots, int timeoutMillis, int maxResponseBytes,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        Objects.requireNonNull(address);
        Objects.requireNonNull(roots);
        Objects.requireNonNull(protector);
        Objects.requireNonNull(headerNames);
        Objects.requireNonNull(headerValues);
        Objects.requireNonNull(peerAddress);
        return new Request(nativePrepare(handle, address, port, roots, timeoutMillis, maxResponseBytes,
                protector, headerNames, headerValues, peerAddress, peerPort, flags, 0, null, null, null, false));
    }

    /**
     * Immutable account snapshot that the native layer constructs through nativeAccountView. Java
     * code in this class only returns it.
     */
    public static final class AccountView {
        public final int status;
        public final boolean active;
        public final double expirationUnixSeconds;
        public final double remainingDays;
        public final long generation;
        public final long account;
        public final long server;
        public final String email;
        public final String displayName;
        public final String planName;
        public final String planDescription;
        public final String serverName;
        public final String serverRegion;
        public final String serverIcon;

        /**
         * The constructor takes remaining before expiration and planDescription before planName,
         * which is a different order from the field declarations. Native code that builds this
         * object must follow the parameter order, not the field order.
         */
        private AccountView(
            int status, boolean active, double remaining, double expiration,
            long generation, long account, long server, String email, String displayName,
            String planDescription, String planName, String serverName,
            String serverRegion, String serverIcon
        ) {
            this.status = status;
            this.active = active;
            this.expirationUnixSeconds = expiration;
            this.remainingDays = remaining;
            this.generation = generation;
            this.account = account;
            this.server = server;
            this.email = email;
            this.displayName = displayName;
            this.planName = planName;
            this.planDescription = planDescription;
            this.serverName = serverName;
            this.serverRegion = serverRegion;
            this.serverIcon = serverIcon;
        }
    }

    /**
     * Immutable subscription snapshot that nativeSubscription builds. The constructor's parameter
     * order matches the field order.
     */
    public static final class Subscription {
        public final int status;
        public final boolean active;
        public final boolean hasActiveFlag;
        public final boolean activeFlag;
        public final int planSource;
        public final double expirationUnixSeconds;
        public final double remainingDays;
        public final long generation;

        private Subscription(
            int status, boolean active, boolean hasActiveFlag, boolean activeFlag, int planSource,
            double expiration, double remaining, long generation
        ) {
            this.status = status;
            this.active = active;
            this.hasActiveFlag = hasActiveFlag;
            this.activeFlag = activeFlag;
            this.planSource = planSource;
            this.expirationUnixSeconds = expiration;
            this.remainingDays = remaining;
            this.generation = generation;
        }
    }

    /**
     * Holds raw user bytes from nativeCurrentUser. Closing zeroes the array in place, so using
     * try-with-resources wipes the buffer once the caller is done with it.
     */
    public static final class CurrentUser implements AutoCloseable {
        public final int status;
        public final long generation;
        public final byte[] bytes;

        private CurrentUser(int status, long generation, byte[] bytes) {
            this.status = status;
            this.generation = generation;
            this.bytes = bytes;
        }

        /**
         * The fields stay reachable after close, but the array then contains only zeros.
         */
        @Override public void close() { Arrays.fill(bytes, (byte) 0); }
    }

    /**
     * Catalog row built by nativePlanAt. Each text field arrives as UTF-8 bytes and is decoded
     * here, and malformed sequences become the replacement character instead of failing.
     */
    public static final class Plan {
        public final long id;
        public final int messageKind;
        public final String name;
        public final String description;
        public final String price;
        public final String sku;
        public final String url;
        public final String iconUrl;
        public final String days;

        /**
         * A null byte array for any text field throws NullPointerException in the String
         * constructor, so the native side must pass an empty array for a missing value.
         */
        private Plan(
            long id, int messageKind, byte[] name, byte[] description,
            byte[] price, byte[] sku, byte[] url, byte[] iconUrl, byte[] days
        ) {
            this.id = id;
            this.messageKind = messageKind;
            this.name = new String(name, StandardCharsets.UTF_8);
            this.description = new String(description, StandardCharsets.UTF_8);
            this.price = new String(price, StandardCharsets.UTF_8);
            this.sku = new String(sku, StandardCharsets.UTF_8);
            this.url = new String(url, StandardCharsets.UTF_8);
            this.iconUrl = new String(iconUrl, StandardCharsets.UTF_8);
            this.days = new String(days, StandardCharsets.UTF_8);
        }
    }

    /**
     * One page of the plan catalog. Rows are fetched separately by plans().
     */
    public static final class Plans {
        public final int page;
        public final boolean finished;
        public final long generation;
        public final long account;
        public final Plan[] rows;

        /**
         * Reads the info layout from nativePlansInfo. Slot 0 is the row count, which plans()
         * consumes, and then page, finished (any nonzero value is true), generation and account.
         * For example, {3, 1, 0, 42, 7} gives page 1, not finished, generation 42 and account 7.
         */
        private Plans(long[] info, Plan[] rows) {
            page = (int) info[1];
            finished = info[2] != 0;
            generation = info[3];
            account = info[4];
            this.rows = rows;
        }
    }

    /**
     * Device row whose name and brand arrive as UTF-8 bytes. It is built inside nativeDevices.
     */
    public static final class Device {
        public final long id;
        public final long created;
        public final boolean current;
        public final String name;
        public final String brand;

        private Device(long id, long created, boolean current, byte[] name, byte[] brand) {
            this.id = id;
            this.created = created;
            this.current = current;
            this.name = new String(name, StandardCharsets.UTF_8);
            this.brand = new String(brand, StandardCharsets.UTF_8);
        }
    }

    /**
     * Device list plus quota fields, built wholly by nativeDevices from a completed devices
     * request.
     */
    public static final class Devices {
        public final Device[] rows;
        public final int maxDevice;
        public final int freePerMonth;
        public final int freeLeft;
        public final int credits;
        public final long monthEnd;
        public final int removed;
        public final boolean signedIn;
        public final String iosSku;

        private Devices(
            Device[] rows, int maxDevice, int freePerMonth, int freeLeft,
            int credits, long monthEnd, int removed, boolean signedIn, String iosSku
        ) {
            this.rows = rows;
            this.maxDevice = maxDevice;
            this.freePerMonth = freePerMonth;
            this.freeLeft = freeLeft;
            this.credits = credits;
            this.monthEnd = monthEnd;
            this.removed = removed;
            this.signedIn = signedIn;
            this.iosSku = iosSku;
        }
    }

    /**
     * One reachable address of a Mesh peer. The address array is stored as given, without a copy.
     */
    public static final class MeshEndpoint {
        public final int type, priority, flags, rttMs, port;
        public final byte[] address;

        private MeshEndpoint(int type, int priority, int flags, int rttMs, int port, byte[] address) {
            this.type = type;
            this.priority = priority;
            this.flags = flags;
            this.rttMs = rttMs;
            this.port = port;
            this.address = address;
        }
    }

    /**
     * Mesh peer row built by nativeMeshPeerAt. publicKey is stored as the array the native side
     * supplied.
     */
    public static final class MeshPeer {
        public final int role, natType;
        public final boolean gatewayEnabled;
        public final String device, name, virtualIPv4;
        public final byte[] publicKey;

        private MeshPeer(int role, int natType, boolean gatewayEnabled, String device, String name,
            String virtualIPv4, byte[] publicKey) {
            this.role = role;
            this.natType = natType;
            this.gatewayEnabled = gatewayEnabled;
            this.device = device;
            this.name = name;
            this.virtualIPv4 = virtualIPv4;
            this.publicKey = publicKey;
        }
    }

    public static final class MeshRoute {
        public final int priority, prefixLength;
        public final byte[] address;

        private MeshRoute(int priority, int prefixLength, byte[] address) {
            this.priority = priority;
            this.prefixLength = prefixLength;
            this.address = address;
        }
    }

    /**
     * A peer snapshot. The info layout is row count at slot 0, then generation and account, and
     * the generation must be passed back to meshEndpoints and meshRoutes.
     */
    public static final class MeshPeers {
        public final long generation, account;
        public final MeshPeer[] rows;

        private MeshPeers(long[] info, MeshPeer[] rows) {
            generation = info[1];
            account = info[2];
            this.rows = rows;
        }
    }

    /**
     * Two NAT probe servers, parsed by meshNatProbe from four native strings.
     */
    public static final class MeshNatProbe {
        public final String host, alternateHost;
        public final int port, alternatePort;

        private MeshNatProbe(String host, int port, String alternateHost, int alternatePort) {
            this.host = host;
            this.port = port;
            this.alternateHost = alternateHost;
            this.alternatePort = alternatePort;
        }
    }

    /**
     * Mesh account snapshot built by nativeMeshAccount. identityScope is kept as the native array.
     */
    public static final class MeshAccount {
        public final int status;
        public final long generation, account;
        public final String network;
        public final byte[] identityScope;

        private MeshAccount(int status, long generation, long account, String network, byte[] identityScope) {
            this.status = status;
            this.generation = generation;
            this.account = account;
            this.network = network;
            this.identityScope = identityScope;
        }
    }

    /**
     * One signal row returned by Request.meshSignals after a signal list request.
     */
    public static final class MeshSignal {
        public final long id, expireTime;
        public final String sourceDevice, targetDevice, type, network;
        public final byte[] payload;

        private MeshSignal(long id, long expireTime, String sourceDevice, String targetDevice,
            String type, String network, byte[] payload) {
            this.id = id;
            this.expireTime = expireTime;
            this.sourceDevice = sourceDevice;
            this.targetDevice = targetDevice;
            this.type = type;
            this.network = network;
            this.payload = payload;
        }
    }

    /**
     * Describes which route a completed request used. route() builds it from a native "kind
     * attempts id" string.
     */
    public static final class ServiceRoute {
        public static final int DIRECT = 1;
        public static final int STANDARD = 2;
        public static final int EMERGENCY = 3;
        public static final int DOMAIN = 4;

        public final int kind, attempts;
        public final String id;

        private ServiceRoute(int kind, int attempts, String id) {
            this.kind = kind;
            this.attempts = attempts;
            this.id = id;
        }

        /**
         * Returns true unless the request went direct on its first attempt. For example, DIRECT
         * with 1 attempt gives false, DIRECT with 2 attempts gives true, and STANDARD with 1
         * attempt gives true.
         */
        public boolean recovered() { return kind != DIRECT || attempts > 1; }

        /**
         * Builds a readable label from the kind, id and attempts. For example, kind 2, id "s1" and
         * 3 attempts give "standard seed s1 (attempt 3)", and an unknown kind 0 gives "no route
         * (attempt 3)".
         */
        @Override public String toString() {
            StringBuilder builder = new StringBuilder();
            switch (kind) {
                case DIRECT -> builder.append("normal address");
                case STANDARD -> builder.append("standard seed ").append(id);
                case EMERGENCY -> builder.append("emergency route ").append(id);
                case DOMAIN -> builder.append("fallback domain");
                default -> builder.append("no route");
            }
            builder.append(" (attempt ").append(attempts).append(")");
            return builder.toString();
        }
    }

    /**
     * A looked-up or localized value as raw bytes. close zeroes the array, so wrap the value in
     * try-with-resources when its bytes should not linger in memory.
     */
    public static final class Value implements AutoCloseable {
        public final int status, type;
        public final long generation;
        public final byte[] bytes;
        private Value(int status, int type, long generation, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.generation = generation;
            this.bytes = bytes;
        }
        @Override public void close() { Arrays.fill(bytes, (byte) 0); }
    }

    /**
     * Resolved link returned by nativeLink. remote and generation come from the native side.
     */
    public static final class Link {
        public final int status;
        public final boolean remote;
        public final long generation;
        public final String uri;

        private Link(int status, boolean remote, long generation, String uri) {
            this.status = status;
            this.remote = remote;
            this.generation = generation;
            this.uri = uri;
        }
    }

    /**
     * Result of comparing a client version string in nativeUpdateNotice. newer and latestVersion
     * are filled there.
     */
    public static final class UpdateNotice {
        public final int status;
        public final boolean newer;
        public final long generation;
        public final String latestVersion;

        private UpdateNotice(int status, boolean newer, long generation, String latestVersion) {
            this.status = status;
            this.newer = newer;
            this.generation = generation;
            this.latestVersion = latestVersion;
        }
    }

    /**
     * Rules payload with its format code and digest string. close zeroes the byte array in place.
     */
    public static final class Rules implements AutoCloseable {
        public final int status, format;
        public final long generation;
        public final String md5Rule;
        public final byte[] bytes;
        private Rules(int status, int format, long generation, String md5Rule, byte[] bytes) {
            this.status = status;
            this.format = format;
            this.generation = generation;
            this.md5Rule = md5Rule;
            this.bytes = bytes;
        }
        @Override public void close() { Arrays.fill(bytes, (byte) 0); }
    }

    /**
     * Language status from nativeLanguageInfo, returned unchanged by languageInfo.
     */
    public static final class LanguageInfo {
        public final int status, count;
        public final long generation;
        public final String identifier, md5Language;
        private LanguageInfo(int status, int count, long generation, String identifier, String md5Language) {
            this.status = status;
            this.count = count;
            this.generation = generation;
            this.identifier = identifier;
            this.md5Language = md5Language;
        }
    }

    /**
     * Server catalog row. Six text fields are decoded from UTF-8 bytes, and hasTotalUser says
     * whether totalUser was supplied.
     */
    public static final class Server {
        public final long id;
        public final int status, messageKind;
        public final boolean hasTotalUser;
        public final long totalUser;
        public final String name, ip, location, message, messageUrl, iconUrl;

        private Server(
            long id, int status, int messageKind, byte[] name, byte[] ip,
            byte[] location, byte[] message, byte[] messageUrl,
            byte[] iconUrl, boolean hasTotalUser, long totalUser
        ) {
            this.id = id;
            this.status = status;
            this.messageKind = messageKind;
            this.hasTotalUser = hasTotalUser;
            this.totalUser = totalUser;
            this.name = new String(name, StandardCharsets.UTF_8);
            this.ip = new String(ip, StandardCharsets.UTF_8);
            this.location = new String(location, StandardCharsets.UTF_8);
            this.message = new String(message, StandardCharsets.UTF_8);
            this.messageUrl = new String(messageUrl, StandardCharsets.UTF_8);
            this.iconUrl = new String(iconUrl, StandardCharsets.UTF_8);
        }
    }

    /**
     * One page of the server catalog, using the same info layout as Plans: slot 0 holds the row
     * count, then page, finished, generation and account.
     */
    public static final class Servers {
        public final int page;
        public final boolean finished;
        public final long generation;
        public final long account;
        public final Server[] rows;

        private Servers(long[] info, Server[] rows) {
            page = (int) info[1];
            finished = info[2] != 0;
            generation = info[3];
            account = info[4];
            this.rows = rows;
        }
    }

    /**
     * A validated route that can be reused across prepare calls until it is closed. Every
     * transport-based prepare locks the instance and calls openTransport before reading it.
     */
    public static final class Transport implements AutoCloseable {
        private final byte[] address;
        private final byte[] roots;
        private final int port;
        private final int timeoutMs;
        private final String peerIdentity;
        private boolean closed;

        public Transport(byte[] address, int port, byte[] roots, int timeoutMs, String peerIdentity) {
            Objects.requireNonNull(roots);
            // Accepts a null address, or one of 4 or 16 bytes, which are the IPv4 and IPv6 sizes.
            // It also requires a port from 1 to 65535, non-empty roots and a timeout from 100 to
            // 30000 ms. For example, a 50 ms timeout or port 0 throws.
            if ((address != null && address.length != 4 && address.length != 16)
                    || port < 1 || port > 65535 || roots.length == 0 || timeoutMs < 100 || timeoutMs > 30000)
                throw new IllegalArgumentException("Invalid service route");
            // Cloning means the caller's later writes to its own arrays do not change the route,
            // and close wipes only these copies.
            this.address = address == null ? null : address.clone();
            this.roots = roots.clone();
            this.port = port;
            this.timeoutMs = timeoutMs;
            this.peerIdentity = peerIdentity;
        }

        /**
         * These getters return the transport's own arrays, not copies. Writes through them change
         * the route, and close zeroes the arrays a caller may still hold.
         */
        public static byte[] getAddress(Transport transport) { return transport.address; }
        public static byte[] getRoots(Transport transport) { return transport.roots; }
        public static int getPort(Transport transport) { return transport.port; }
        public static int getTimeoutMs(Transport transport) { return transport.timeoutMs; }
        public static String getPeerIdentity(Transport transport) { return transport.peerIdentity; }

        /**
         * Public bridge to the private open check. Callers hold the transport monitor, so no close
         * can slip in between the check and the reads that follow.
         */
        public static void openTransport(Transport transport) { transport.open(); }

        private void open() {
            if (closed) throw new IllegalStateException("Service route closed");
        }

        /**
         * Synchronized so close waits for any prepare that holds the monitor. Repeated calls
         * return early, and the closed flag is set only after the arrays are wiped.
         */
        @Override public synchronized void close() {
            if (closed) return;
            if (address != null) Arrays.fill(address, (byte) 0);
            Arrays.fill(roots, (byte) 0);
            closed = true;
        }
    }

    /**
     * Prepares a line refresh for an account and server, using a directory and lineBase. It
     * returns null when the native layer reports that no request is needed, so callers must handle
     * a null Request.
     */
    public synchronized Request prepareLineRefresh(
        long account, long server, int reason, File directory, double lineBase,
        Transport transport, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues
    ) {
        requireHandle();
        if (reason != 1 && reason != 2) throw new IllegalArgumentException("Invalid line refresh reason");
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            Objects.requireNonNull(directory);
            // The result array holds a status in slot 0 and a request handle in slot 1. Any
            // nonzero status throws with that status in the message.
            long[] result = nativePrepareLineRefresh(handle, account, server, reason, NativeProfile.path(directory),
                    lineBase, Transport.getAddress(transport), Transport.getPort(transport),
                    Transport.getRoots(transport), Transport.getTimeoutMs(transport), protector, headerNames,
                    headerValues, Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null);
            // A null array is treated as a native allocation failure and reported as
            // OutOfMemoryError instead of a state error.
            if (result == null) throw new OutOfMemoryError("Line refresh result");
            if (result[0] != 0) throw new IllegalStateException("Line refresh rejected: " + result[0]);
            // A zero handle means there is nothing to run. For example, {0, 0} returns null, and
            // {0, h} wraps h in a Request.
            return result[1] == 0 ? null : new Request(result[1]);
        }
    }

    /**
     * Prepares a plan catalog request (product code 11) for the given purchase kind. Unlike
     * prepare, the protector and header arrays are not null-checked here.
     */
    public synchronized Request preparePlans(int purchaseKind, Transport transport,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues) {
        requireHandle();
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            return new Request(nativePrepareProduct(handle, 11, purchaseKind, null,
                    Transport.getAddress(transport), Transport.getPort(transport), Transport.getRoots(transport),
                    Transport.getTimeoutMs(transport), protector, headerNames, headerValues,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Prepares a device list request (product code 15). After run, read the list with
     * Request.devices().
     */
    public synchronized Request prepareDevices(Transport transport,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues) {
        requireHandle();
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            return new Request(nativePrepareProduct(handle, 15, 0, null,
                    Transport.getAddress(transport), Transport.getPort(transport), Transport.getRoots(transport),
                    Transport.getTimeoutMs(transport), protector, headerNames, headerValues,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Prepares a feedback request (product code 12). The message is null-checked inline, and it is
     * the only product call here that sends a body.
     */
    public synchronized Request prepareFeedback(byte[] message, Transport transport,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues) {
        requireHandle();
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            return new Request(nativePrepareProduct(handle, 12, 0, Objects.requireNonNull(message),
                    Transport.getAddress(transport), Transport.getPort(transport), Transport.getRoots(transport),
                    Transport.getTimeoutMs(transport), protector, headerNames, headerValues,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Prepares an account deletion (action 13). The ticket travels in the credential slot with a
     * null login.
     */
    public synchronized Request prepareDeleteAccount(byte[] ticket, Transport transport,
        int maxResponseBytes, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues) {
        requireHandle();
        Objects.requireNonNull(ticket);
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            Objects.requireNonNull(protector);
            Objects.requireNonNull(headerNames);
            Objects.requireNonNull(headerValues);
            return new Request(nativePrepare(handle, Transport.getAddress(transport), Transport.getPort(transport),
                    Transport.getRoots(transport), Transport.getTimeoutMs(transport), maxResponseBytes,
                    protector, headerNames, headerValues, null, 0, 0, 13, null, ticket,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Logout (action 3) over a raw route with a peer address, port and flags. No arguments are
     * null-checked in Java before the native call.
     */
    public synchronized Request prepareLogout(byte[] address, int port, byte[] roots, int timeoutMillis,
        int maxResponseBytes, NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags) {
        requireHandle();
        return new Request(nativePrepare(handle, address, port, roots, timeoutMillis, maxResponseBytes,
                protector, headerNames, headerValues, peerAddress, peerPort, flags, 3, null, null, null, false));
    }

    /**
     * Logout (action 3) over a Transport, with peer identity handling like the other transport
     * overloads.
     */
    public synchronized Request prepareLogout(Transport transport, int maxResponseBytes,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues) {
        requireHandle();
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            return new Request(nativePrepare(handle, Transport.getAddress(transport), Transport.getPort(transport),
                    Transport.getRoots(transport), Transport.getTimeoutMs(transport), maxResponseBytes,
                    protector, headerNames, headerValues, null, 0, 0, 3, null, null,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Prepares a device reset (action 16) with a response cap of 1 << 20, which is 1,048,576
     * bytes.
     */
    public synchronized Request prepareDeviceReset(byte[] login, byte[] credential,
        Transport transport, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues) {
        requireHandle();
        // Login and credential must both be present or both be null. One without the other throws.
        // For example, a login with a null credential fails here.
        if ((login == null) != (credential == null))
            throw new IllegalArgumentException("Both credentials required");
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            return new Request(nativePrepare(handle, Transport.getAddress(transport), Transport.getPort(transport),
                    Transport.getRoots(transport), Transport.getTimeoutMs(transport), 1 << 20,
                    protector, headerNames, headerValues, null, 0, 0, 16, login, credential,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Prepares a Mesh request that uses the identity's control token. The identity monitor is held
     * while the token is read and the native request is built, inside the client lock.
     */
    public synchronized Request prepareMesh(
        long account, NativeMeshIdentity identity, String directory,
        boolean domain, String alias, String host, String port,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        if (identity == null) throw new IllegalArgumentException("Mesh identity required");
        synchronized (identity) {
            return new Request(nativePrepareMesh(handle, account, identity.controlToken(), directory,
                    domain, alias, host, port, routeAddress, routePort, roots, timeoutMs,
                    protector, headerNames, headerValues, peerAddress, peerPort, flags));
        }
    }

    /**
     * Signal list request (kind 1): the timestamp goes in the sequence slot and page selects the
     * page. After run, read the rows with Request.meshSignals().
     */
    public synchronized Request prepareMeshSignalList(
        long account, String token, String host, long timestamp, int page,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        return new Request(nativePrepareMeshSignal(handle, 1, account, token, null, null,
                host, null, timestamp, page, null, routeAddress, routePort, roots, timeoutMs,
                protector, headerNames, headerValues, peerAddress, peerPort, flags));
    }

    /**
     * Signal acknowledgement (kind 2) that carries the signal ids. The id array must not be null.
     */
    public synchronized Request prepareMeshSignalAck(
        long account, String token, String host, long[] ids,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        return new Request(nativePrepareMeshSignal(handle, 2, account, token, null,
                null, host, null, 0, 0, Objects.requireNonNull(ids),
                routeAddress, routePort, roots, timeoutMs, protector, headerNames,
                headerValues, peerAddress, peerPort, flags));
    }

    /**
     * Signal send (kind 0) that carries the payload and a sequence number. The payload must not be
     * null.
     */
    public synchronized Request prepareMeshSignalSend(
        long account, String token, String host, String source, String target,
        byte[] payload, long sequence, byte[] routeAddress, int routePort,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        return new Request(nativePrepareMeshSignal(handle, 0, account, token, host, source, target,
                Objects.requireNonNull(payload), sequence, 0, null, routeAddress, routePort, roots, timeoutMs,
                protector, headerNames, headerValues, peerAddress, peerPort, flags));
    }

    /**
     * Builds a listener request while holding the listener monitor and then the identity monitor,
     * both inside the client lock. A null listener or identity throws NullPointerException at the
     * synchronized statement.
     */
    public synchronized Request prepareMeshListener(
        long account, NativeMeshListener listener, NativeMeshIdentity identity,
        String token, boolean domain, String alias, String host, String port,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector
    ) {
        requireHandle();
        synchronized (listener) {
            synchronized (identity) {
                return new Request(nativePrepareListener(handle, listener.controlHandle(), account,
                        identity.controlToken(), token, domain, alias, host, port, routeAddress, routePort,
                        roots, timeoutMs, protector));
            }
        }
    }

    /**
     * Creates a native listener and wraps its handle. The returned NativeMeshListener owns that
     * handle.
     */
    public synchronized NativeMeshListener createMeshListener(
        long account, long ownerAccount, byte[] routeAddress, int routePort, String token,
        int listenTimeoutMs, int retryMs, int pollMs, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector
    ) {
        requireHandle();
        return new NativeMeshListener(nativeCreateListener(handle, account, ownerAccount, routeAddress, routePort,
                token, listenTimeoutMs, retryMs, pollMs, roots, timeoutMs, protector));
    }

    /**
     * Creates a signal-only Mesh runtime that holds a runtime reference on the identity and is
     * counted in meshRuntimes.
     */
    public synchronized NativeMeshSignalRuntime createMeshSignalRuntime(
        long account, NativeMeshIdentity identity, boolean domain, byte[] token,
        String host, String port, String source, String target,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags, byte[] stunAddress,
        int stunPort, int signalTimeoutMs, int retryMs, int pollMs,
        int natKeepaliveMs, int sessionTtlMs, int maxChunks
    ) {
        requireHandle();
        Objects.requireNonNull(identity);
        // Retains the identity before any other check, so the catch below can release exactly the
        // one reference taken, whatever fails afterward.
        long identityToken = identity.retainRuntime();
        try {
            Objects.requireNonNull(token);
            Objects.requireNonNull(host);
            Objects.requireNonNull(port);
            Objects.requireNonNull(source);
            Objects.requireNonNull(routeAddress);
            Objects.requireNonNull(roots);
            Objects.requireNonNull(protector);
            Objects.requireNonNull(headerNames);
            Objects.requireNonNull(headerValues);
            Objects.requireNonNull(stunAddress);
            long runtime = nativeCreateMeshSignalRuntime(handle, identityToken, account, domain,
                    token, host, port, source, target,
                    routeAddress, routePort, roots, timeoutMs, protector, headerNames,
                    headerValues, peerAddress, peerPort, flags, stunAddress, stunPort,
                    signalTimeoutMs, retryMs, pollMs, natKeepaliveMs,
                    sessionTtlMs, maxChunks);
            // A zero handle becomes an IllegalArgumentException, which the catch below also
            // handles, so a rejected configuration still releases the identity reference.
            if (runtime == 0) throw new IllegalArgumentException("Mesh signal runtime configuration rejected");
            // The count rises only after the native runtime exists. close() then refuses to free
            // the client until a matching releaseMeshRuntime.
            meshRuntimes++;
            return new NativeMeshSignalRuntime(runtime, this, identity);
        } catch (RuntimeException | Error failure) {
            identity.releaseRuntime();
            throw failure;
        }
    }

    /**
     * Prepares a direct Mesh connection to a target, using the identity's control token under the
     * identity monitor.
     */
    public synchronized NativeMeshConnection prepareMeshConnection(
        long account, long target, NativeMeshIdentity identity,
        String token, String host, int timeoutMs,
        int maxResponseBytes, NativeTun.SocketProtector protector
    ) {
        requireHandle();
        if (identity == null) throw new IllegalArgumentException("Mesh identity required");
        synchronized (identity) {
            return new NativeMeshConnection(nativePrepareMeshConnection(handle,
                    account, target, identity.controlToken(), token, host,
                    timeoutMs, maxResponseBytes, protector));
        }
    }

    /**
     * Prepares a multiplexer for a target under the identity monitor. The returned object wraps
     * the native handle.
     */
    public synchronized NativeMeshMultiplexer prepareMeshMultiplexer(long account,
        long target, NativeMeshIdentity identity, String token, int signalTimeoutMs,
        int negotiationTimeoutMs, int connectTimeoutMs, NativeTun.SocketProtector protector) {
        requireHandle();
        if (identity == null) throw new IllegalArgumentException("Mesh identity required");
        synchronized (identity) {
            return new NativeMeshMultiplexer(nativePrepareMultiplexer(handle, account,
                    target, identity.controlToken(), token, signalTimeoutMs,
                    negotiationTimeoutMs, connectTimeoutMs, protector));
        }
    }

    /**
     * Delegates with no target profile and requireProfile false, so the native side receives
     * profile handle 0.
     */
    public synchronized NativeMeshMultiplexer prepareMeshPathMultiplexer(long account, long target,
        NativeMeshSignalRuntime signalRuntime, String token, String host, int signalTimeoutMs,
        int negotiationTimeoutMs, int connectTimeoutMs) {
        return prepareMeshPathMultiplexer(account, target, signalRuntime, token, host, signalTimeoutMs,
                negotiationTimeoutMs, connectTimeoutMs, null, false);
    }

    /**
     * Builds a multiplexer over an existing signal runtime instead of an identity.
     */
    public synchronized NativeMeshMultiplexer prepareMeshPathMultiplexer(long account, long target,
        NativeMeshSignalRuntime signalRuntime, String token, String host, int signalTimeoutMs,
        int negotiationTimeoutMs, int connectTimeoutMs, NativeProfile targetProfile, boolean requireProfile) {
        requireHandle();
        Objects.requireNonNull(signalRuntime);
        // When a profile is required, the caller must pass one. Without the requirement, a null
        // profile is allowed and becomes handle 0.
        if (requireProfile && targetProfile == null)
            throw new IllegalArgumentException("Mesh target profile required");
        long profileHandle = targetProfile == null ? 0 : targetProfile.nativeHandle();
        long runtimeHandle;
        // A signal runtime serves a single path multiplexer at a time.
        synchronized (signalRuntime) {
            // Reads the handle under the runtime's monitor. A zero handle means the runtime is
            // closed, and a nonzero refCount means another multiplexer still holds it.
            runtimeHandle = signalRuntime.handle;
            if (runtimeHandle == 0 || signalRuntime.refCount != 0)
                throw new IllegalStateException("Mesh signal runtime closed or busy");
            // Reserves the runtime before the native call, so a concurrent call sees it as busy
            // even while the native preparation runs.
            signalRuntime.refCount++;
        }
        try {
            Objects.requireNonNull(token);
            Objects.requireNonNull(host);
            long multiplexer = nativePreparePathMultiplexer(handle, runtimeHandle, account, target, token, host,
                    signalTimeoutMs, negotiationTimeoutMs, connectTimeoutMs, profileHandle, requireProfile);
            if (multiplexer == 0) throw new IllegalArgumentException("Mesh path multiplexer preparation failed");
            // On success the reference stays taken, and the runtime is handed to the new
            // multiplexer along with its handle.
            return new NativeMeshMultiplexer(multiplexer, signalRuntime);
        } catch (RuntimeException | Error failure) {
            // Undoes the reservation on any failure, including a zero native result, so the
            // runtime becomes usable again.
            signalRuntime.releaseReference();
            throw failure;
        }
    }

    /**
     * Overload without automatic paths: it passes a null snapshot, a null pathName and a path
     * timeout of 0.
     */
    public synchronized NativeMeshRuntime createMeshRuntime(
        long account, NativeMeshIdentity identity, NativeTun tun, NativeLocalService local,
        NativeMeshListener listener, String directory, boolean domain, String alias,
        String host, String port, String domainName, byte[] routeAddress, int routePort,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] stunAddress, int stunPort,
        int signalFlags, int signalTimeoutMs, int retryMs, int sessionTtlMs, int pollMs,
        int natKeepaliveMs, int maxChunks
    ) {
        return createMeshRuntime(account, identity, tun, local, listener, directory, domain,
                alias, host, port, domainName, routeAddress, routePort, roots, timeoutMs,
                protector, headerNames, headerValues, stunAddress, stunPort, signalFlags,
                signalTimeoutMs, retryMs, sessionTtlMs, pollMs, natKeepaliveMs, maxChunks,
                null, null, 0);
    }

    /**
     * Adds the snapshot and path settings, with no device.
     */
    public synchronized NativeMeshRuntime createMeshRuntime(
        long account, NativeMeshIdentity identity, NativeTun tun, NativeLocalService local,
        NativeMeshListener listener, String directory, boolean domain, String alias,
        String host, String port, String domainName, byte[] routeAddress, int routePort,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] stunAddress, int stunPort,
        int signalFlags, int signalTimeoutMs, int retryMs, int sessionTtlMs, int pollMs,
        int natKeepaliveMs, int maxChunks, NativeProfile snapshot,
        byte[] pathName, int pathTimeoutMs
    ) {
        return createMeshRuntime(account, identity, tun, local, listener, directory, domain,
                alias, host, port, domainName, routeAddress, routePort, roots, timeoutMs,
                protector, headerNames, headerValues, stunAddress, stunPort, signalFlags,
                signalTimeoutMs, retryMs, sessionTtlMs, pollMs, natKeepaliveMs, maxChunks,
                snapshot, pathName, pathTimeoutMs, null);
    }

    /**
     * Adds a Mesh device and leaves temporaryName false.
     */
    public synchronized NativeMeshRuntime createMeshRuntime(
        long account, NativeMeshIdentity identity, NativeTun tun, NativeLocalService local,
        NativeMeshListener listener, String directory, boolean domain, String alias,
        String host, String port, String domainName, byte[] routeAddress, int routePort,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] stunAddress, int stunPort,
        int signalFlags, int signalTimeoutMs, int retryMs, int sessionTtlMs, int pollMs,
        int natKeepaliveMs, int maxChunks, NativeProfile snapshot,
        byte[] pathName, int pathTimeoutMs, NativeMeshDevice device
    ) {
        return createMeshRuntime(account, identity, tun, local, listener, directory, domain,
                alias, host, port, domainName, routeAddress, routePort, roots, timeoutMs,
                protector, headerNames, headerValues, stunAddress, stunPort, signalFlags,
                signalTimeoutMs, retryMs, sessionTtlMs, pollMs, natKeepaliveMs, maxChunks,
                snapshot, pathName, pathTimeoutMs, device, false);
    }

    /**
     * Full runtime creation: it checks the argument combinations, retains references, and then
     * builds the native runtime.
     */
    public synchronized NativeMeshRuntime createMeshRuntime(
        long account, NativeMeshIdentity identity, NativeTun tun, NativeLocalService local,
        NativeMeshListener listener, String directory, boolean domain, String alias,
        String host, String port, String domainName, byte[] routeAddress, int routePort,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] stunAddress, int stunPort,
        int signalFlags, int signalTimeoutMs, int retryMs, int sessionTtlMs, int pollMs,
        int natKeepaliveMs, int maxChunks, NativeProfile snapshot,
        byte[] pathName, int pathTimeoutMs, NativeMeshDevice device,
        boolean temporaryName
    ) {
        requireHandle();
        Objects.requireNonNull(identity);
        // The device must belong to the very same identity object. The check compares references,
        // not equality.
        if (device != null && device.identity() != identity)
            throw new IllegalArgumentException("Mesh device identity differs");
        // A non-null pathName turns on automatic paths, which need at least one of a TUN, a local
        // service or a listener to carry traffic.
        if (tun == null && local == null && listener == null && pathName != null)
            throw new IllegalArgumentException("Automatic Mesh paths need a TUN, local service or Mesh listener");
        // A snapshot is accepted only together with a pathName.
        if (snapshot != null && pathName == null)
            throw new IllegalArgumentException("Automatic Mesh needs a STUN endpoint");
        // References are taken in the order identity, then listener, and the catch releases them
        // in reverse.
        long identityToken = identity.retainRuntime();
        long listenerToken = 0;
        try {
            if (listener != null) listenerToken = listener.retainRuntime();
            // The TUN and local service tokens are only read, not retained, so those objects take
            // no runtime reference here.
            long tunToken = tun == null ? 0 : tun.meshSetupToken();
            long localToken = local == null ? 0 : local.meshSetupToken();
            Objects.requireNonNull(directory);
            Objects.requireNonNull(alias);
            Objects.requireNonNull(host);
            Objects.requireNonNull(port);
            Objects.requireNonNull(routeAddress);
            Objects.requireNonNull(roots);
            Objects.requireNonNull(protector);
            Objects.requireNonNull(headerNames);
            Objects.requireNonNull(headerValues);
            long runtime = nativeCreateMeshRuntime(handle, identityToken, tunToken, localToken, listenerToken,
                    account, directory, domain, alias, host, port, domainName, routeAddress, routePort, roots,
                    timeoutMs, protector, headerNames, headerValues, stunAddress, stunPort,
                    signalFlags, signalTimeoutMs, retryMs, sessionTtlMs, pollMs, natKeepaliveMs,
                    maxChunks, snapshot == null ? 0 : snapshot.nativeHandle(), pathName,
                    pathTimeoutMs, device == null ? 0 : device.controlToken(), temporaryName);
            // A zero native handle throws, and the catch below releases the references already
            // taken.
            if (runtime == 0) throw new IllegalArgumentException("Mesh runtime configuration rejected");
            meshRuntimes++;
            // The runtime object receives the identity, TUN, local service and listener, so those
            // objects stay tied to it.
            return new NativeMeshRuntime(runtime, this, identity, tun, local, listener);
        } catch (RuntimeException | Error failure) {
            // listenerToken stays 0 until listener.retainRuntime returns, so a failure before or
            // inside that call does not release a listener reference that was never taken.
            if (listenerToken != 0) listener.releaseRuntime();
            identity.releaseRuntime();
            throw failure;
        }
    }

    /**
     * Maps a MeshConfig onto the full overload with fixed values: domain false, no domain name, no
     * STUN address or port, signal flags 0 and no snapshot.
     */
    public synchronized NativeMeshRuntime createMeshRuntime(MeshConfig config) {
        Objects.requireNonNull(config);
        return createMeshRuntime(config.account, config.identity, config.tun,
                config.localService, config.listener, config.identityDir, false,
                config.network, config.deviceId, config.deviceName, null, config.serviceAddress, config.servicePort,
                config.trustedCa, config.connectTimeoutMs, config.socketProtector, config.headerNames,
                config.headerValues, null, 0, 0,
                config.idleTimeoutMs, config.retryMs, config.sessionTtlMs, config.pollMs,
                config.keepAliveMs, config.queueSize, null,
                config.pathKey, config.mtu, config.device,
                config.defaultName);
    }

    /**
     * Outcome of a run, taken from a six-slot native array.
     */
    public static final class Result {
        public final int status, failure, httpStatus;
        public final long requestBytesSent, protectedSockets, generation;
        private Result(long[] values) {
            // Only a six-element array is valid. Its slots are status, failure, HTTP status,
            // request bytes sent, protected socket count and generation.
            if (values == null || values.length != 6) throw new IllegalStateException("Version result unavailable");
            status = (int) values[0];
            failure = (int) values[1];
            httpStatus = (int) values[2];
            requestBytesSent = values[3];
            protectedSockets = values[4];
            generation = values[5];
        }
    }

    /**
     * Output of a line refresh, where changed and held are exclusive flags. When profile is
     * present, the caller owns it and close releases it.
     */
    public static final class Line implements AutoCloseable {
        public final boolean changed;
        public final boolean held;
        public final NativeProfile profile;

        private Line(boolean changed, boolean held, NativeProfile profile) {
            this.changed = changed;
            this.held = held;
            this.profile = profile;
        }

        @Override public void close() { if (profile != null) profile.close(); }
    }

    /**
     * The selected server profile of an account, taken from a four-slot handle array.
     */
    public static final class ServerProfile implements AutoCloseable {
        public final long account;
        public final long server;
        public final long selection;
        public final NativeProfile profile;

        /**
         * Slot 0 is the native profile handle, and slots 1 to 3 are account, server and selection.
         * A null array means that nothing was stored or that access was revoked.
         */
        private ServerProfile(long[] handles) {
            if (handles == null) throw new IllegalStateException("Server profile unavailable or revoked");
            profile = new NativeProfile(handles[0]);
            account = handles[1];
            server = handles[2];
            selection = handles[3];
        }

        @Override public void close() { profile.close(); }
    }

    /**
     * A one-shot native request. started marks that run was entered, running marks that the native
     * call is in progress, and handle is zeroed by close.
     */
    public static final class Request implements AutoCloseable {
        private long handle;
        private boolean running;
        private boolean started;

        private Request(long handle) {
            if (handle == 0) throw new IllegalArgumentException("Version transport rejected");
            this.handle = handle;
        }

        /**
         * cancel can reach the native request while run is in progress, because run does not hold
         * the monitor during nativeRun.
         */
        public synchronized void cancel() { if (handle != 0) nativeCancel(handle); }

        /**
         * Claims the request under the lock, then runs natively outside it, so cancel, and the
         * accessors that report a request as not done, can take the monitor meanwhile.
         */
        public Result run() {
            long request;
            synchronized (this) {
                request = handle;
                // Both a closed request and one that already started are rejected. A second run on
                // the same Request always throws.
                if (request == 0 || started) throw new IllegalStateException("Version request is one-shot");
                running = true;
                started = true;
            }
            // The finally block clears running even when nativeRun or the Result check throws.
            // started stays true, so the request cannot be rerun.
            try { return new Result(nativeRun(request)); }
            finally { synchronized (this) { running = false; } }
        }

        /**
         * Returns null, rather than throwing, until the request has finished. The native message
         * is decoded as UTF-8.
         */
        public synchronized String message() {
            if (handle == 0 || !started || running) return null;
            byte[] value = nativeRequestMessage(handle);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        /**
         * Rereads the stored result after run. It throws while the request is unstarted, running
         * or closed.
         */
        public synchronized Result result() {
            if (handle == 0 || !started || running)
                throw new IllegalStateException("Version request not completed");
            return new Result(nativeResult(handle));
        }

        /**
         * Takes the refreshed line from a completed line refresh request. The current profile must
         * be non-null.
         */
        public synchronized Line takeLine(NativeProfile current) {
            if (handle == 0 || !started || running) throw new IllegalStateException("Line refresh not completed");
            Objects.requireNonNull(current);
            long[] result = nativeTakeLine(handle, current.nativeHandle());
            if (result == null) throw new IllegalStateException("Line refresh result unavailable");
            if (result[0] != 0) throw new IllegalStateException("Line refresh result rejected: " + result[0]);
            // Slot 1 selects the state: 1 means changed and 2 means held. Slot 2 is a new profile
            // handle or 0. For example, {0, 1, h} gives changed true with profile h, and {0, 2, 0}
            // gives held true with no profile.
            return new Line(result[1] == 1, result[1] == 2, result[2] == 0 ? null : new NativeProfile(result[2]));
        }

        /**
         * A null native result makes the ServerProfile constructor throw, so no half-built profile
         * escapes.
         */
        public synchronized ServerProfile takeProfile() {
            if (handle == 0 || !started || running) throw new IllegalStateException("Server request not completed");
            return new ServerProfile(nativeTakeProfile(handle));
        }

        public synchronized Devices devices() {
            if (handle == 0 || !started || running) throw new IllegalStateException("Device request not completed");
            return nativeDevices(handle);
        }

        /**
         * Reads a count first, then each signal by index. A null row means the stored result
         * changed between the calls.
         */
        public synchronized MeshSignal[] meshSignals() {
            if (handle == 0 || !started || running) throw new IllegalStateException("Mesh signal request not completed");
            int count = nativeMeshSignalCount(handle);
            if (count < 0) throw new IllegalStateException("Mesh signal result unavailable: " + count);
            MeshSignal[] signals = new MeshSignal[count];
            for (int index = 0; index < count; ++index) {
                signals[index] = nativeMeshSignalAt(handle, index);
                if (signals[index] == null) throw new IllegalStateException("Mesh signal result changed");
            }
            return signals;
        }

        /**
         * Returns null while the request is not done, or when there is no route string.
         */
        public synchronized ServiceRoute route() {
            if (handle == 0 || !started || running) return null;
            String value = nativeRequestRoute(handle);
            if (value == null) return null;
            // Splits into at most three fields so an id containing spaces stays whole. For
            // example, "2 3 seed a" gives kind 2, attempts 3 and id "seed a", and "1 1" gives an
            // empty id.
            String[] fields = value.split(" ", 3);
            try {
                return new ServiceRoute(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        fields.length > 2 ? fields[2] : "");
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Close throws while run is in progress, so join the worker thread first. An unstarted
         * request can be closed, and repeated calls do nothing.
         */
        @Override public synchronized void close() {
            if (running) throw new IllegalStateException("Join version worker before close");
            if (handle != 0) {
                nativeRequestClose(handle);
                handle = 0;
            }
        }
    }

    public synchronized int persistenceStatus() { requireHandle(); return nativeStoreStatus(handle); }

    public synchronized int accountStoreStatus() { requireHandle(); return nativeAccountStoreStatus(handle); }

    public synchronized String accountCacheKey(long account, String key) {
        requireHandle();
        return nativeAccountCacheKey(handle, account, key);
    }

    /**
     * A nonzero native status rejects the identifier. The constructor relies on this method and
     * closes the client if it throws.
     */
    public synchronized void setLanguage(String identifier) {
        requireHandle();
        if (nativeSetLanguage(handle, identifier) != 0)
            throw new IllegalArgumentException("Language identifier rejected");
    }

    /**
     * Each snapshot getter below maps a null native object to IllegalStateException, so callers
     * never receive null.
     */
    public synchronized LanguageInfo languageInfo(long nowUnixSeconds) {
        requireHandle();
        LanguageInfo value = nativeLanguageInfo(handle, nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Language info unavailable");
        return value;
    }

    /**
     * Encodes the key as UTF-8 before the lookup. The returned Value should be closed so its bytes
     * are wiped.
     */
    public synchronized Value value(String key, long nowUnixSeconds) {
        requireHandle();
        Value value = nativeValue(handle, Objects.requireNonNull(key).getBytes(StandardCharsets.UTF_8), nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Version value unavailable");
        return value;
    }

    /**
     * Localizes free text, passed to the native layer as UTF-8 bytes. Close the result to zero its
     * bytes.
     */
    public synchronized Value localize(String text, long nowUnixSeconds) {
        requireHandle();
        Value value = nativeLocalize(handle, Objects.requireNonNull(text).getBytes(StandardCharsets.UTF_8), nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Language value unavailable");
        return value;
    }

    /**
     * nativeLink selects the link by kind: 1 is privacy, 2 is support email, 3 is FAQ, 4 is
     * website, 5 is announcement and 6 is update. Kinds that take no argument pass an empty byte
     * array.
     */
    public synchronized Link privacyPolicy(long nowUnixSeconds) {
        requireHandle();
        Link result = nativeLink(handle, 1, new byte[0], nowUnixSeconds);
        if (result == null) throw new IllegalStateException("Privacy link unavailable");
        return result;
    }

    public synchronized Link website(long nowUnixSeconds) {
        requireHandle();
        Link result = nativeLink(handle, 4, new byte[0], nowUnixSeconds);
        if (result == null) throw new IllegalStateException("Website link unavailable");
        return result;
    }

    public synchronized Link supportEmail(String email, long nowUnixSeconds) {
        requireHandle();
        // A null email becomes an empty array, so kind 2 always receives a non-null value.
        byte[] value = email == null ? new byte[0] : email.getBytes(StandardCharsets.UTF_8);
        Link result = nativeLink(handle, 2, value, nowUnixSeconds);
        if (result == null) throw new IllegalStateException("Support link unavailable");
        return result;
    }

    public synchronized Link faq(long nowUnixSeconds) {
        requireHandle();
        Link result = nativeLink(handle, 3, new byte[0], nowUnixSeconds);
        if (result == null) throw new IllegalStateException("FAQ link unavailable");
        return result;
    }

    public synchronized Link announcementLink(long nowUnixSeconds) {
        requireHandle();
        Link result = nativeLink(handle, 5, new byte[0], nowUnixSeconds);
        if (result == null) throw new IllegalStateException("Announcement link unavailable");
        return result;
    }

    public synchronized Link updateLink(long nowUnixSeconds) {
        requireHandle();
        Link result = nativeLink(handle, 6, new byte[0], nowUnixSeconds);
        if (result == null) throw new IllegalStateException("Update link unavailable");
        return result;
    }

    /**
     * Compares the client version, as UTF-8 bytes, against native data. A null version throws
     * NullPointerException.
     */
    public synchronized UpdateNotice updateNotice(String clientVersion, long nowUnixSeconds) {
        requireHandle();
        UpdateNotice result = nativeUpdateNotice(handle, Objects.requireNonNull(clientVersion)
                .getBytes(StandardCharsets.UTF_8), nowUnixSeconds);
        if (result == null) throw new IllegalStateException("Update notice unavailable");
        return result;
    }

    /**
     * Takes a caller time as a double alongside the integer current time, and both reach the
     * native view unchanged.
     */
    public synchronized AccountView accountView(double unixSeconds, long nowUnixSeconds) {
        requireHandle();
        AccountView value = nativeAccountView(handle, unixSeconds, nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Account view unavailable");
        return value;
    }

    public synchronized Subscription subscription(double unixSeconds, long nowUnixSeconds) {
        requireHandle();
        Subscription value = nativeSubscription(handle, unixSeconds, nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Subscription unavailable");
        return value;
    }

    /**
     * The returned CurrentUser holds raw bytes. Close it to zero them.
     */
    public synchronized CurrentUser currentUser(long nowUnixSeconds) {
        requireHandle();
        CurrentUser value = nativeCurrentUser(handle, nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Current user unavailable");
        return value;
    }

    public synchronized MeshAccount meshAccount(long nowUnixSeconds) {
        requireHandle();
        MeshAccount value = nativeMeshAccount(handle, nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Mesh account unavailable");
        return value;
    }

    /**
     * The second native argument is a reserved 0. A status of 1 means enabled, 0 or any other
     * non-negative value means disabled, and a negative value throws.
     */
    public synchronized boolean diagnosticsExportEnabled() {
        requireHandle();
        int status = nativeDiagnosticsExportEnabled(handle, 0);
        if (status < 0) throw new IllegalStateException("Diagnostics flag unavailable");
        return status == 1;
    }

    /**
     * Looks up a catalog endpoint by id. A null id throws NullPointerException before the native
     * call.
     */
    public synchronized NativeServiceCatalog.Endpoint get(String id, long nowUnixSeconds) {
        requireHandle();
        NativeServiceCatalog.Endpoint value = nativeGet(handle, Objects.requireNonNull(id), nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Version endpoint unavailable");
        return value;
    }

    public synchronized NativeServiceCatalog.Info info() {
        requireHandle();
        NativeServiceCatalog.Info value = nativeInfo(handle);
        if (value == null) throw new IllegalStateException("Version info unavailable");
        return value;
    }

    /**
     * Any nonzero native status throws. No Java state changes here.
     */
    public synchronized void reset() {
        requireHandle();
        if (nativeReset(handle) != 0) throw new IllegalStateException("Version reset unavailable");
    }

    public synchronized boolean recoveryPending() {
        requireHandle();
        return nativeRecoveryPending(handle);
    }

    /**
     * A null file passes a null path through to the native call, while a non-null file is
     * converted with NativeProfile.path. A nonzero status throws.
     */
    public synchronized void setGeoIPDatabase(File file) {
        requireHandle();
        if (nativeSetGeoIPDatabase(handle, file == null ? null : NativeProfile.path(file)) != 0)
            throw new IllegalArgumentException("GeoIP database path rejected");
    }

    /**
     * Binds the session owner's native handle. A nonzero status throws with the status in the
     * message.
     */
    public synchronized void bindSession(NativeSessionOwner owner) {
        requireHandle();
        Objects.requireNonNull(owner);
        int status = nativeBindSession(handle, owner.nativeHandle());
        if (status != 0) throw new IllegalStateException("Account session binding rejected: " + status);
    }

    /**
     * Checks whether a line refresh is due. Non-negative results and VERSION_REQUIRED (-19) are
     * returned to the caller, and every other negative status throws.
     */
    public synchronized int lineRefreshDue(long account, long server, int reason, File directory, double lineBase) {
        requireHandle();
        Objects.requireNonNull(directory);
        int status = nativeLineRefreshDue(handle, account, server, reason, NativeProfile.path(directory), lineBase);
        if (status < 0 && status != -19) throw new IllegalStateException("Line refresh check rejected: " + status);
        return status;
    }

    /**
     * A nonzero status throws. Success returns nothing.
     */
    public synchronized void lineRefreshResume(long account) {
        requireHandle();
        int status = nativeLineRefreshResume(handle, account);
        if (status != 0) throw new IllegalStateException("Line refresh resume rejected: " + status);
    }

    /**
     * Builds a key store for the path, and looks up the GeoIP database file only when enabling.
     * Disabling passes a null database.
     */
    public synchronized NativeProfile configureSavedGeoIP(
        long account, File path, Context context, boolean enabled, String source, int ttlHours
    ) {
        return configureSavedGeoIP(account, path, new AndroidProfileKeyStore(path),
                enabled, source, ttlHours, enabled ? NthbeKitHelper.getGeoIpDatabase(context) : null);
    }

    /**
     * Runs the GeoIP change through updateSavedRule, so it loads, changes and saves the selected
     * server profile.
     */
    public synchronized NativeProfile configureSavedGeoIP(
        long account, File path, NativeProfile.Crypto keyStore, boolean enabled, String source, int ttlHours,
        File database
    ) {
        return updateSavedRule(account, path, keyStore, profile ->
                profile.configureGeoIP(enabled, source, ttlHours, database));
    }

    /**
     * Checks that mode is in the outbound range 0 to 2, then saves the profile with the profile's
     * own mode number.
     */
    public synchronized NativeProfile configureSavedMode(
        long account, File path, NativeProfile.Crypto keyStore, int mode
    ) {
        if (mode < 0 || mode > 2) throw new IllegalArgumentException("Invalid outbound mode");
        // The profile numbers the rules and global modes the other way round.
        int kind = mode == 1 ? 0 : mode == 0 ? 1 : 2;
        return updateSavedRule(account, path, keyStore, profile -> profile.withMode(kind));
    }

    /**
     * Builds the default key store for the path, then delegates.
     */
    public synchronized NativeProfile configureSavedMode(long account, File path, int mode) {
        return configureSavedMode(account, path, new AndroidProfileKeyStore(path), mode);
    }

    /**
     * Edits the rule at an index with an action string. The edit is saved through updateSavedRule.
     */
    public synchronized NativeProfile editSavedRule(
        long account, File path, NativeProfile.Crypto keyStore, int index, String action
    ) {
        return updateSavedRule(account, path, keyStore, profile -> profile.editRule(index, action));
    }

    public synchronized NativeProfile editSavedRule(
        long account, File path, int index, String action
    ) {
        return editSavedRule(account, path, new AndroidProfileKeyStore(path), index, action);
    }

    /**
     * Sets the final action for the rules, then saves under the selected server.
     */
    public synchronized NativeProfile configureSavedRulesFinalAction(
        long account, File path, NativeProfile.Crypto keyStore, int action
    ) {
        return updateSavedRule(account, path, keyStore, profile -> profile.withRulesFinalAction(action));
    }

    public synchronized NativeProfile configureSavedRulesFinalAction(
        long account, File path, int action
    ) {
        return configureSavedRulesFinalAction(account, path, new AndroidProfileKeyStore(path),
                action);
    }

    /**
     * Replaces a target rule string with a replacement string, then saves under the selected
     * server.
     */
    public synchronized NativeProfile replaceSavedRule(
        long account, File path, NativeProfile.Crypto keyStore, String target, String replacement
    ) {
        return updateSavedRule(account, path, keyStore, profile ->
                profile.replaceRule(target, replacement));
    }

    public synchronized NativeProfile replaceSavedRule(
        long account, File path, String target, String replacement
    ) {
        return replaceSavedRule(account, path, new AndroidProfileKeyStore(path), target, replacement);
    }

    /**
     * Saves the current server profile while keeping routing settings from the previously saved
     * selection when one exists. The caller owns the returned profile.
     */
    public synchronized NativeProfile saveSelectedProfile(
        ServerProfile current, File path, NativeProfile.Crypto keyStore
    ) {
        requireHandle();
        Objects.requireNonNull(current);
        // The loaded array holds either a status in slot 0 or a four-slot set of profile handles.
        // A null array throws.
        long[] saved = nativeProfileSelectionLoad(handle, current.account, NativeProfile.path(path), keyStore);
        if (saved == null) throw new IllegalStateException("Cannot restore routing settings");
        NativeProfile updated;
        // When slot 0 reports -7 or -10, the current profile is reconfigured from an empty JSON
        // object "{}" instead of inheriting from a previous profile.
        if (saved[0] == -7 || saved[0] == -10) {
            updated = current.profile.reconfigure("{}".getBytes(StandardCharsets.UTF_8));
        } else {
            ServerProfile previous = new ServerProfile(saved);
            // The previous profile is closed in finally, after inheritRouting returns or fails.
            try { updated = current.profile.inheritRouting(previous.profile); }
            finally { previous.close(); }
        }
        // The new profile is saved under the current account and server. If the save fails, the
        // new profile is closed so it does not leak, and the failure is rethrown.
        try { saveServerProfile(current.account, current.server, updated, path, keyStore); }
        catch (RuntimeException | Error failure) {
            updated.close();
            throw failure;
        }
        return updated;
    }

    public synchronized NativeProfile saveSelectedProfile(ServerProfile current, File path) {
        return saveSelectedProfile(current, path, new AndroidProfileKeyStore(path));
    }

    /**
     * Not synchronized: it builds the key store outside the lock, then calls the synchronized
     * overload.
     */
    public NativeProfile loadProfile(long account, File path) {
        return loadProfile(account, path, new AndroidProfileKeyStore(path));
    }

    public synchronized NativeProfile loadProfile(long account, File path, NativeProfile.Crypto keyStore) {
        requireHandle();
        byte[] directory = NativeProfile.path(path);
        Objects.requireNonNull(keyStore);
        // nativeProfileStore with profile handle 0 and save false performs a load. The returned
        // handle is wrapped in a new NativeProfile.
        return new NativeProfile(nativeProfileStore(handle, account, 0, directory, keyStore, false));
    }

    public ServerProfile loadServerProfile(long account, File path) {
        return loadServerProfile(account, path, new AndroidProfileKeyStore(path));
    }

    public synchronized ServerProfile loadServerProfile(long account, File path, NativeProfile.Crypto keyStore) {
        requireHandle();
        byte[] directory = NativeProfile.path(path);
        Objects.requireNonNull(keyStore);
        // A null load result makes ServerProfile throw "unavailable or revoked".
        return new ServerProfile(nativeProfileSelectionLoad(handle, account, directory, keyStore));
    }

    public void saveProfile(long account, NativeProfile profile, File path) {
        saveProfile(account, profile, path, new AndroidProfileKeyStore(path));
    }

    public synchronized void saveProfile(long account, NativeProfile profile, File path,
        NativeProfile.Crypto keyStore) {
        requireHandle();
        Objects.requireNonNull(profile);
        long profileHandle = profile.nativeHandle();
        byte[] directory = NativeProfile.path(path);
        Objects.requireNonNull(keyStore);
        // Passing the profile handle with save true performs a store. Any nonzero status throws.
        long status = nativeProfileStore(handle, account, profileHandle, directory, keyStore, true);
        if (status != 0) throw new IllegalStateException("Account profile save rejected: " + status);
    }

    public void saveServerProfile(long account, long server, NativeProfile profile, File path) {
        saveServerProfile(account, server, profile, path, new AndroidProfileKeyStore(path));
    }

    public synchronized void saveServerProfile(long account, long server, NativeProfile profile, File path,
        NativeProfile.Crypto keyStore) {
        requireHandle();
        Objects.requireNonNull(profile);
        long profileHandle = profile.nativeHandle();
        byte[] directory = NativeProfile.path(path);
        Objects.requireNonNull(keyStore);
        // Saves the profile as the selection for this account and server. A nonzero status throws.
        long status = nativeProfileSelectionSave(handle, account, server, profileHandle, directory, keyStore);
        if (status != 0) throw new IllegalStateException("Account server profile save rejected: " + status);
    }

    /**
     * Takes the account, server and profile from the given ServerProfile.
     */
    public void saveServerProfile(ServerProfile current, File path) {
        Objects.requireNonNull(current);
        saveServerProfile(current.account, current.server, current.profile, path);
    }

    /**
     * Uses a key store scoped to the directory with the name "account".
     */
    public void enableAccountStore(File directory) {
        enableAccountStore(directory, new AndroidProfileKeyStore(directory, "account"));
    }

    public synchronized void enableAccountStore(File directory, NativeProfile.Crypto keyStore) {
        requireHandle();
        // Ensures the directory itself is private before the native store opens it.
        NthbeKitHelper.ensurePrivatePath(directory, true, true);
        byte[] path = NativeProfile.path(directory);
        Objects.requireNonNull(keyStore);
        int status = nativeEnableAccountStore(handle, path, keyStore);
        // Only statuses -1 and -9 start the repair below. Any other nonzero status throws at once.
        if (status == -1 || status == -9) {
            // Repair the store's files and retry once if anything was changed.
            boolean repaired = NthbeKitHelper.ensurePrivatePath(new File(directory, "lock"), false, true);
            File revoked = new File(directory, "revoked");
            // The non-short-circuit | runs both repairs even when the first already changed
            // something.
            repaired = NthbeKitHelper.ensurePrivatePath(revoked, false, true) | repaired;
            // The account path is fixed only when "revoked" is absent. Its result does not count
            // toward the retry decision.
            if (!revoked.exists()) NthbeKitHelper.ensurePrivatePath(new File(directory, "account"), false, false);
            // Retries once, and only when the lock or revoked repair reported a change. The
            // retried status is final.
            if (repaired) status = nativeEnableAccountStore(handle, NativeProfile.path(directory), keyStore);
        }
        if (status != 0) throw new IllegalStateException("Account recovery store rejected: " + status);
    }

    /**
     * Loads the selected server profile, applies one change and saves the result under the same
     * server. The loaded profile is closed when the try block exits, and the changed profile goes
     * to the caller.
     */
    private NativeProfile updateSavedRule(
        long account, File path, NativeProfile.Crypto keyStore, Function<NativeProfile,
        NativeProfile> change
    ) {
        try (ServerProfile loaded = loadServerProfile(account, path, keyStore)) {
            // A server id of zero or less means no usable selection, so nothing is changed or
            // saved.
            if (loaded.server <= 0)
                throw new IllegalStateException("Stored profile requires server reselection");
            NativeProfile changed = change.apply(loaded.profile);
            // If the save fails, the changed profile is closed before the failure is rethrown, so
            // no unsaved profile leaks.
            try { saveServerProfile(account, loaded.server, changed, path, keyStore); }
            catch (RuntimeException failure) { changed.close(); throw failure; }
            return changed;
        }
    }

    /**
     * Account login or signup over a raw route. The action must be LOGIN or SIGNUP, and every
     * array, the protector and both credentials must be non-null.
     */
    public synchronized Request authenticate(
        int action, byte[] login, byte[] credential, byte[] address, int port, byte[] roots,
        int timeoutMillis, int maxResponseBytes, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] peerAddress,
        int peerPort, int flags
    ) {
        requireHandle();
        if (action != 1 && action != 2)
            throw new IllegalArgumentException("Account action rejected");
        Objects.requireNonNull(address);
        Objects.requireNonNull(roots);
        Objects.requireNonNull(protector);
        Objects.requireNonNull(headerNames);
        Objects.requireNonNull(headerValues);
        Objects.requireNonNull(login);
        Objects.requireNonNull(credential);
        return new Request(nativePrepare(handle, address, port, roots,
                timeoutMillis, maxResponseBytes, protector, headerNames, headerValues,
                peerAddress, peerPort, flags, action, login, credential, null, false));
    }

    /**
     * Same as the raw-route authenticate, but the route and peer identity come from a Transport,
     * checked under its monitor.
     */
    public synchronized Request authenticate(
        int action, byte[] login, byte[] credential, Transport transport,
        int maxResponseBytes, NativeTun.SocketProtector protector, String[] headerNames,
        String[] headerValues
    ) {
        requireHandle();
        if (action != 1 && action != 2)
            throw new IllegalArgumentException("Account action rejected");
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            Objects.requireNonNull(protector);
            Objects.requireNonNull(headerNames);
            Objects.requireNonNull(headerValues);
            Objects.requireNonNull(login);
            Objects.requireNonNull(credential);
            return new Request(nativePrepare(handle, Transport.getAddress(transport),
                    Transport.getPort(transport), Transport.getRoots(transport),
                    Transport.getTimeoutMs(transport), maxResponseBytes, protector,
                    headerNames, headerValues, null, 0, 0, action, login, credential,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Logs out through the client handle alone, without any route, unlike prepareLogout, which
     * builds a network request. A nonzero status throws.
     */
    public synchronized void logout() {
        requireHandle();
        if (nativeLogout(handle) != 0) throw new IllegalStateException("Account logout rejected");
    }

    /**
     * Asks the native layer which directory should hold the named Mesh identity. A status of 1
     * picks the fallback, any other non-negative status picks the private directory, and a
     * negative status throws.
     */
    public synchronized File selectMeshStorage(
        File privateDirectory, File fallbackDirectory, String name
    ) {
        requireHandle();
        String privatePath = Objects.requireNonNull(privateDirectory).getAbsolutePath();
        String fallbackPath = Objects.requireNonNull(fallbackDirectory).getAbsolutePath();
        int status = nativeSelectMeshStorage(handle, privatePath, fallbackPath, Objects.requireNonNull(name));
        if (status < 0)
            throw new IllegalStateException("Mesh identity storage unavailable: " + status);
        return status == 1 ? fallbackDirectory : privateDirectory;
    }

    /**
     * Binds a local service to Mesh. The identity monitor is taken first, then the service
     * monitor, so both tokens stay stable during the native call.
     */
    public synchronized void configureLocalServiceMesh(
        NativeLocalService service, long account, long ownerAccount,
        NativeMeshIdentity identity, String alias, int kind, int mtu, int inboundConcurrency
    ) {
        requireHandle();
        Objects.requireNonNull(identity);
        Objects.requireNonNull(service);
        synchronized (identity) {
            synchronized (service) {
                int status = nativeConfigureLocalServiceMesh(handle,
                        service.meshSetupToken(), account, ownerAccount,
                        identity.controlToken(), alias, kind, mtu, inboundConcurrency);
                if (status != 0)
                    throw new IllegalStateException("Mesh local service binding rejected: " + status);
            }
        }
    }

    /**
     * TUN version of the binding above, with the same lock order: identity, then TUN.
     */
    public synchronized void configureMeshTun(
        NativeTun value, long account, long ownerAccount,
        NativeMeshIdentity identity, String alias, int kind, int mtu, int inboundConcurrency
    ) {
        requireHandle();
        Objects.requireNonNull(identity);
        Objects.requireNonNull(value);
        synchronized (identity) {
            synchronized (value) {
                int status = nativeConfigureMeshTun(handle, value.meshSetupToken(),
                        account, ownerAccount, identity.controlToken(), alias, kind, mtu,
                        inboundConcurrency);
                if (status != 0)
                    throw new IllegalStateException("Mesh TUN binding rejected: " + status);
            }
        }
    }

    /**
     * Like configureLocalServiceMesh, with an extra isolateCache flag. A nonzero status throws.
     */
    public synchronized void refreshLocalServiceMesh(
        NativeLocalService service, long account, long ownerAccount,
        NativeMeshIdentity identity, String alias, int kind, int mtu,
        int inboundConcurrency, boolean isolateCache
    ) {
        requireHandle();
        Objects.requireNonNull(identity);
        Objects.requireNonNull(service);
        synchronized (identity) {
            synchronized (service) {
                int status = nativeRefreshLocalServiceMesh(handle,
                        service.meshSetupToken(), account, ownerAccount,
                        identity.controlToken(), alias, kind, mtu, inboundConcurrency,
                        isolateCache);
                if (status != 0)
                    throw new IllegalStateException("Mesh local service refresh rejected: " + status);
            }
        }
    }

    /**
     * TUN refresh with the same lock order and status rule as the service refresh.
     */
    public synchronized void refreshMeshTun(
        NativeTun value, long account, long ownerAccount,
        NativeMeshIdentity identity, String alias, int kind, int mtu,
        int inboundConcurrency, boolean isolateCache
    ) {
        requireHandle();
        Objects.requireNonNull(identity);
        Objects.requireNonNull(value);
        synchronized (identity) {
            synchronized (value) {
                int status = nativeRefreshMeshTun(handle, value.meshSetupToken(),
                        account, ownerAccount, identity.controlToken(), alias, kind, mtu,
                        inboundConcurrency, isolateCache);
                if (status != 0)
                    throw new IllegalStateException("Mesh TUN refresh rejected: " + status);
            }
        }
    }

    /**
     * The decrement that matches createMeshRuntime and createMeshSignalRuntime. It does not check
     * the handle, and it throws if the count is already zero.
     */
    public synchronized void releaseMeshRuntime() {
        if (meshRuntimes <= 0) throw new IllegalStateException("Mesh runtime reference mismatch");
        meshRuntimes -= 1;
    }

    public synchronized NativeProfile createMeshProfile(int kind) {
        requireHandle();
        long profile = nativeCreateMeshProfile(handle, kind);
        // Any handle of zero or less is an error, and negative values are shown in the message.
        if (profile <= 0) throw new IllegalStateException("Mesh profile unavailable: " + profile);
        return new NativeProfile(profile);
    }

    public synchronized MeshNatProbe meshNatProbe() {
        requireHandle();
        // Expects exactly four strings: host, port, alternate host, alternate port. For example,
        // {"a", "7000", "b", "7001"} gives ports 7000 and 7001, and a non-numeric port throws
        // NumberFormatException.
        String[] values = nativeMeshNatProbeServers(handle);
        if (values == null || values.length != 4)
            throw new IllegalStateException("Mesh NAT probe servers unavailable");
        return new MeshNatProbe(values[0], Integer.parseInt(values[1]),
                values[2], Integer.parseInt(values[3]));
    }

    public synchronized boolean meshPageRefresh(boolean forced, boolean network,
        boolean blockedDevice) {
        requireHandle();
        // A status of 1 admits a refresh, 0 denies it, and a negative status throws.
        int status = nativeMeshPageRefresh(handle, forced, network, blockedDevice);
        if (status < 0)
            throw new IllegalStateException("Mesh refresh admission unavailable: " + status);
        return status == 1;
    }

    public synchronized MeshPeers meshPeers() {
        requireHandle();
        // info[0] is the peer count and info[1] the generation. Every row read passes that
        // generation, so a row from a newer snapshot is refused.
        long[] info = nativeMeshInfo(handle);
        if (info == null) throw new IllegalStateException("Mesh snapshot unavailable");
        MeshPeer[] rows = new MeshPeer[(int) info[0]];
        for (int index = 0; index < rows.length; index++) {
            rows[index] = nativeMeshPeerAt(handle, index, info[1]);
            // A null row means the snapshot moved during the loop. The caller must reload instead
            // of mixing two generations.
            if (rows[index] == null) throw new IllegalStateException("Mesh snapshot changed; reload");
        }
        return new MeshPeers(info, rows);
    }

    /**
     * peerIndex and generation refer to a peer in a MeshPeers snapshot. A negative count, or a
     * null row, means that snapshot is no longer current.
     */
    public synchronized MeshEndpoint[] meshEndpoints(int peerIndex, long generation) {
        requireHandle();
        int count = nativeMeshEndpointCount(handle, peerIndex, generation);
        if (count < 0) throw new IllegalStateException("Mesh endpoint snapshot unavailable: " + count);
        MeshEndpoint[] rows = new MeshEndpoint[count];
        for (int index = 0; index < count; index++) {
            rows[index] = nativeMeshEndpointAt(handle, peerIndex, index, generation);
            if (rows[index] == null) throw new IllegalStateException("Mesh snapshot changed; reload");
        }
        return rows;
    }

    /**
     * Same count-then-rows read as meshEndpoints, but over the peer's routes.
     */
    public synchronized MeshRoute[] meshRoutes(int peerIndex, long generation) {
        requireHandle();
        int count = nativeMeshRouteCount(handle, peerIndex, generation);
        if (count < 0) throw new IllegalStateException("Mesh route snapshot unavailable: " + count);
        MeshRoute[] rows = new MeshRoute[count];
        for (int index = 0; index < count; index++) {
            rows[index] = nativeMeshRouteAt(handle, peerIndex, index, generation);
            if (rows[index] == null) throw new IllegalStateException("Mesh snapshot changed; reload");
        }
        return rows;
    }

    public synchronized Plans plans() {
        requireHandle();
        // info[0] is the row count and info[3] the generation passed to every row read. The same
        // array then fills the page fields of Plans.
        long[] info = nativePlansInfo(handle);
        if (info == null) throw new IllegalStateException("Plan catalog unavailable");
        Plan[] rows = new Plan[(int) info[0]];
        for (int index = 0; index < rows.length; index++) {
            rows[index] = nativePlanAt(handle, index, info[3]);
            if (rows[index] == null) throw new IllegalStateException("Plan catalog changed; reload snapshot");
        }
        return new Plans(info, rows);
    }

    public synchronized Servers servers() {
        requireHandle();
        // Same layout as plans(): count in slot 0, generation in slot 3.
        long[] info = nativeServersInfo(handle);
        if (info == null) throw new IllegalStateException("Server catalog unavailable");
        Server[] rows = new Server[(int) info[0]];
        for (int index = 0; index < rows.length; index++) {
            rows[index] = nativeServerAt(handle, index, info[3]);
            if (rows[index] == null) throw new IllegalStateException("Server catalog changed; reload snapshot");
        }
        return new Servers(info, rows);
    }

    /**
     * Close the returned Rules to zero its bytes.
     */
    public synchronized Rules rules(long nowUnixSeconds) {
        requireHandle();
        Rules value = nativeRules(handle, nowUnixSeconds);
        if (value == null) throw new IllegalStateException("Version rules unavailable");
        return value;
    }

    public synchronized void useBundledRules() {
        requireHandle();
        // Any nonzero status throws with the status in the message.
        int status = nativeUseBundledRules(handle);
        if (status != 0) throw new IllegalStateException("Bundled rules: " + status);
    }

    public synchronized void useRecovery(NativeServiceRecovery recovery) {
        requireHandle();
        Objects.requireNonNull(recovery);
        // joined is set only after the native side accepts the recovery object. If attaching
        // fails, the flag stays unchanged.
        int status = nativeUseRecovery(handle, recovery.nativeHandle());
        if (status != 0) throw new IllegalStateException("Service recovery not attached: " + status);
        recovery.joined = true;
    }

    public synchronized NativeProfile reconfigureProfile(
        long account, NativeProfile current, byte[] profileJson,
        boolean mergeServerRules
    ) {
        requireHandle();
        Objects.requireNonNull(current);
        // The local handle shadows the field, so the field is named through this.handle. The
        // result is a new NativeProfile, and current stays owned by the caller.
        long handle = nativeReconfigureProfile(this.handle, account, current.nativeHandle(),
                Objects.requireNonNull(profileJson), mergeServerRules);
        return new NativeProfile(handle);
    }

    public synchronized NativeProfile refreshRules(long account, NativeProfile current) {
        requireHandle();
        Objects.requireNonNull(current);
        // A null JSON argument with mergeServerRules true asks only for a rules merge on the
        // current profile.
        long handle = nativeReconfigureProfile(this.handle, account, current.nativeHandle(), null, true);
        return new NativeProfile(handle);
    }

    public synchronized long syncSavedRules(long account, File path) {
        requireHandle();
        // Builds a key store for the path on each call. A negative version throws, and a
        // non-negative version is returned.
        long version = nativeSyncSavedRules(handle, account, NativeProfile.path(path),
                new AndroidProfileKeyStore(path));
        if (version < 0) throw new IllegalStateException("Automatic rules update rejected: " + version);
        return version;
    }

    public synchronized Request prepareServer(
        long server, byte[] payload, byte[] address, int port, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, byte[] peerAddress, int peerPort, int flags
    ) {
        // Delegates with empty header arrays, so the native side never receives null headers.
        return prepareServer(server, payload, address, port, roots, timeoutMs, protector, new String[0],
                new String[0], peerAddress, peerPort, flags);
    }

    public synchronized Request prepareServer(
        long server, byte[] payload, byte[] address, int port, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        // Action 5 fetches one server by id, with an optional payload.
        return new Request(nativePrepareServer(handle, 5, server, payload, address, port, roots, timeoutMs,
                protector, headerNames, headerValues, peerAddress, peerPort, flags, null, false));
    }

    public synchronized Request prepareServer(
        long server, byte[] payload, Transport transport, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues
    ) {
        requireHandle();
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            // Transport form of action 5. No peer address is passed, only the transport's
            // identity.
            return new Request(nativePrepareServer(handle, 5, server, payload, Transport.getAddress(transport),
                    Transport.getPort(transport), Transport.getRoots(transport), Transport.getTimeoutMs(transport),
                    protector, headerNames, headerValues, null, 0, 0,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    public synchronized Request prepareServer(
        long server, int mode, Transport transport, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues
    ) {
        requireHandle();
        // The mode must be 0 to 2, the same range configureSavedMode checks.
        if (mode < 0 || mode > 2) throw new IllegalArgumentException("Invalid outbound mode");
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            return new Request(nativePrepareServerMode(handle, server, mode, Transport.getAddress(transport),
                    Transport.getPort(transport), Transport.getRoots(transport), Transport.getTimeoutMs(transport),
                    protector, headerNames, headerValues,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    public synchronized Request prepareServers(
        int page, byte[] address, int port, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, byte[] peerAddress, int peerPort, int flags
    ) {
        // Delegates with empty header arrays.
        return prepareServers(page, address, port, roots, timeoutMs, protector, new String[0], new String[0],
                peerAddress, peerPort, flags);
    }

    public synchronized Request prepareServers(
        int page, byte[] address, int port, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags
    ) {
        requireHandle();
        // Action 4 lists a page of servers. The page number travels in the id slot, and the
        // payload is null.
        return new Request(nativePrepareServer(handle, 4, page, null, address, port, roots, timeoutMs,
                protector, headerNames, headerValues, peerAddress, peerPort, flags, null, false));
    }

    public synchronized Request prepareServers(
        int page, Transport transport, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues
    ) {
        requireHandle();
        Objects.requireNonNull(transport);
        synchronized (transport) {
            Transport.openTransport(transport);
            // Transport form of the page listing, with the transport's peer identity.
            return new Request(nativePrepareServer(handle, 4, page, null, Transport.getAddress(transport),
                    Transport.getPort(transport), Transport.getRoots(transport), Transport.getTimeoutMs(transport),
                    protector, headerNames, headerValues, null, 0, 0,
                    Transport.getPeerIdentity(transport), Transport.getPeerIdentity(transport) != null));
        }
    }

    /**
     * Refuses to close while Mesh runtimes are counted. The handle is zeroed after freeing, so
     * repeated calls are no-ops. Requests created earlier keep their own handles and are not
     * closed here.
     */
    @Override public synchronized void close() {
        if (meshRuntimes != 0) throw new IllegalStateException("Close Mesh runtimes before version client");
        if (handle != 0) { nativeClose(handle); handle = 0; }
    }

    /**
     * Guards every native call that takes the client handle. It throws once the client has been
     * closed.
     */
    private void requireHandle() {
        if (handle == 0) throw new IllegalStateException("Version client closed");
    }

    /**
     * The natives are static and take handles explicitly. The public ones operate on listener,
     * connection, runtime or multiplexer handles, and no client instance is involved.
     */
    private static native String nativeAccountCacheKey(long handle, long account, String key);
    private static native int nativeAccountStoreStatus(long handle);
    private static native AccountView nativeAccountView(long handle, double unixSeconds, long nowUnixSeconds);
    private static native int nativeBindSession(long handle, long ownerHandle);
    private static native void nativeCancel(long request);
    private static native void nativeClose(long handle);
    private static native int nativeConfigureLocalServiceMesh(long handle, long serviceToken, long account,
        long ownerAccount, long identityToken, String alias, int kind, int mtu, int inboundConcurrency);
    private static native int nativeConfigureMeshTun(long handle, long tunToken, long account, long ownerAccount,
        long identityToken, String alias, int kind, int mtu, int inboundConcurrency);
    private static native long nativeCreate(String endpoint);
    private static native long nativeCreateListener(long handle, long account, long ownerAccount,
        byte[] routeAddress, int routePort, String token, int listenTimeoutMs, int retryMs, int pollMs,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector);
    private static native long nativeCreateMeshProfile(long handle, int kind);
    private static native long nativeCreateMeshRuntime(long handle, long identityToken, long tunToken,
        long localToken, long listenerToken, long account, String directory, boolean domain, String alias,
        String host, String port, String domainName, byte[] routeAddress, int routePort, byte[] roots,
        int timeoutMs, NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] stunAddress, int stunPort, int signalFlags, int signalTimeoutMs, int retryMs, int sessionTtlMs,
        int pollMs, int natKeepaliveMs, int maxChunks, long snapshotHandle, byte[] pathName, int pathTimeoutMs,
        long deviceToken, boolean temporaryName);
    private static native long nativeCreateMeshSignalRuntime(long handle, long identityToken, long account,
        boolean domain, byte[] token, String host, String port, String source, String target,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] peerAddress, int peerPort, int flags,
        byte[] stunAddress, int stunPort, int signalTimeoutMs, int retryMs, int pollMs, int natKeepaliveMs,
        int sessionTtlMs, int maxChunks);
    private static native long nativeCreatePersistent(String endpoint, String directory, String languageTag);
    private static native CurrentUser nativeCurrentUser(long handle, long nowUnixSeconds);
    private static native Devices nativeDevices(long request);
    /**
     * The second argument is a reserved slot, and diagnosticsExportEnabled always passes 0.
     */
    private static native int nativeDiagnosticsExportEnabled(long handle, long reserved);
    private static native int nativeEnableAccountStore(long handle, byte[] directory, NativeProfile.Crypto keyStore);
    private static native NativeServiceCatalog.Endpoint nativeGet(long handle, String id, long nowUnixSeconds);
    private static native NativeServiceCatalog.Info nativeInfo(long handle);
    private static native LanguageInfo nativeLanguageInfo(long handle, long nowUnixSeconds);
    private static native int nativeLineRefreshDue(long handle, long account, long server, int reason,
        byte[] directory, double lineBase);
    private static native int nativeLineRefreshResume(long handle, long account);
    private static native Link nativeLink(long handle, int linkKind, byte[] value, long nowUnixSeconds);
    public static native void nativeListenerCancel(long listener);
    public static native void nativeListenerClose(long listener);
    public static native byte[] nativeListenerEndpoint(long listener);
    public static native int nativeListenerRun(long listener, long timeoutMs);
    public static native long[] nativeListenerStats(long listener);
    private static native Value nativeLocalize(long handle, byte[] text, long nowUnixSeconds);
    private static native int nativeLogout(long handle);
    private static native MeshAccount nativeMeshAccount(long handle, long nowUnixSeconds);
    public static native void nativeMeshCancel(long connection);
    public static native void nativeMeshClose(long connection);
    public static native int nativeMeshConnect(long connection);
    private static native MeshEndpoint nativeMeshEndpointAt(long handle, int peerIndex, int endpointIndex,
        long generation);
    private static native int nativeMeshEndpointCount(long handle, int peerIndex, long generation);
    private static native long[] nativeMeshInfo(long handle);
    private static native String[] nativeMeshNatProbeServers(long handle);
    private static native int nativeMeshPageRefresh(long handle, boolean forced, boolean network, boolean blockedDevice);
    private static native MeshPeer nativeMeshPeerAt(long handle, int index, long generation);
    public static native int nativeMeshRead(long connection, ByteBuffer data, int offset, int length, int timeoutMs);
    private static native MeshRoute nativeMeshRouteAt(long handle, int peerIndex, int routeIndex, long generation);
    private static native int nativeMeshRouteCount(long handle, int peerIndex, long generation);
    public static native int nativeMeshRuntimeBlockDevice(long runtime, String device);
    public static native NativeMeshRuntime.BlockedDevice[] nativeMeshRuntimeBlockedDevices(long runtime);
    public static native void nativeMeshRuntimeCancel(long runtime);
    public static native void nativeMeshRuntimeClose(long runtime);
    public static native String nativeMeshRuntimeDeviceName(long runtime);
    public static native int nativeMeshRuntimeNetworkChange(long runtime, long network);
    public static native NativeMeshRuntime.Peer[] nativeMeshRuntimePeers(long runtime);
    public static native void nativeMeshRuntimeRefresh(long runtime);
    public static native int nativeMeshRuntimeRefreshOnce(long runtime);
    public static native NativeMeshRuntime.RelayPool nativeMeshRuntimeRelayPool(long runtime);
    public static native int nativeMeshRuntimeRemoveDevice(long runtime, String device);
    public static native int nativeMeshRuntimeRun(long runtime);
    public static native int nativeMeshRuntimeSelectRelay(long runtime, long relay);
    public static native long[] nativeMeshRuntimeStats(long runtime);
    public static native int nativeMeshRuntimeUnblockDevice(long runtime, long device);
    private static native MeshSignal nativeMeshSignalAt(long request, int index);
    private static native int nativeMeshSignalCount(long request);
    public static native void nativeMeshSignalRuntimeCancel(long runtime);
    public static native void nativeMeshSignalRuntimeClose(long runtime);
    public static native int nativeMeshSignalRuntimeNetworkChange(long runtime, long network);
    public static native NativeMeshSignalRuntime.Candidate nativeMeshSignalRuntimePrepare(long runtime, long timeoutMs);
    public static native long[] nativeMeshSignalRuntimeStats(long runtime);
    public static native long[] nativeMeshStats(long connection);
    public static native int nativeMeshWrite(long connection, ByteBuffer data, int offset, int length, int timeoutMs);
    public static native void nativeMultiplexerCancel(long multiplexer);
    public static native void nativeMultiplexerClose(long multiplexer);
    public static native int nativeMultiplexerCloseSession(long multiplexer, long session);
    public static native int nativeMultiplexerConnect(long multiplexer);
    public static native int nativeMultiplexerEcho(long multiplexer, byte[] datagram, byte[] serviceName);
    public static native int nativeMultiplexerOpen(long multiplexer, String service, int timeoutMs, long[] openedSession);
    public static native int nativeMultiplexerOpenDatagram(long multiplexer, String service, int timeoutMs,
        long[] openedSession);
    public static native int nativeMultiplexerPublishService(long multiplexer, long serviceHandle);
    public static native int nativeMultiplexerPublishTun(long multiplexer, long tunHandle);
    public static native void nativeMultiplexerSocketClose(int descriptor);
    public static native long[] nativeMultiplexerStats(long multiplexer);
    public static native int nativeMultiplexerStreamStatus(long multiplexer, long session);
    private static native Plan nativePlanAt(long handle, int index, long generation);
    private static native long[] nativePlansInfo(long handle);
    /**
     * action selects the operation: 0 plain, 1 login, 2 signup, 3 logout, 13 account deletion, 16
     * device reset. login and credential are null for actions that do not use them.
     */
    private static native long nativePrepare(long handle, byte[] address, int port, byte[] roots, int timeoutMs,
        int maxResponseBytes, NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags, int action, byte[] login, byte[] credential,
        String peerIdentity, boolean peerIdentityRequired);
    private static native long[] nativePrepareLineRefresh(long handle, long account, long server, int reason,
        byte[] directory, double lineBase, byte[] address, int port, byte[] roots, int timeoutMs,
        NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues, String peerIdentity,
        boolean peerIdentityRequired);
    private static native long nativePrepareListener(long handle, long listenerHandle, long account,
        long identityToken, String token, boolean domain, String alias, String host, String port,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs, NativeTun.SocketProtector protector);
    private static native long nativePrepareMesh(long handle, long account, long identityToken, String directory,
        boolean domain, String alias, String host, String port, byte[] routeAddress, int routePort, byte[] roots,
        int timeoutMs, NativeTun.SocketProtector protector, String[] headerNames, String[] headerValues,
        byte[] peerAddress, int peerPort, int flags);
    private static native long nativePrepareMeshConnection(long handle, long account, long target,
        long identityToken, String token, String host, int timeoutMs, int maxResponseBytes,
        NativeTun.SocketProtector protector);
    private static native long nativePrepareMeshSignal(long handle, int kind, long account, String token,
        String host, String source, String target, byte[] payload, long sequence, int page, long[] ids,
        byte[] routeAddress, int routePort, byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] peerAddress, int peerPort, int flags);
    private static native long nativePrepareMultiplexer(long handle, long account, long target, long identityToken,
        String token, int signalTimeoutMs, int negotiationTimeoutMs, int connectTimeoutMs,
        NativeTun.SocketProtector protector);
    private static native long nativePreparePathMultiplexer(long handle, long signalRuntime, long account,
        long target, String token, String host, int signalTimeoutMs, int negotiationTimeoutMs,
        int connectTimeoutMs, long profileHandle, boolean requireProfile);
    /**
     * product selects the operation: 11 plans, 12 feedback, 15 devices.
     */
    private static native long nativePrepareProduct(long handle, int product, int purchaseKind, byte[] message,
        byte[] address, int port, byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, String peerIdentity, boolean peerIdentityRequired);
    /**
     * action 4 lists a page, with id as the page number, and action 5 targets a server id.
     */
    private static native long nativePrepareServer(long handle, int action, long id, byte[] payload,
        byte[] address, int port, byte[] roots, int timeoutMs, NativeTun.SocketProtector protector,
        String[] headerNames, String[] headerValues, byte[] peerAddress, int peerPort, int flags,
        String peerIdentity, boolean peerIdentityRequired);
    private static native long nativePrepareServerMode(long handle, long server, int mode, byte[] address, int port,
        byte[] roots, int timeoutMs, NativeTun.SocketProtector protector, String[] headerNames,
        String[] headerValues, String peerIdentity, boolean peerIdentityRequired);
    /**
     * Returns a status in slot 0, or four slots of profile, account, server and selection, or
     * null.
     */
    private static native long[] nativeProfileSelectionLoad(long handle, long account, byte[] directory,
        NativeProfile.Crypto keyStore);
    private static native long nativeProfileSelectionSave(long handle, long account, long server, long profile,
        byte[] directory, NativeProfile.Crypto keyStore);
    /**
     * A zero profile with save false loads, and a nonzero profile with save true stores.
     */
    private static native long nativeProfileStore(long handle, long account, long profile, byte[] directory,
        NativeProfile.Crypto keyStore, boolean save);
    private static native long nativeReconfigureProfile(long handle, long account, long profile, byte[] profileJson,
        boolean mergeServerRules);
    private static native boolean nativeRecoveryPending(long handle);
    private static native int nativeRefreshLocalServiceMesh(long handle, long serviceToken, long account,
        long ownerAccount, long identityToken, String alias, int kind, int mtu, int inboundConcurrency,
        boolean isolateCache);
    private static native int nativeRefreshMeshTun(long handle, long tunToken, long account, long ownerAccount,
        long identityToken, String alias, int kind, int mtu, int inboundConcurrency, boolean isolateCache);
    private static native void nativeRequestClose(long request);
    private static native byte[] nativeRequestMessage(long request);
    private static native String nativeRequestRoute(long request);
    private static native int nativeReset(long handle);
    private static native long[] nativeResult(long request);
    private static native Rules nativeRules(long handle, long nowUnixSeconds);
    private static native long[] nativeRun(long request);
    private static native int nativeSelectMeshStorage(long handle, String privateDirectory, String fallbackDirectory,
        String name);
    private static native Server nativeServerAt(long handle, int index, long generation);
    private static native long[] nativeServersInfo(long handle);
    private static native int nativeSetGeoIPDatabase(long handle, byte[] databasePath);
    private static native int nativeSetLanguage(long handle, String identifier);
    private static native int nativeStoreStatus(long handle);
    private static native Subscription nativeSubscription(long handle, double unixSeconds, long nowUnixSeconds);
    private static native long nativeSyncSavedRules(long handle, long account, byte[] directory,
        NativeProfile.Crypto keyStore);
    private static native long[] nativeTakeLine(long request, long profile);
    private static native long[] nativeTakeProfile(long request);
    private static native UpdateNotice nativeUpdateNotice(long handle, byte[] clientVersion, long nowUnixSeconds);
    private static native int nativeUseBundledRules(long handle);
    /**
     * Package-private rather than private, unlike the other client-handle natives.
     */
    static native int nativeUseRecovery(long handle, long recoveryHandle);
    private static native Value nativeValue(long handle, byte[] key, long nowUnixSeconds);
}
