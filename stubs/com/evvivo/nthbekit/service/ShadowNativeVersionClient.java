// Stand-in for the native half of com.evvivo.nthbekit.NativeVersionClient (library nthbekit_jni,
// not in the tree): the service client, its requests, snapshots, profile store and the Mesh
// statics. Requests are answered by the in-memory service (ServiceStandIn) instead of HTTPS; the
// handle, status and long[] layouts and the result constructors are the ones the kit's Java side
// reads. Mesh paths between devices are not carried: connections and multiplexers report the peer
// unreachable, while the Mesh runtime keeps its device name, peers (the account's other devices),
// blocked list and relay choice in memory.
package com.evvivo.nthbekit.service;

import com.evvivo.nthbekit.device.DeviceKeyStore;
import com.evvivo.nthbekit.service.ServiceStandIn.Account;
import com.evvivo.nthbekit.service.ServiceStandIn.Answer;
import com.evvivo.nthbekit.service.ServiceStandIn.Blocked;
import com.evvivo.nthbekit.service.ServiceStandIn.Device;
import com.evvivo.nthbekit.service.ServiceStandIn.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;

@Implements(className = "com.evvivo.nthbekit.NativeVersionClient", isInAndroidSdk = false)
public class ShadowNativeVersionClient {
    private static final String KIT = "com.evvivo.nthbekit.";
    private static final String CLIENT = KIT + "NativeVersionClient$";
    private static final String PROTECTOR = KIT + "NativeTun$SocketProtector";
    private static final String CRYPTO = KIT + "NativeProfile$Crypto";
    private static final int PLAIN = 0, LOGIN = 1, SIGNUP = 2, LOGOUT = 3, SERVERS = 4, SELECT = 5, LINE = 6,
            PLANS = 11, FEEDBACK = 12, DELETE = 13, DEVICES = 15, RESET = 16, MESH = 20, SIGNAL = 21,
            LISTENER = 22;

    /** One client handle: the device it stands for and the snapshots it has read. */
    static final class Client {
        final long device;
        String language = "en";
        long recovery;
        long owner;
        String geoIp;
        long[] serversInfo = {0, 0, 0, 0, 0};
        Object[] servers = new Object[0];
        long[] plansInfo = {0, 0, 0, 0, 0};
        Object[] plans = new Object[0];
        long meshAdmitted;
        /** The catalogue arrives with the first answered request; until then the client is not ready. */
        boolean ready;

        Client(long device) {
            this.device = device;
        }
    }

    static final class Request {
        final Client client;
        final int action;
        final long id;
        final byte[] login, credential, payload;
        volatile boolean cancelled;
        long[] result;
        String message;
        long[] profile;
        Object devices;
        Object[] signals;
        String source, target, network;
        long[] ids;

        Request(Client client, int action, long id, byte[] login, byte[] credential, byte[] payload) {
            this.client = client;
            this.action = action;
            this.id = id;
            this.login = login == null ? null : login.clone();
            this.credential = credential == null ? null : credential.clone();
            this.payload = payload == null ? null : payload.clone();
        }
    }

    /** A native profile: its JSON, as the service hands it out and the profile store keeps it. */
    public static final class Profile {
        public final JSONObject json;

        Profile(JSONObject json) {
            this.json = json;
        }
    }

    /** Something that blocks in Run until cancelled: a Mesh runtime or listener. */
    static class Runner {
        final CountDownLatch cancelled = new CountDownLatch(1);

