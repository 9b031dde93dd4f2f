// Stand-in for the account and catalogue service that the kit's native client (nthbekit_jni)
// reaches over HTTPS at www.service.example: a server that can't be had. It is kept in memory,
// seeded from stubs/service-data.json (servers, plans, the current release, links, rules), and does
// the service's work: accounts with salted password hashes, device sessions counted against the
// plan's device limit, pages cut from the catalogues, the server choice kept per account, feedback
// checked and kept. No purchase ever completes here: checkout leaves an account unpaid. The native
// handles of all service shadows live in one table here.
package com.evvivo.nthbekit.service;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ServiceStandIn {
    /** Statuses the kit's Java side names (NativeVersionClient's constants) and plain failures. */
    public static final int OK = 0, FAILED = -1, NOT_FOUND = -4, CANCELLED = -3, UNREACHABLE = -2,
            AUTHENTICATION_REQUIRED = -13, PERMISSION_DENIED = -14, NAME_IN_USE = -15, PLAN_INACTIVE = -16,
            FAILURE_OFFLINE = 10;
    /** A Mesh block of a device the account already blocks (the app's bridge reads -8 so). */
    public static final int ALREADY_BLOCKED = -8;
    /** The status the app's account results read as the device limit (androidx.appcompat.widget.AccountResultHandler). */
    public static final int DEVICE_LIMIT = -4;
    private static final long DAY = 86_400L;

    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0x51000);
    private static ServiceStandIn instance;

    public final JSONObject data;
    /** Accounts by id, in the order they registered. */
    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** Feedback messages that passed the checks, oldest first. */
    public final List<Feedback> feedback = new ArrayList<>();
    /** Device ids of persistent clients, by their store directory: a restarted app is the same device. */
    final Map<String, Long> persistentDevices = new LinkedHashMap<>();
    /** Signed-in account of each device, by device id (the session the client keeps on disk). */
    final Map<Long, Long> sessions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextAccount = 1001, nextDevice = 1, nextBlocked = 1, nextSignal = 1, lastDevice;
    long generation = 1;

    private ServiceStandIn(JSONObject data) {
        this.data = data;
    }

    /** The one service of the process, seeded on first use. */
    public static synchronized ServiceStandIn get() {
        if (instance == null) instance = new ServiceStandIn(load());
        return instance;
    }

    /** Forgets every account, session and handle (between tests); the next use seeds again. */
    public static synchronized void reset() {
        instance = null;
        handles.clear();
        ShadowNativeVersionClient.running.clear();
    }

    private static JSONObject load() {
        File file = new File(System.getProperty("basedir", "."), "stubs/service-data.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException failure) {
            throw new IllegalStateException("Service data unreadable: " + file, failure);
        }
    }

    // ---- native handles -------------------------------------------------------------------

    public static long register(Object value) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, value);
        return handle;
    }

    /** The object behind a handle, or null when the handle is closed or of another kind. */
    public static <T> T lookup(long handle, Class<T> type) {
        Object value = handles.get(handle);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void release(long handle) {
        handles.remove(handle);
    }

    // ---- data -----------------------------------------------------------------------------

    public JSONArray servers() {
        return data.optJSONArray("servers");
    }

    public JSONArray plans() {
        return data.optJSONArray("plans");
    }

    public JSONObject release() {
        return data.optJSONObject("release");
    }

    public int pageSize(String catalogue) {
        return data.optJSONObject("pageSize").optInt(catalogue, 10);
    }

    public JSONObject server(long id) {
        return find(servers(), id);
    }

    public JSONObject plan(long id) {
        JSONObject free = data.optJSONObject("freePlan");
        return id == free.optLong("id") ? free : find(plans(), id);
    }

    static JSONObject find(JSONArray rows, long id) {
        for (int index = 0; index < rows.length(); index++)
            if (rows.optJSONObject(index).optLong("id") == id) return rows.optJSONObject(index);
        return null;
    }

    // ---- accounts -------------------------------------------------------------------------

    public static final class Account {
        public final long id;
        public final String email;
        final byte[] salt;
        final byte[] hash;
        /** The plan and its end (unix seconds); a purchase would set them, and none completes here. */
        public long plan;
        public double expiry;
        public long server;
        public int mode;
        public int resetsLeft;
        public final Map<Long, Device> devices = new LinkedHashMap<>();
        public final List<Blocked> blocked = new ArrayList<>();
        public final List<Signal> signals = new ArrayList<>();

        Account(long id, String email, byte[] salt, byte[] hash, long plan, int resets) {
            this.id = id;
            this.email = email;
            this.salt = salt;
            this.hash = hash;
            this.plan = plan;
            this.resetsLeft = resets;
        }

        public boolean active(double now) {
            return expiry > now;
        }
    }

    public static final class Device {
        public final long id, created;
        public final String name, brand;

        Device(long id, long created, String name, String brand) {
            this.id = id;
            this.created = created;
            this.name = name;
            this.brand = brand;
        }

        public String key() {
            return "device-" + id;
        }
    }

    public static final class Blocked {
        public final long id, at;
        public final String device, name;

        Blocked(long id, long at, String device, String name) {
            this.id = id;
            this.at = at;
            this.device = device;
            this.name = name;
        }
    }

    public static final class Signal {
        public final long id, expires;
        public final String source, target, network;
        public final byte[] payload;

        Signal(long id, long expires, String source, String target, String network, byte[] payload) {
            this.id = id;
            this.expires = expires;
            this.source = source;
            this.target = target;
            this.network = network;
            this.payload = payload;
        }
    }

    public static final class Feedback {
        public final long account;
        public final String text;

        Feedback(long account, String text) {
            this.account = account;
            this.text = text;
        }
    }

    /** A service answer: status, HTTP code and the message the client shows. */
    public static final class Answer {
        public final int status, http;
        public final String message;

        Answer(int status, int http, String message) {
            this.status = status;
            this.http = http;
            this.message = message;
        }

        public boolean ok() {
            return status == OK;
        }
    }

    static Answer ok() {
        return new Answer(OK, 200, null);
    }

    static Answer fail(int status, int http, String message) {
        return new Answer(status, http, message);
    }

    /** The answer to a request that needs a session the device does not have. */
    static Answer signInFirst() {
        return fail(AUTHENTICATION_REQUIRED, 401, "Sign in first");
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    synchronized long device(String directory) {
        if (directory == null) return nextDevice++;
        Long known = persistentDevices.get(directory);
        if (known == null) persistentDevices.put(directory, known = nextDevice++);
        return known;
    }

    /** The account this device is signed in to, or null when its session ended or never began. */
    public synchronized Account session(long device) {
        Long id = sessions.get(device);
        Account account = id == null ? null : accounts.get(id);
        if (account == null || !account.devices.containsKey(device)) return null;
        return account;
    }

    /** The plan and its end of the account signed in last ("" when none): what a checkout would change. */
    public synchronized String planOfLastSession() {
        Account account = session(lastDevice);
        return account == null ? "" : account.plan + "|" + account.expiry;
    }

    synchronized boolean sessionEnded(long device) {
        return sessions.containsKey(device) && session(device) == null;
    }

    public synchronized Account account(String email) {
        String key = normalize(email);
        for (Account account : accounts.values()) if (account.email.equals(key)) return account;
        return null;
    }

    public int deviceLimit(Account account) {
        JSONObject plan = account.active(now()) ? plan(account.plan) : null;
        return (plan != null ? plan : data.optJSONObject("freePlan")).optInt("deviceLimit", 1);
    }

    synchronized Answer register(long device, String email, byte[] password) {
        String key = normalize(email);
        int at = key.indexOf('@');
        if (at < 1 || at == key.length() - 1 || key.length() > 254)
            return fail(FAILED, 400, "Enter a valid e-mail address");
        if (password.length < 6) return fail(FAILED, 400, "The password needs at least 6 characters");
        if (account(key) != null) return fail(NAME_IN_USE, 409, "This e-mail address is already registered");
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        Account account = new Account(nextAccount++, key, salt, hash(salt, password),
                data.optJSONObject("freePlan").optLong("id"), data.optInt("freeResetsPerMonth", 3));
        accounts.put(account.id, account);
        return open(account, device);
    }

    synchronized Answer signIn(long device, String email, byte[] password) {
        Account account = account(email);
        if (!matches(account, password)) return fail(PERMISSION_DENIED, 401, "Wrong e-mail address or password");
        if (!account.devices.containsKey(device) && account.devices.size() >= deviceLimit(account))
            return fail(DEVICE_LIMIT, 403, "Device limit reached: " + account.devices.size()
                    + " of " + deviceLimit(account) + " devices are signed in");
        return open(account, device);
    }

    private Answer open(Account account, long device) {
        Long previous = sessions.get(device);
        if (previous != null && previous != account.id) close(device);
        if (!account.devices.containsKey(device))
            account.devices.put(device, new Device(device, now(), Build.MODEL, Build.BRAND));
        sessions.put(device, account.id);
        lastDevice = device;
        generation++;
        return ok();
    }

    /** Ends the device's session on the service (sign-out). */
    synchronized void close(long device) {
        Long id = sessions.remove(device);
        Account account = id == null ? null : accounts.get(id);
        if (account != null) account.devices.remove(device);
        generation++;
    }

    /** Removes every other device of the account; with credentials the device signs in after. */
    synchronized Answer resetDevices(long device, String email, byte[] password, int[] removed) {
        Account account;
        if (email != null) {
            account = account(email);
            if (!matches(account, password)) return fail(PERMISSION_DENIED, 401, "Wrong e-mail address or password");
        } else {
            account = session(device);
            if (account == null) return signInFirst();
        }
        if (account.resetsLeft <= 0) return fail(PERMISSION_DENIED, 403, "No device resets left this month");
        account.resetsLeft--;
        for (Iterator<Long> others = account.devices.keySet().iterator(); others.hasNext(); ) {
            long other = others.next();
            if (other == device) continue;
            others.remove();
            removed[0]++;
        }
        return email != null ? open(account, device) : ok();
    }

    synchronized Answer delete(long device, byte[] password) {
        Account account = session(device);
        if (account == null) return signInFirst();
        if (!matches(account, password)) return fail(PERMISSION_DENIED, 403, "Wrong password");
        accounts.remove(account.id);
        sessions.values().removeIf(id -> id == account.id);
        generation++;
        return ok();
    }

    synchronized Answer feedback(long device, byte[] message) {
        String text = new String(message, StandardCharsets.UTF_8).trim();
        int limit = data.optInt("feedbackLimit", 300);
        if (text.isEmpty() || text.codePointCount(0, text.length()) > limit)
            return fail(FAILED, 400, "Feedback must be 1 to " + limit + " characters");
        Account account = session(device);
        feedback.add(new Feedback(account == null ? 0 : account.id, text));
        return ok();
    }

    synchronized Answer selectServer(long device, long server, int mode) {
        Account account = session(device);
        if (account == null) return signInFirst();
        JSONObject row = server(server);
        if (row == null || row.optInt("status") > 1) return fail(NOT_FOUND, 404, "This server is not available");
        if (!account.active(now())) return fail(PLAN_INACTIVE, 402, "No active plan");
        account.server = server;
        account.mode = mode;
        generation++;
        return ok();
    }

    synchronized Blocked block(Account account, String deviceKey, String meshName) {
        for (Device device : account.devices.values()) {
            if (!device.key().equals(deviceKey)) continue;
            for (Blocked blocked : account.blocked) if (blocked.device.equals(deviceKey)) return blocked;
            Blocked blocked = new Blocked(nextBlocked++, now(), deviceKey, meshName != null ? meshName : device.name);
            account.blocked.add(blocked);
            generation++;
            return blocked;
        }
        return null;
    }

    synchronized Signal signal(Account account, String source, String target, String network, byte[] payload) {
        Signal signal = new Signal(nextSignal++, now() + 300, source, target, network, payload.clone());
        account.signals.add(signal);
        return signal;
    }

    static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** Whether the password is the account's (false for no account). */
    static boolean matches(Account account, byte[] password) {
        return account != null && MessageDigest.isEqual(account.hash, hash(account.salt, password));
    }

    static byte[] hash(byte[] salt, byte[] password) {
        MessageDigest digest = sha256();
        digest.update(salt);
        return digest.digest(password);
    }

    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * The update manifest the download host serves for the current release, as JSON, with the size
     * and SHA-256 of the package file its URL names (without them when the host has no such file).
     */
    public byte[] updateManifest() {
        byte[] apk = DownloadHostStandIn.file(release().optString("url"));
        try {
            JSONObject manifest = new JSONObject(release().toString());
            if (apk != null) manifest.put("size", apk.length).put("sha256", hex(sha256().digest(apk)));
            return manifest.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