        int run() {
            try {
                cancelled.await();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }

    static final class MeshRuntime extends Runner {
        final Client client;
        final long account;
        final String name;
        long relay;
        long generation = 1;

        MeshRuntime(Client client, long account, String name) {
            this.client = client;
            this.account = account;
            this.name = name;
        }

        /** The account's other devices, none once the runtime's device left it (under the service's lock). */
        List<Device> peers() {
            Account account = runtimeAccount(this);
            return account == null ? new ArrayList<>() : ShadowNativeVersionClient.peers(account, client);
        }

        /** The peers' names and mesh addresses, as the runtime lists its peers. */
        java.util.Map<String, String> peerAddresses() {
            ServiceStandIn service = ServiceStandIn.get();
            synchronized (service) {
                java.util.Map<String, String> addresses = new java.util.HashMap<>();
                for (Device peer : peers()) {
                    MeshRuntime other = running.get(peer.id);
                    addresses.put(other == null ? peer.name : other.name, virtualAddress(peer));
                }
                return addresses;
            }
        }

        @Override
        int run() {
            running.put(client.device, this);
            try {
                return super.run();
            } finally {
                running.remove(client.device, this);
            }
        }
    }

    /** The Mesh runtimes that run, by device: a peer whose runtime runs is reached through the relay. */
    static final java.util.Map<Long, MeshRuntime> running = new java.util.concurrent.ConcurrentHashMap<>();

    /** A Mesh path (connection, multiplexer, signal runtime): no peer is reachable from here. */
    static final class MeshPath extends Runner {
    }

    static Client client(long handle) {
        return ServiceStandIn.lookup(handle, Client.class);
    }

    /** The handle of a new profile holding this JSON. */
    public static long newProfile(JSONObject json) {
        return ServiceStandIn.register(new Profile(json));
    }

    /** The JSON of a profile handle, or null when it is not a profile of this stand-in. */
    public static JSONObject profile(long handle) {
        Profile profile = ServiceStandIn.lookup(handle, Profile.class);
        return profile == null ? null : profile.json;
    }

    // ---- client ---------------------------------------------------------------------------

    /** A service URL must be https with a host; null stands for the default service. */
    private static boolean validEndpoint(String endpoint) {
        if (endpoint == null) return true;
        try {
            URI uri = URI.create(endpoint);
            return "https".equals(uri.getScheme()) && uri.getHost() != null;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    @Implementation
    protected static long nativeCreate(String endpoint) {
        if (!validEndpoint(endpoint)) return 0;
        return ServiceStandIn.register(new Client(ServiceStandIn.get().device(null)));
    }

    /** A client whose session survives restarts: the same store directory is the same device. */
    @Implementation
    protected static long nativeCreatePersistent(String endpoint, String directory, String languageTag) {
        if (directory == null || !validEndpoint(endpoint)) return 0;
        Client client = new Client(ServiceStandIn.get().device(directory));
        if (languageTag != null) client.language = languageTag;
        return ServiceStandIn.register(client);
    }

    @Implementation
    protected static void nativeClose(long handle) {
        ServiceStandIn.release(handle);
    }

    @Implementation
    protected static int nativeSetLanguage(long handle, String identifier) {
        Client client = client(handle);
        if (client == null || identifier == null || !identifier.matches("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*"))
            return ServiceStandIn.FAILED;
        client.language = identifier;
        return 0;
    }

    @Implementation
    protected static int nativeReset(long handle) {
        Client client = client(handle);
        if (client == null) return ServiceStandIn.FAILED;
        client.serversInfo = new long[] {0, 0, 0, 0, 0};
        client.servers = new Object[0];
        client.plansInfo = new long[] {0, 0, 0, 0, 0};
        client.plans = new Object[0];
        return 0;
    }

    @Implementation
    protected static int nativeLogout(long handle) {
        Client client = client(handle);
        if (client == null) return ServiceStandIn.FAILED;
        // Local sign-out: the device forgets its session; the service still counts the device.
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            service.sessions.remove(client.device);
        }
        return 0;
    }

    @Implementation
    protected static int nativeUseBundledRules(long handle) {
        return client(handle) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static int nativeUseRecovery(long handle, long recoveryHandle) {
        Client client = client(handle);
        if (client == null || ServiceStandIn.lookup(recoveryHandle, ShadowNativeServiceRecovery.Store.class) == null)
            return ServiceStandIn.FAILED;
        client.recovery = recoveryHandle;
        return 0;
    }

    @Implementation
    protected static int nativeBindSession(long handle, long ownerHandle) {
        Client client = client(handle);
        ShadowNativeSessionOwner.Owner owner = ServiceStandIn.lookup(ownerHandle, ShadowNativeSessionOwner.Owner.class);
        if (client == null || owner == null) return ServiceStandIn.FAILED;
        client.owner = ownerHandle;
        owner.device = client.device;
        return 0;
    }

    @Implementation
    protected static int nativeSetGeoIPDatabase(long handle, byte[] databasePath) {
        Client client = client(handle);
        if (client == null) return ServiceStandIn.FAILED;
        client.geoIp = Jni.text(databasePath);
        return 0;
    }

    @Implementation
    protected static int nativeStoreStatus(long handle) {
        return client(handle) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static int nativeAccountStoreStatus(long handle) {
        return client(handle) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static int nativeLineRefreshDue(long handle, long account, long server, int reason,
            byte[] directory, double lineBase) {
        // The service hands out lines that stay valid: a refresh is due only for a line the tunnel
        // found failing (reason 2).
        return client(handle) == null ? ServiceStandIn.FAILED : reason == 2 ? 1 : 0;
    }

    @Implementation
    protected static int nativeLineRefreshResume(long handle, long account) {
        return client(handle) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static int nativeSelectMeshStorage(long handle, String privateDirectory, String fallbackDirectory,
            String name) {
        if (client(handle) == null) return ServiceStandIn.FAILED;
        return new File(privateDirectory).isDirectory() || new File(privateDirectory).mkdirs() ? 0 : 1;
    }

    @Implementation
    protected static boolean nativeRecoveryPending(long handle) {
        return false;
    }

    @Implementation
    protected static int nativeDiagnosticsExportEnabled(long handle, long reserved) {
        return client(handle) == null ? ServiceStandIn.FAILED : 1;
    }

    @Implementation
    protected static String nativeAccountCacheKey(long handle, long account, String key) {
        Client client = client(handle);
        if (client == null || key == null) return null;
        return ServiceStandIn.hex(ServiceStandIn.sha256().digest(
                Jni.utf8(client.device + "|" + account + "|" + key)));
    }

    @Implementation
    protected static int nativeEnableAccountStore(long handle, byte[] directory,
            @ClassName(CRYPTO) Object keyStore) {
        if (client(handle) == null || keyStore == null) return ServiceStandIn.FAILED;
        File store = new File(Jni.text(directory));
        return store.isDirectory() || store.mkdirs() ? 0 : -9;
    }

    // ---- snapshots ------------------------------------------------------------------------

    /** A snapshot of the client's session, built under the service's lock (account null when signed out). */
    private static Object snapshot(long handle, BiFunction<ServiceStandIn, Account, Object> build) {
        Client client = client(handle);
        if (client == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            return build.apply(service, service.session(client.device));
        }
    }

    @Implementation
    protected static Object nativeAccountView(long handle, double unixSeconds, long nowUnixSeconds) {
        return snapshot(handle, (service, account) -> {
            double now = unixSeconds > 0 ? unixSeconds : ServiceStandIn.now();
            if (account == null)
                return Jni.newObject(CLIENT + "AccountView", ServiceStandIn.AUTHENTICATION_REQUIRED, false, 0.0, 0.0,
                        service.generation, 0L, 0L, "", "", "", "", "", "", "");
            JSONObject plan = service.plan(account.plan);
            JSONObject server = service.server(account.server);
            boolean active = account.active(now);
            return Jni.newObject(CLIENT + "AccountView", 0, active,
                    active ? (account.expiry - now) / 86_400.0 : 0.0, account.expiry, service.generation,
                    account.id, account.server, account.email, account.email.substring(0, account.email.indexOf('@')),
                    plan == null ? "" : plan.optString("description"), plan == null ? "" : plan.optString("name"),
                    server == null ? "" : server.optString("name"), server == null ? "" : server.optString("location"),
                    server == null ? "" : server.optString("iconUrl"));
        });
    }

    @Implementation
    protected static Object nativeSubscription(long handle, double unixSeconds, long nowUnixSeconds) {
        return snapshot(handle, (service, account) -> {
            double now = unixSeconds > 0 ? unixSeconds : ServiceStandIn.now();
            if (account == null)
                return Jni.newObject(CLIENT + "Subscription", ServiceStandIn.AUTHENTICATION_REQUIRED, false, false,
                        false, 0, 0.0, 0.0, service.generation);
            boolean active = account.active(now);
            return Jni.newObject(CLIENT + "Subscription", 0, active, true, active, active ? 1 : 0, account.expiry,
                    active ? (account.expiry - now) / 86_400.0 : 0.0, service.generation);
        });
    }

    @Implementation
    protected static Object nativeCurrentUser(long handle, long nowUnixSeconds) {
        Client client = client(handle);
        return snapshot(handle, (service, account) -> {
            // The user of the session the client keeps on disk, also of one the service has since
            // ended: the service tells the client so only in the answer to a request, and the
            // client then forgets it (nativeRun).
            if (account == null && service.sessionEnded(client.device))
                account = service.accounts.get(service.sessions.get(client.device));
            if (account == null)
                return Jni.newObject(CLIENT + "CurrentUser", ServiceStandIn.AUTHENTICATION_REQUIRED, service.generation,
                        new byte[0]);
            try {
                JSONObject user = new JSONObject().put("id", account.id).put("email", account.email)
                        .put("plan", account.plan).put("expiry", account.expiry).put("server", account.server);
                return Jni.newObject(CLIENT + "CurrentUser", 0, service.generation, Jni.utf8(user.toString()));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        });
    }

    @Implementation
    protected static Object nativeMeshAccount(long handle, long nowUnixSeconds) {
        return snapshot(handle, (service, account) -> account == null
                ? Jni.newObject(CLIENT + "MeshAccount", ServiceStandIn.AUTHENTICATION_REQUIRED, service.generation,
                        0L, "", new byte[0])
                : Jni.newObject(CLIENT + "MeshAccount", 0, service.generation, account.id, "mesh-" + account.id,
                        ServiceStandIn.sha256().digest(Jni.utf8("mesh|" + account.id))));
    }

    @Implementation
    protected static Object nativeValue(long handle, byte[] key, long nowUnixSeconds) {
        if (client(handle) == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        String value = service.data.optJSONObject("values").optString(Jni.text(key), null);
        return value == null
                ? Jni.newObject(CLIENT + "Value", ServiceStandIn.NOT_FOUND, 0, service.generation, new byte[0])
                : Jni.newObject(CLIENT + "Value", 0, 1, service.generation, Jni.utf8(value));
    }

    @Implementation
    protected static Object nativeLocalize(long handle, byte[] text, long nowUnixSeconds) {
        // The service has no translation tables: a text stands for itself in every language.
        if (client(handle) == null) return null;
        return Jni.newObject(CLIENT + "Value", 0, 1, ServiceStandIn.get().generation, text.clone());
    }

    @Implementation
    protected static Object nativeLink(long handle, int linkKind, byte[] value, long nowUnixSeconds) {
        if (client(handle) == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        String uri = service.data.optJSONObject("links").optString(Integer.toString(linkKind), null);
        return uri == null
                ? Jni.newObject(CLIENT + "Link", ServiceStandIn.NOT_FOUND, false, service.generation, "")
                : Jni.newObject(CLIENT + "Link", 0, true, service.generation, uri);
    }

    @Implementation
    protected static Object nativeUpdateNotice(long handle, byte[] clientVersion, long nowUnixSeconds) {
        if (client(handle) == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        String latest = service.release().optString("version");
        return Jni.newObject(CLIENT + "UpdateNotice", 0, compareVersions(latest, Jni.text(clientVersion)) > 0,
                service.generation, latest);
    }

    @Implementation
    protected static Object nativeRules(long handle, long nowUnixSeconds) {
        if (client(handle) == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        byte[] bytes = Jni.utf8(rulesText(service));
        return Jni.newObject(CLIENT + "Rules", 0, 1, service.generation, md5(bytes), bytes);
    }

    @Implementation
    protected static Object nativeLanguageInfo(long handle, long nowUnixSeconds) {
        Client client = client(handle);
        if (client == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        JSONArray languages = service.data.optJSONArray("languages");
        return Jni.newObject(CLIENT + "LanguageInfo", 0, languages.length(), service.generation, client.language,
                md5(Jni.utf8(languages.toString())));
    }

    /** A catalogue endpoint: a server of the catalogue by its id, valid for a day. */
    @Implementation
    protected static Object nativeGet(long handle, String id, long nowUnixSeconds) {
        Client client = client(handle);
        if (client == null || !client.ready || !id.matches("[0-9]{1,18}")) return null;
        JSONObject server = ServiceStandIn.get().server(Long.parseLong(id));
        if (server == null) return null;
        return Jni.newObject(KIT + "NativeServiceCatalog$Endpoint", id,
                server.optString("host") + ":" + server.optInt("port"), nowUnixSeconds + 86_400L);
    }

    @Implementation
    protected static Object nativeInfo(long handle) {
        Client client = client(handle);
        return client == null ? null : Jni.newObject(KIT + "NativeServiceCatalog$Info", client.ready);
    }

    // ---- requests -------------------------------------------------------------------------

    @Implementation
    protected static long nativePrepare(long handle, byte[] address, int port, byte[] roots, int timeoutMs,
            int maxResponseBytes, @ClassName(PROTECTOR) Object protector, String[] headerNames,
            String[] headerValues, byte[] peerAddress, int peerPort, int flags, int action, byte[] login,
            byte[] credential, String peerIdentity, boolean peerIdentityRequired) {
        Client client = client(handle);
        if (client == null || roots == null || roots.length == 0 || (port < 0 || port > 65535)) return 0;
        if (action != PLAIN && action != LOGIN && action != SIGNUP && action != LOGOUT && action != DELETE
                && action != RESET) return 0;
        if ((action == LOGIN || action == SIGNUP) && (login == null || credential == null)) return 0;
        if (action == DELETE && credential == null) return 0;
        return ServiceStandIn.register(new Request(client, action, 0, login, credential, null));
    }

    @Implementation
    protected static long nativePrepareServer(long handle, int action, long id, byte[] payload, byte[] address,
            int port, byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector, String[] headerNames,
            String[] headerValues, byte[] peerAddress, int peerPort, int flags, String peerIdentity,
            boolean peerIdentityRequired) {
        Client client = client(handle);
        if (client == null || (action != SERVERS && action != SELECT)) return 0;
        Request request = new Request(client, action, id, null, null, payload);
        if (action == SELECT) request.ids = new long[] {modeOf(client)};
        return ServiceStandIn.register(request);
    }

    @Implementation
    protected static long nativePrepareServerMode(long handle, long server, int mode, byte[] address, int port,
            byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector, String[] headerNames,
            String[] headerValues, String peerIdentity, boolean peerIdentityRequired) {
        Client client = client(handle);
        if (client == null || mode < 0 || mode > 2) return 0;
        Request request = new Request(client, SELECT, server, null, null, null);
        request.ids = new long[] {mode};
        return ServiceStandIn.register(request);
    }

    @Implementation
    protected static long nativePrepareProduct(long handle, int product, int purchaseKind, byte[] message,
            byte[] address, int port, byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector,
            String[] headerNames, String[] headerValues, String peerIdentity, boolean peerIdentityRequired) {
        Client client = client(handle);
        if (client == null || (product != PLANS && product != FEEDBACK && product != DEVICES)) return 0;
        if (product == FEEDBACK && message == null) return 0;
        return ServiceStandIn.register(new Request(client, product, purchaseKind, null, null, message));
    }

    @Implementation
    protected static long[] nativePrepareLineRefresh(long handle, long account, long server, int reason,
            byte[] directory, double lineBase, byte[] address, int port, byte[] roots, int timeoutMs,
            @ClassName(PROTECTOR) Object protector, String[] headerNames, String[] headerValues,
            String peerIdentity, boolean peerIdentityRequired) {
        // Lines handed out by the service never expire: only a failing one (reason 2) is asked anew.
        Client client = client(handle);
        if (client == null) return new long[] {ServiceStandIn.FAILED, 0};
        return new long[] {0, reason == 2 ? ServiceStandIn.register(new Request(client, LINE, server, null, null, null)) : 0};
    }

    @Implementation
    protected static long nativePrepareMesh(long handle, long account, long identityToken, String directory,
            boolean domain, String alias, String host, String port, byte[] routeAddress, int routePort,
            byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector, String[] headerNames,
            String[] headerValues, byte[] peerAddress, int peerPort, int flags) {
        Client client = client(handle);
        return client == null ? 0 : ServiceStandIn.register(new Request(client, MESH, account, null, null, null));
    }

    @Implementation
    protected static long nativePrepareListener(long handle, long listenerHandle, long account,
            long identityToken, String token, boolean domain, String alias, String host, String port,
            byte[] routeAddress, int routePort, byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector) {
        Client client = client(handle);
        if (client == null || ServiceStandIn.lookup(listenerHandle, Runner.class) == null) return 0;
        return ServiceStandIn.register(new Request(client, LISTENER, account, null, null, null));
    }

    @Implementation
    protected static long nativePrepareMeshSignal(long handle, int kind, long account, String token, String host,
            String source, String target, byte[] payload, long sequence, int page, long[] ids, byte[] routeAddress,
            int routePort, byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector,
            String[] headerNames, String[] headerValues, byte[] peerAddress, int peerPort, int flags) {
        Client client = client(handle);
        if (client == null || kind < 0 || kind > 2 || (kind == 0 && payload == null) || (kind == 2 && ids == null))
            return 0;
        Request request = new Request(client, SIGNAL, kind, null, null, payload);
        request.source = source;
        request.target = target;
        request.network = host;
        request.ids = ids == null ? null : ids.clone();
        return ServiceStandIn.register(request);
    }

    @Implementation
    protected static void nativeCancel(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        if (value != null) value.cancelled = true;
    }

    @Implementation
    protected static void nativeRequestClose(long request) {
        ServiceStandIn.release(request);
    }

    @Implementation
    protected static long[] nativeResult(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        return value == null || value.result == null ? null : value.result.clone();
    }

    @Implementation
    protected static byte[] nativeRequestMessage(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        return value == null || value.message == null ? null : Jni.utf8(value.message);
    }

    @Implementation
    protected static String nativeRequestRoute(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        // The stand-in is reached at its normal address on the first attempt.
        return value == null || value.result == null ? null : "1 1";
    }

    @Implementation
    protected static long[] nativeTakeProfile(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        if (value == null || value.profile == null) return null;
        long[] taken = value.profile;
        value.profile = null;
        return taken;
    }

    @Implementation
    protected static long[] nativeTakeLine(long request, long profile) {
        // An answered request for a failing line gives the same node's next line (the current
        // profile with its line number raised, routing kept); otherwise the line is held.
        Request value = ServiceStandIn.lookup(request, Request.class);
        if (value == null) return null;
        JSONObject current = profile(profile);
        if (value.action != LINE || value.result == null || value.result[0] != 0 || current == null)
            return new long[] {0, 2, 0};
        try {
            JSONObject next = new JSONObject(current.toString()).put("line", current.optInt("line") + 1);
            return new long[] {0, 1, newProfile(next)};
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Implementation
    protected static Object nativeDevices(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        return value == null ? null : value.devices;
    }

    @Implementation
    protected static int nativeMeshSignalCount(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        return value == null || value.signals == null ? ServiceStandIn.NOT_FOUND : value.signals.length;
    }

    @Implementation
    protected static Object nativeMeshSignalAt(long request, int index) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        return value == null || value.signals == null || index < 0 || index >= value.signals.length
                ? null : value.signals[index];
    }

    /** Answers one request from the service; blocks only for the time the service takes. */
    @Implementation
    protected static long[] nativeRun(long request) {
        Request value = ServiceStandIn.lookup(request, Request.class);
        if (value == null || value.result != null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        int failure = 0;
        Answer answer;
        synchronized (service) {
            if (value.cancelled) {
                answer = ServiceStandIn.fail(ServiceStandIn.CANCELLED, 0, "Request cancelled");
            } else if (ShadowNativeServiceRecovery.offline(value.client.recovery)) {
                failure = ServiceStandIn.FAILURE_OFFLINE;
                answer = ServiceStandIn.fail(ServiceStandIn.UNREACHABLE, 0, "The network is offline");
            } else {
                answer = answer(service, value);
                // A session another device ended: the client is told so and forgets it.
                if (answer.status == ServiceStandIn.AUTHENTICATION_REQUIRED && service.sessionEnded(value.client.device)) {
                    service.sessions.remove(value.client.device);
                    answer = ServiceStandIn.fail(ServiceStandIn.AUTHENTICATION_REQUIRED, 401, "The session has ended");
                }
            }
            int sent = length(value.login) + length(value.credential) + length(value.payload);
            value.message = answer.message;
            if (answer.http == 200) value.client.ready = true;
            value.result = new long[] {answer.status, failure, answer.http, sent, 0, service.generation};
        }
        return value.result.clone();
    }

    private static Answer answer(ServiceStandIn service, Request request) {
        long device = request.client.device;
        switch (request.action) {
            case PLAIN:
                // A session another device ended is refused; nativeRun words the refusal.
                return service.sessionEnded(device) ? ServiceStandIn.signInFirst() : ServiceStandIn.ok();
            case LOGIN:
                return service.signIn(device, Jni.text(request.login), request.credential);
            case SIGNUP:
                return service.register(device, Jni.text(request.login), request.credential);
            case LOGOUT:
                service.close(device);
                return ServiceStandIn.ok();
            case DELETE:
                return service.delete(device, request.credential);
            case RESET: {
                int[] removed = new int[1];
                Answer answer = service.resetDevices(device, request.login == null ? null : Jni.text(request.login),
                        request.credential, removed);
                if (answer.ok()) request.devices = devices(service, request.client, removed[0]);
                return answer;
            }
            case DEVICES: {
                if (service.session(device) == null) return ServiceStandIn.signInFirst();
                request.devices = devices(service, request.client, 0);
                return ServiceStandIn.ok();
            }
            case SERVERS:
                return page(service, request.client, service.servers(), "servers", (int) request.id, true);
            case PLANS:
                return page(service, request.client, service.plans(), "plans", (int) request.id, false);
            case SELECT: {
                Answer answer = service.selectServer(device, request.id, (int) request.ids[0]);
                if (answer.ok()) {
                    Account account = service.session(device);
                    request.profile = new long[] {newProfile(serverProfile(service, account)), account.id,
                            account.server, 1};
                }
                return answer;
            }
            case FEEDBACK:
                return service.feedback(device, request.payload);
            case LINE:
            case MESH:
            case LISTENER:
                return service.session(device) == null ? ServiceStandIn.signInFirst() : ServiceStandIn.ok();
            case SIGNAL:
                return signal(service, request);
            default:
                return ServiceStandIn.fail(ServiceStandIn.NOT_FOUND, 404, "Unknown request");
        }
    }

    private static Answer page(ServiceStandIn service, Client client, JSONArray rows, String catalogue, int page,
            boolean servers) {
        if (page < 1) return ServiceStandIn.fail(ServiceStandIn.FAILED, 400, "Pages start at 1");
        int size = service.pageSize(catalogue);
        // The client's catalogue holds every page read so far: page n gives the rows of pages 1..n.
        int from = 0;
        int to = Math.min(page * size, rows.length());
        Object[] built = Jni.newArray(CLIENT + (servers ? "Server" : "Plan"), to - from);
        for (int index = from; index < to; index++)
            built[index - from] = servers ? server(rows.optJSONObject(index)) : plan(rows.optJSONObject(index));
        Account account = service.session(client.device);
        long[] info = {built.length, page, to >= rows.length() ? 1 : 0, ++service.generation,
                account == null ? 0 : account.id};
        if (servers) {
            client.serversInfo = info;
            client.servers = built;
        } else {
            client.plansInfo = info;
            client.plans = built;
        }
        return ServiceStandIn.ok();
    }

    private static Object server(JSONObject row) {
        String message = row.optString("message");
        return Jni.newObject(CLIENT + "Server", row.optLong("id"), row.optInt("status"), message.isEmpty() ? 0 : 1,
                Jni.utf8(row.optString("name")), Jni.utf8(row.optString("host")),
                Jni.utf8(row.optString("location")), Jni.utf8(message), Jni.utf8(row.optString("messageUrl")),
                Jni.utf8(row.optString("iconUrl")), row.has("users"), row.optLong("users"));
    }

    private static Object plan(JSONObject row) {
        return Jni.newObject(CLIENT + "Plan", row.optLong("id"), 0, Jni.utf8(row.optString("name")),
                Jni.utf8(row.optString("description")), Jni.utf8(row.optString("price")),
                Jni.utf8(row.optString("sku")), Jni.utf8(row.optString("url")), Jni.utf8(row.optString("iconUrl")),
                Jni.utf8(row.optString("days")));
    }

    private static Object devices(ServiceStandIn service, Client client, int removed) {
        Account account = service.session(client.device);
        List<Device> rows = account == null ? new ArrayList<>() : new ArrayList<>(account.devices.values());
        Object[] built = Jni.newArray(CLIENT + "Device", rows.size());
        for (int index = 0; index < built.length; index++) {
            Device device = rows.get(index);
            built[index] = Jni.newObject(CLIENT + "Device", device.id, device.created, device.id == client.device,
                    Jni.utf8(device.name), Jni.utf8(device.brand));
        }
        Calendar monthEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        monthEnd.set(Calendar.DAY_OF_MONTH, 1);
        monthEnd.add(Calendar.MONTH, 1);
        return Jni.newObject(CLIENT + "Devices", built, account == null ? 0 : service.deviceLimit(account),
                service.data.optInt("freeResetsPerMonth", 3), account == null ? 0 : account.resetsLeft, 0,
                monthEnd.getTimeInMillis() / 1000L / 86_400L * 86_400L, removed, account != null, "");
    }

    private static Answer signal(ServiceStandIn service, Request request) {
        Account account = service.session(request.client.device);
        if (account == null) return ServiceStandIn.signInFirst();
        long now = ServiceStandIn.now();
        account.signals.removeIf(signal -> signal.expires < now);
        switch ((int) request.id) {
            case 0:
                service.signal(account, request.source, request.target, request.network, request.payload);
                break;
            case 1: {
                List<Object> rows = new ArrayList<>();
                for (Signal signal : account.signals)
                    if (java.util.Objects.equals(signal.target, request.target))
                        rows.add(Jni.newObject(CLIENT + "MeshSignal", signal.id, signal.expires, signal.source,
                                signal.target, "signal", signal.network == null ? "" : signal.network,
                                signal.payload.clone()));
                request.signals = rows.toArray(Jni.newArray(CLIENT + "MeshSignal", rows.size()));
                break;
            }
            default:
                for (long id : request.ids) account.signals.removeIf(signal -> signal.id == id);
        }
        return ServiceStandIn.ok();
    }

    // ---- catalogues -----------------------------------------------------------------------

    @Implementation
    protected static long[] nativeServersInfo(long handle) {
        Client client = client(handle);
        return client == null ? null : client.serversInfo.clone();
    }

    @Implementation
    protected static Object nativeServerAt(long handle, int index, long generation) {
        Client client = client(handle);
        return client == null ? null : row(client.servers, client.serversInfo, index, generation);
    }

    @Implementation
    protected static long[] nativePlansInfo(long handle) {
        Client client = client(handle);
        return client == null ? null : client.plansInfo.clone();
    }

    @Implementation
    protected static Object nativePlanAt(long handle, int index, long generation) {
        Client client = client(handle);
        return client == null ? null : row(client.plans, client.plansInfo, index, generation);
    }

    /** A row of the catalogue read last, while the caller reads that same reading (its generation). */
    private static Object row(Object[] rows, long[] info, int index, long generation) {
        return generation != info[3] || index < 0 || index >= rows.length ? null : rows[index];
    }

    // ---- profiles and the profile store ---------------------------------------------------

    static JSONObject serverProfile(ServiceStandIn service, Account account) {
        JSONObject server = service.server(account.server);
        try {
            return new JSONObject().put("server", account.server).put("name", server.optString("name"))
                    .put("host", server.optString("host")).put("port", server.optInt("port"))
                    .put("cipher", server.optString("cipher")).put("udp", server.optBoolean("udp", true))
                    .put("mode", account.mode).put("rules", new JSONArray(rulesLines(service)))
                    .put("rulesVersion", service.data.optJSONObject("rules").optLong("version"));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static int modeOf(Client client) {
        Account account = ServiceStandIn.get().session(client.device);
        return account == null ? 0 : account.mode;
    }

    @Implementation
    protected static long nativeProfileStore(long handle, long account, long profile, byte[] directory,
            @ClassName(CRYPTO) Object keyStore, boolean save) {
        if (client(handle) == null || keyStore == null) return ServiceStandIn.FAILED;
        File file = new File(Jni.text(directory), "profile-" + account);
        if (save) {
            JSONObject json = profile(profile);
            return json == null ? ServiceStandIn.FAILED : write(file, keyStore, json);
        }
        JSONObject json = read(file, keyStore);
        // pages: the program saves only server selections; a load reads the profile they hold.
        JSONObject selection = json == null ? read(selection(directory, account), keyStore) : null;
        if (selection != null) json = selection.optJSONObject("profile");
        return json == null ? 0 : newProfile(json);
    }

    @Implementation
    protected static long[] nativeProfileSelectionLoad(long handle, long account, byte[] directory,
            @ClassName(CRYPTO) Object keyStore) {
        if (client(handle) == null || keyStore == null) return null;
        JSONObject saved = read(selection(directory, account), keyStore);
        if (saved == null) return new long[] {-7, 0, 0, 0};
        JSONObject json = saved.optJSONObject("profile");
        return new long[] {newProfile(json), account, saved.optLong("server"), 1};
    }

    @Implementation
    protected static long nativeProfileSelectionSave(long handle, long account, long server, long profile,
            byte[] directory, @ClassName(CRYPTO) Object keyStore) {
        JSONObject json = profile(profile);
        if (client(handle) == null || keyStore == null || json == null) return ServiceStandIn.FAILED;
        try {
            return write(selection(directory, account), keyStore,
                    new JSONObject().put("server", server).put("profile", json));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The file of the account's saved server selection in the store directory. */
    private static File selection(byte[] directory, long account) {
        return new File(Jni.text(directory), "selection-" + account);
    }

    @Implementation
    protected static long nativeReconfigureProfile(long handle, long account, long profile, byte[] profileJson,
            boolean mergeServerRules) {
        JSONObject current = profile(profile);
        if (client(handle) == null || current == null) return 0;
        try {
            JSONObject changed = new JSONObject(current.toString());
            if (profileJson != null) {
                JSONObject settings = new JSONObject(Jni.text(profileJson));
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    changed.put(key, settings.get(key));
                }
            }
            if (mergeServerRules)
                changed.put("rules", ShadowNativeProfile.withServiceRules(changed, rulesLines(ServiceStandIn.get())));
            return newProfile(changed);
        } catch (JSONException rejected) {
            return 0;
        }
    }

    @Implementation
    protected static long nativeSyncSavedRules(long handle, long account, byte[] directory,
            @ClassName(CRYPTO) Object keyStore) {
        if (client(handle) == null) return ServiceStandIn.FAILED;
        return ServiceStandIn.get().data.optJSONObject("rules").optLong("version");
    }

    @Implementation
    protected static long nativeCreateMeshProfile(long handle, int kind) {
        if (client(handle) == null || kind <= 0) return ServiceStandIn.FAILED;
        try {
            return newProfile(new JSONObject().put("mesh", true).put("mtu", kind));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static long write(File file, Object keyStore, JSONObject json) {
        DeviceKeyStore.install();
        byte[] sealed = (byte[]) Jni.call(keyStore, "transform", true, Jni.utf8(json.toString()));
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), sealed);
            return 0;
        } catch (IOException failure) {
            return ServiceStandIn.FAILED;
        }
    }

    static JSONObject read(File file, Object keyStore) {
        if (!file.isFile()) return null;
        DeviceKeyStore.install();
        try {
            byte[] plain = (byte[]) Jni.call(keyStore, "transform", false, Files.readAllBytes(file.toPath()));
            return new JSONObject(Jni.text(plain));
        } catch (IOException | JSONException unreadable) {
            return null;
        }
    }

    // ---- Mesh: the account's other devices as peers -----------------------------------------

    @Implementation
    protected static long[] nativeMeshInfo(long handle) {
        Client client = client(handle);
        if (client == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            Account account = service.session(client.device);
            return new long[] {account == null ? 0 : peers(account, client).size(), service.generation,
                    account == null ? 0 : account.id};
        }
    }

    @Implementation
    protected static Object nativeMeshPeerAt(long handle, int index, long generation) {
        Client client = client(handle);
        if (client == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            Account account = service.session(client.device);
            if (account == null || generation != service.generation) return null;
            List<Device> peers = peers(account, client);
            if (index < 0 || index >= peers.size()) return null;
            Device peer = peers.get(index);
            byte[] key = new byte[65];
            key[0] = 4;
            System.arraycopy(ServiceStandIn.sha256().digest(Jni.utf8(peer.key())), 0, key, 1, 32);
            System.arraycopy(ServiceStandIn.sha256().digest(Jni.utf8(peer.key() + "|y")), 0, key, 33, 32);
            return Jni.newObject(CLIENT + "MeshPeer", 0, 0, false, peer.key(), peer.name, virtualAddress(peer), key);
        }
    }

    @Implementation
    protected static int nativeMeshEndpointCount(long handle, int peerIndex, long generation) {
        return client(handle) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static Object nativeMeshEndpointAt(long handle, int peerIndex, int endpointIndex, long generation) {
        return null;
    }

    @Implementation
    protected static int nativeMeshRouteCount(long handle, int peerIndex, long generation) {
        return client(handle) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static Object nativeMeshRouteAt(long handle, int peerIndex, int routeIndex, long generation) {
        return null;
    }

    @Implementation
    protected static String[] nativeMeshNatProbeServers(long handle) {
        if (client(handle) == null) return null;
        JSONArray servers = ServiceStandIn.get().data.optJSONArray("natProbe");
        String[] values = new String[servers.length()];
        for (int index = 0; index < values.length; index++) values[index] = servers.optString(index);
        return values;
    }

    @Implementation
    protected static int nativeMeshPageRefresh(long handle, boolean forced, boolean network, boolean blockedDevice) {
        Client client = client(handle);
        if (client == null) return ServiceStandIn.FAILED;
        // A refresh is admitted when asked for, or at most once every ten seconds otherwise.
        long now = System.currentTimeMillis();
        if (!forced && !network && !blockedDevice && now - client.meshAdmitted < 10_000) return 0;
        client.meshAdmitted = now;
        return 1;
    }

    static List<Device> peers(Account account, Client client) {
        List<Device> peers = new ArrayList<>();
        for (Device device : account.devices.values()) {
            if (device.id == client.device) continue;
            boolean blocked = false;
            for (Blocked entry : account.blocked) blocked |= entry.device.equals(device.key());
            if (!blocked) peers.add(device);
        }
        return peers;
    }

    static String virtualAddress(Device device) {
        return "10.88." + (device.id / 250 % 250) + "." + (device.id % 250 + 2);
    }

    @Implementation
    protected static long nativeCreateMeshRuntime(long handle, long identityToken, long tunToken, long localToken,
            long listenerToken, long account, String directory, boolean domain, String alias, String host,
            String port, String domainName, byte[] routeAddress, int routePort, byte[] roots, int timeoutMs,
            @ClassName(PROTECTOR) Object protector, String[] headerNames, String[] headerValues, byte[] stunAddress,
            int stunPort, int signalFlags, int signalTimeoutMs, int retryMs, int sessionTtlMs, int pollMs,
            int natKeepaliveMs, int maxChunks, long snapshotHandle, byte[] pathName, int pathTimeoutMs,
            long deviceToken, boolean temporaryName) {
        Client client = client(handle);
        if (client == null) return 0;
        Account signedIn = ServiceStandIn.get().session(client.device);
        // The runtime belongs to the signed-in account; the device name is the config's one.
        if (signedIn == null || signedIn.id != account || port == null || port.trim().isEmpty()) return 0;
        MeshRuntime runtime = new MeshRuntime(client, account, port.trim());
        // A runtime on a tun serves its peers' names there.
        if (tunToken != 0) com.evvivo.nthbekit.engine.ShadowNativeTun.meshPeers(tunToken, runtime::peerAddresses);
        return ServiceStandIn.register(runtime);
    }

    static MeshRuntime runtime(long runtime) {
        return ServiceStandIn.lookup(runtime, MeshRuntime.class);
    }

    static Account runtimeAccount(MeshRuntime runtime) {
        Account account = runtime == null ? null : ServiceStandIn.get().accounts.get(runtime.account);
        return account == null || !account.devices.containsKey(runtime.client.device) ? null : account;
    }

    @Implementation
    protected static int nativeMeshRuntimeRun(long runtime) {
        MeshRuntime value = runtime(runtime);
        return value == null ? ServiceStandIn.FAILED : value.run();
    }

    @Implementation
    protected static int nativeMeshRuntimeRefreshOnce(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return ServiceStandIn.FAILED;
        if (runtimeAccount(value) == null) return ServiceStandIn.AUTHENTICATION_REQUIRED;
        value.generation++;
        return 0;
    }

    @Implementation
    protected static void nativeMeshRuntimeRefresh(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value != null) value.generation++;
    }

    @Implementation
    protected static void nativeMeshRuntimeCancel(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value != null) value.cancelled.countDown();
    }

    @Implementation
    protected static void nativeMeshRuntimeClose(long runtime) {
        nativeMeshRuntimeCancel(runtime);
        ServiceStandIn.release(runtime);
    }

    @Implementation
    protected static int nativeMeshRuntimeNetworkChange(long runtime, long network) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return ServiceStandIn.FAILED;
        value.generation++;
        return 0;
    }

    @Implementation
    protected static long[] nativeMeshRuntimeStats(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            long[] stats = new long[17];
            List<Device> peers = value.peers();
            stats[0] = running.get(value.client.device) == value ? 1 : 0;
            stats[1] = peers.size();
            for (Device peer : peers) if (running.containsKey(peer.id)) stats[5]++;
            stats[9] = value.generation;
            return stats;
        }
    }

    @Implementation
    protected static Object nativeMeshRuntimePeers(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            List<Device> peers = value.peers();
            Object[] rows = Jni.newArray(KIT + "NativeMeshRuntime$Peer", peers.size());
            for (int index = 0; index < rows.length; index++) {
                Device peer = peers.get(index);
                // A peer whose own runtime runs is connected through the relay under the name it
                // gave its runtime; any other is known to the account and offline.
                MeshRuntime other = running.get(peer.id);
                rows[index] = Jni.newObject(KIT + "NativeMeshRuntime$Peer",
                        other == null ? 0 : 5, other == null ? 0 : 3, 0, 0L, 0L, 0L,
                        Jni.utf8(peer.key()), Jni.utf8(other == null ? peer.name : other.name), new byte[0], 0, 0, 0, 1,
                        Jni.utf8(virtualAddress(peer)), new byte[0], 1);
            }
            return rows;
        }
    }

    @Implementation
    protected static Object nativeMeshRuntimeRelayPool(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return null;
        JSONArray relays = ServiceStandIn.get().data.optJSONArray("relays");
        Object[] rows = Jni.newArray(KIT + "NativeMeshRuntime$PoolRelay", relays.length());
        for (int index = 0; index < rows.length; index++) {
            JSONObject relay = relays.optJSONObject(index);
            rows[index] = Jni.newObject(KIT + "NativeMeshRuntime$PoolRelay", relay.optLong("id"), true,
                    relay.optInt("port"), relay.optInt("load"), Jni.utf8(relay.optString("name")),
                    Jni.utf8(relay.optString("host")), Jni.utf8(relay.optString("regionCode")),
                    Jni.utf8(relay.optString("regionName")), Jni.utf8(relay.optString("location")),
                    Jni.utf8(relay.optString("icon")));
        }
        // Choice 0 is automatic: the least loaded relay is the one in use.
        long current = value.relay;
        for (int index = 0; current == 0 && index < relays.length(); index++)
            if (index == 0 || relays.optJSONObject(index).optInt("load") < relays.optJSONObject(0).optInt("load"))
                current = relays.optJSONObject(index).optLong("id");
        return Jni.newObject(KIT + "NativeMeshRuntime$RelayPool", rows, value.relay, current);
    }

    @Implementation
    protected static int nativeMeshRuntimeSelectRelay(long runtime, long relay) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return ServiceStandIn.FAILED;
        if (relay != 0 && ServiceStandIn.find(ServiceStandIn.get().data.optJSONArray("relays"), relay) == null)
            return ServiceStandIn.NOT_FOUND;
        value.relay = relay;
        return 0;
    }

    @Implementation
    protected static String nativeMeshRuntimeDeviceName(long runtime) {
        MeshRuntime value = runtime(runtime);
        return value == null ? null : value.name;
    }

    @Implementation
    protected static Object nativeMeshRuntimeBlockedDevices(long runtime) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return null;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            Account account = runtimeAccount(value);
            List<Blocked> blocked = account == null ? new ArrayList<>() : account.blocked;
            Object[] rows = Jni.newArray(KIT + "NativeMeshRuntime$BlockedDevice", blocked.size());
            for (int index = 0; index < rows.length; index++) {
                Blocked entry = blocked.get(index);
                rows[index] = Jni.newObject(KIT + "NativeMeshRuntime$BlockedDevice", entry.id, entry.at,
                        Jni.utf8(entry.device), Jni.utf8(entry.name));
            }
            return rows;
        }
    }

    @Implementation
    protected static int nativeMeshRuntimeBlockDevice(long runtime, String device) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return ServiceStandIn.FAILED;
        Account account = runtimeAccount(value);
        if (account == null) return ServiceStandIn.AUTHENTICATION_REQUIRED;
        if (("device-" + value.client.device).equals(device)) return ServiceStandIn.PERMISSION_DENIED;
        synchronized (ServiceStandIn.get()) {
            for (Blocked entry : account.blocked) if (entry.device.equals(device)) return ServiceStandIn.ALREADY_BLOCKED;
        }
        // The device is listed under the name its own Mesh runtime gives, when one runs.
        MeshRuntime other = null;
        for (MeshRuntime entry : running.values()) if (device.equals("device-" + entry.client.device)) other = entry;
        return ServiceStandIn.get().block(account, device, other == null ? null : other.name) == null
                ? ServiceStandIn.NOT_FOUND : 0;
    }

    @Implementation
    protected static int nativeMeshRuntimeUnblockDevice(long runtime, long device) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return ServiceStandIn.FAILED;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            Account account = runtimeAccount(value);
            if (account == null) return ServiceStandIn.AUTHENTICATION_REQUIRED;
            return account.blocked.removeIf(entry -> entry.id == device) ? 0 : ServiceStandIn.NOT_FOUND;
        }
    }

    @Implementation
    protected static int nativeMeshRuntimeRemoveDevice(long runtime, String device) {
        MeshRuntime value = runtime(runtime);
        if (value == null) return ServiceStandIn.FAILED;
        ServiceStandIn service = ServiceStandIn.get();
        synchronized (service) {
            Account account = runtimeAccount(value);
            if (account == null) return ServiceStandIn.AUTHENTICATION_REQUIRED;
            // Removing a device signs it out of the account, which frees its place in the device limit.
            for (Device entry : account.devices.values())
                if (entry.key().equals(device) && entry.id != value.client.device) {
                    service.close(entry.id);
                    account.devices.remove(entry.id);
                    return 0;
                }
            return ServiceStandIn.NOT_FOUND;
        }
    }

    // ---- Mesh signal runtime, listener, connections and multiplexers ------------------------

    @Implementation
    protected static long nativeCreateMeshSignalRuntime(long handle, long identityToken, long account,
            boolean domain, byte[] token, String host, String port, String source, String target,
            byte[] routeAddress, int routePort, byte[] roots, int timeoutMs, @ClassName(PROTECTOR) Object protector,
            String[] headerNames, String[] headerValues, byte[] peerAddress, int peerPort, int flags,
            byte[] stunAddress, int stunPort, int signalTimeoutMs, int retryMs, int pollMs, int natKeepaliveMs,
            int sessionTtlMs, int maxChunks) {
        return signedIn(handle, account) ? ServiceStandIn.register(new MeshPath()) : 0;
    }

    @Implementation
    protected static long nativeCreateListener(long handle, long account, long ownerAccount, byte[] routeAddress,
            int routePort, String token, int listenTimeoutMs, int retryMs, int pollMs, byte[] roots, int timeoutMs,
            @ClassName(PROTECTOR) Object protector) {
        return signedIn(handle, account) ? ServiceStandIn.register(new Runner()) : 0;
    }

    @Implementation
    protected static long nativePrepareMeshConnection(long handle, long account, long target, long identityToken,
            String token, String host, int timeoutMs, int maxResponseBytes, @ClassName(PROTECTOR) Object protector) {
        return signedIn(handle, account) ? ServiceStandIn.register(new MeshPath()) : 0;
    }

    @Implementation
    protected static long nativePrepareMultiplexer(long handle, long account, long target, long identityToken,
            String token, int signalTimeoutMs, int negotiationTimeoutMs, int connectTimeoutMs,
            @ClassName(PROTECTOR) Object protector) {
        return signedIn(handle, account) ? ServiceStandIn.register(new MeshPath()) : 0;
    }

    @Implementation
    protected static long nativePreparePathMultiplexer(long handle, long signalRuntime, long account, long target,
            String token, String host, int signalTimeoutMs, int negotiationTimeoutMs, int connectTimeoutMs,
            long profileHandle, boolean requireProfile) {
        if (ServiceStandIn.lookup(signalRuntime, MeshPath.class) == null) return 0;
        return signedIn(handle, account) ? ServiceStandIn.register(new MeshPath()) : 0;
    }

    private static boolean signedIn(long handle, long account) {
        Client client = client(handle);
        Account signedIn = client == null ? null : ServiceStandIn.get().session(client.device);
        return signedIn != null && signedIn.id == account;
    }

    @Implementation
    protected static int nativeConfigureLocalServiceMesh(long handle, long serviceToken, long account,
            long ownerAccount, long identityToken, String alias, int kind, int mtu, int inboundConcurrency) {
        return signedIn(handle, account) ? 0 : ServiceStandIn.AUTHENTICATION_REQUIRED;
    }

    @Implementation
    protected static int nativeConfigureMeshTun(long handle, long tunToken, long account, long ownerAccount,
            long identityToken, String alias, int kind, int mtu, int inboundConcurrency) {
        return signedIn(handle, account) ? 0 : ServiceStandIn.AUTHENTICATION_REQUIRED;
    }

    @Implementation
    protected static int nativeRefreshLocalServiceMesh(long handle, long serviceToken, long account,
            long ownerAccount, long identityToken, String alias, int kind, int mtu, int inboundConcurrency,
            boolean isolateCache) {
        return signedIn(handle, account) ? 0 : ServiceStandIn.AUTHENTICATION_REQUIRED;
    }

    @Implementation
    protected static int nativeRefreshMeshTun(long handle, long tunToken, long account, long ownerAccount,
            long identityToken, String alias, int kind, int mtu, int inboundConcurrency, boolean isolateCache) {
        return signedIn(handle, account) ? 0 : ServiceStandIn.AUTHENTICATION_REQUIRED;
    }

    private static int cancel(long handle) {
        Runner runner = ServiceStandIn.lookup(handle, Runner.class);
        if (runner == null) return ServiceStandIn.FAILED;
        runner.cancelled.countDown();
        return 0;
    }

    private static void close(long handle) {
        cancel(handle);
        ServiceStandIn.release(handle);
    }

    private static long[] pathStats(long handle) {
        return ServiceStandIn.lookup(handle, Runner.class) == null ? null : new long[9];
    }

    /** A path operation: refused once cancelled, else the peer is unreachable from this stand-in. */
    private static int unreachable(long handle) {
        Runner runner = ServiceStandIn.lookup(handle, Runner.class);
        if (runner == null) return ServiceStandIn.FAILED;
        return runner.cancelled.getCount() == 0 ? ServiceStandIn.CANCELLED : ServiceStandIn.UNREACHABLE;
    }

    @Implementation
    protected static void nativeMeshSignalRuntimeCancel(long runtime) {
        cancel(runtime);
    }

    @Implementation
    protected static void nativeMeshSignalRuntimeClose(long runtime) {
        close(runtime);
    }

    @Implementation
    protected static int nativeMeshSignalRuntimeNetworkChange(long runtime, long network) {
        return ServiceStandIn.lookup(runtime, MeshPath.class) == null ? ServiceStandIn.FAILED : 0;
    }

    @Implementation
    protected static Object nativeMeshSignalRuntimePrepare(long runtime, long timeoutMs) {
        // No candidate path to a peer can be offered.
        return null;
    }

    @Implementation
    protected static long[] nativeMeshSignalRuntimeStats(long runtime) {
        return pathStats(runtime);
    }

    @Implementation
    protected static int nativeListenerRun(long listener, long timeoutMs) {
        Runner runner = ServiceStandIn.lookup(listener, Runner.class);
        return runner == null ? ServiceStandIn.FAILED : runner.run();
    }

    @Implementation
    protected static void nativeListenerCancel(long listener) {
        cancel(listener);
    }

    @Implementation
    protected static void nativeListenerClose(long listener) {
        close(listener);
    }

    @Implementation
    protected static byte[] nativeListenerEndpoint(long listener) {
        return null;
    }

    @Implementation
    protected static long[] nativeListenerStats(long listener) {
        return pathStats(listener);
    }

    @Implementation
    protected static int nativeMeshConnect(long connection) {
        return unreachable(connection);
    }

    @Implementation
    protected static int nativeMeshRead(long connection, ByteBuffer data, int offset, int length, int timeoutMs) {
        return unreachable(connection);
    }

    @Implementation
    protected static int nativeMeshWrite(long connection, ByteBuffer data, int offset, int length, int timeoutMs) {
        return unreachable(connection);
    }

    @Implementation
    protected static void nativeMeshCancel(long connection) {
        cancel(connection);
    }

    @Implementation
    protected static void nativeMeshClose(long connection) {
        close(connection);
    }

    @Implementation
    protected static long[] nativeMeshStats(long connection) {
        return pathStats(connection);
    }

    @Implementation
    protected static int nativeMultiplexerConnect(long multiplexer) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static void nativeMultiplexerCancel(long multiplexer) {
        cancel(multiplexer);
    }

    @Implementation
    protected static void nativeMultiplexerClose(long multiplexer) {
        close(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerCloseSession(long multiplexer, long session) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerEcho(long multiplexer, byte[] datagram, byte[] serviceName) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerOpen(long multiplexer, String service, int timeoutMs, long[] openedSession) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerOpenDatagram(long multiplexer, String service, int timeoutMs,
            long[] openedSession) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerPublishService(long multiplexer, long serviceHandle) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerPublishTun(long multiplexer, long tunHandle) {
        return unreachable(multiplexer);
    }

    @Implementation
    protected static void nativeMultiplexerSocketClose(int descriptor) {
        // Open never hands out a descriptor, so there is none to close.
    }

    @Implementation
    protected static long[] nativeMultiplexerStats(long multiplexer) {
        return pathStats(multiplexer);
    }

    @Implementation
    protected static int nativeMultiplexerStreamStatus(long multiplexer, long session) {
        return unreachable(multiplexer);
    }

    // ---- helpers --------------------------------------------------------------------------

    static List<String> rulesLines(ServiceStandIn service) {
        JSONArray lines = service.data.optJSONObject("rules").optJSONArray("lines");
        List<String> values = new ArrayList<>();
        for (int index = 0; index < lines.length(); index++) values.add(lines.optString(index));
        return values;
    }

    static String rulesText(ServiceStandIn service) {
        return String.join("\n", rulesLines(service));
    }

    static String md5(byte[] bytes) {
        try {
            return ServiceStandIn.hex(java.security.MessageDigest.getInstance("MD5").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Compares dotted version numbers part by part; "2.1.0" is newer than "2.0.13". */
    static int compareVersions(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            long x = index < a.length ? number(a[index]) : 0, y = index < b.length ? number(b[index]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static int length(byte[] value) {
        return value == null ? 0 : value.length;
    }
}
