/*
 * Sends requests for the primary service host and, when the direct attempt fails or a replayable
 * request gets a transient status, replays them through Seed addresses from a shared pool. The
 * STANDARD ladder goes over OkHttp, and the EMERGENCY ladder goes through a separate transport.
 * execute builds one logical request and tries it directly. It then walks each ladder under its
 * own time budget and reports each outcome back to the pool. refreshManifest is handed to the pool
 * on every execute and fetches a bootstrap manifest in the same direct, standard, emergency order.
 * Each attempt becomes either a status with a capped body or a failure carrying a flag, and that
 * flag stops non-replayable requests from being sent again.
 */
package com.evvivo.nthbe.android.nthbe.network;

import android.content.Context;
import android.os.SystemClock;

import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.network.request.ParamRequest;
import com.calrito.lib.kit.network.request.RequestData;
import com.evvivo.nthbe.android.core.log.PZLogger;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import n0.c_2;
import n0.e_2;
import n0.f;
import n0.j_2;
import n0.l_2;
import n0.q_2;
import n0.r_2;
import n0.s_2;

import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Routes service requests through fallback Seed addresses when the primary
 * host cannot be reached. A bootstrap manifest can supply further addresses.
 */
public final class NthbeServiceRecoveryClient {
    /**
     * Worst case for execute: 8000 ms direct, then standard attempts of at most 5000 ms inside a
     * 10000 ms budget, then emergency attempts of at most 2500 ms inside 5500 ms; an attempt only
     * starts with at least 1000 ms left.
     */
    private static final long DIRECT_REQUEST_TIMEOUT_MILLIS = 8000;
    private static final long PER_SEED_TIMEOUT_MILLIS = 5000;
    /**
     * Worked example with every standard seed timing out: the first gets min(5000, 10000) = 5000,
     * the second min(5000, 5000) = 5000, then about 0 ms remain, under the 1000 ms minimum, so at
     * most two full-length standard attempts fit.
     */
    private static final long RECOVERY_BUDGET_MILLIS = 10000;
    private static final long MINIMUM_ATTEMPT_MILLIS = 1000;

    /**
     * Manifest timeouts have no overall budget on the standard ladder, so each standard candidate
     * can take up to 4000 ms.
     */
    private static final long MANIFEST_DIRECT_TIMEOUT_MILLIS = 3000;

    private static final long MANIFEST_SEED_TIMEOUT_MILLIS = 4000;

    // Upper bound for connection setup within a single attempt.
    private static final long SEED_CONNECT_TIMEOUT_MILLIS = 4000;

    // The emergency ladder uses a shorter per-address deadline.
    private static final long EMERGENCY_PER_SEED_TIMEOUT_MILLIS = 2500;

    /**
     * Worked example: 2500 + 2500 leaves 500 ms, under the 1000 ms minimum, so a third emergency
     * attempt only starts if earlier ones end early.
     */
    private static final long EMERGENCY_RECOVERY_BUDGET_MILLIS = 5500;


    /**
     * 8 * 1024 * 1024 = 8388608 bytes; readLimitedBody fails any longer body.
     */
    private static final long MAXIMUM_RESPONSE_BYTES = 8L * 1024 * 1024;
    /**
     * Only replayable requests move past these; every other status, including redirects and other
     * 4xx codes, has its body returned as the result.
     */
    private static final Set<Integer> TRANSIENT_STATUS_CODES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    408, 425, 429, 500, 502, 503, 504)));

    /**
     * Process-wide pool shared by every instance; this class locks on it around many of its calls.
     */
    private final e_2 seedPool;
    private final CookieJar cookieJar;
    private final OkHttpClient serviceClient;
    /**
     * Manifest fetches never send or store cookies, unlike serviceClient.
     */
    private final OkHttpClient manifestClient;
    private final l_2 emergencyTransport;
    /**
     * The two emergency transports keep the same cookie split as the two OkHttp clients.
     */
    private final l_2 emergencyManifestTransport;

    public NthbeServiceRecoveryClient(Context context) {
        Context appContext = context.getApplicationContext();
        // The second null check under the class lock stops two threads that both saw null from
        // each creating a pool.
        e_2 pool = e_2.k;
        if (pool == null) {
            synchronized (e_2.class) {
                if (e_2.k == null) {
                    e_2.k = new e_2(appContext.getApplicationContext());
                }
                pool = e_2.k;
            }
        }
        this.seedPool = pool;
        CookieHandler systemCookieHandler = CookieHandler.getDefault();
        // With no default CookieHandler installed, service calls carry no cookies either.
        this.cookieJar = systemCookieHandler == null ? CookieJar.NO_COOKIES : new JavaNetCookieJar(systemCookieHandler);
        this.serviceClient = baseClient(cookieJar);
        this.manifestClient = baseClient(CookieJar.NO_COOKIES);
        this.emergencyTransport = new l_2(appContext, cookieJar);
        this.emergencyManifestTransport = new l_2(appContext, CookieJar.NO_COOKIES);
    }

    /** Only https URLs on the primary service host are eligible for recovery. */
    public boolean canHandle(String resourceUrl) {
        try {
            HttpUrl url = HttpUrl.get(resourceUrl);
            if (!"https".equals(url.scheme())) return false;
            String host = url.host();
            return "www.nthbe.com".equals(host) || "nthbe.com".equals(host);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public String execute(RequestData data, String method) throws IOException {
        if (!(data instanceof ParamRequest)) {
            // Only parameterised requests can be rebuilt for another route.
            throw new IOException("Unsupported service request");
        }
        // Bad URLs, unsupported methods and missing upload files all throw here, before any route
        // is tried.
        Request primaryRequest = buildLogicalRequest((ParamRequest) data, method);
        // refreshManifest is passed to the pool before the direct attempt on every call, even when
        // that attempt then succeeds.
        seedPool.i(this::refreshManifest);

        q_2 primaryAttempt =
                performAttempt(withTimeout(serviceClient, DIRECT_REQUEST_TIMEOUT_MILLIS), primaryRequest);
        // Worked example: a direct 200 returns its body; a direct 503 for a non-replayable request
        // is also returned, since shouldMovePastResponse is false without replay.
        if (primaryAttempt instanceof n0.t_2
                && !shouldMovePastResponse(((n0.t_2) primaryAttempt).a, data.allowsReplay())) {
            return ((n0.t_2) primaryAttempt).b;
        }
        // A failure whose b flag is set ends a non-replayable request at once; the error text says
        // it may already have reached the service.
        if (primaryAttempt instanceof s_2
                && !data.allowsReplay() && ((s_2) primaryAttempt).b) {
            throw protectedReplayError(((s_2) primaryAttempt).a);
        }

        // The budget starts after the direct attempt, so its up to 8000 ms is not counted against
        // recovery.
        long recoveryDeadline = elapsedMillis() + RECOVERY_BUDGET_MILLIS;
        // Holds the most recent cause so the final exception can chain it.
        IOException lastFailure = primaryAttempt instanceof s_2
                ? ((s_2) primaryAttempt).a
                : new IOException("The primary service returned a transient response");
        List<f> standardSeeds;
        synchronized (seedPool) {
            // The loop below works on this returned list after the lock is released.
            standardSeeds = seedPool.e(n0.p_2.STANDARD, SystemClock.elapsedRealtime());
        }
        int standardAttempts = 0;
        for (f seed : standardSeeds) {
            long remaining = recoveryDeadline - elapsedMillis();
            // Break rather than continue: the remaining time only shrinks, so no later seed could
            // qualify.
            if (remaining < MINIMUM_ATTEMPT_MILLIS) break;

            // Counted only once started; these counts appear in the final error message.
            standardAttempts++;
            long attemptStartedAt = elapsedMillis();
            // The per-attempt timeout is cut to what is left of the budget, e.g. 3200 ms remaining
            // gives a 3200 ms attempt.
            OkHttpClient recoveryClient =
                    withTimeout(clientForSeed(seed, cookieJar),
                            Math.min(PER_SEED_TIMEOUT_MILLIS, remaining));
            q_2 seedAttempt =
                    performAttempt(recoveryClient, forSeed(primaryRequest, seed));
            // A transient status counts against the seed like a network failure, and the loop
            // moves on.
            if (seedAttempt instanceof n0.t_2) {
                n0.t_2 response = (n0.t_2) seedAttempt;
                if (!shouldMovePastResponse(response.a, data.allowsReplay())) {
                    // Time is measured from this attempt's start, not from the budget start, and
                    // passed to the pool's h with the tier.
                    long elapsed = elapsedMillis() - attemptStartedAt;
                    synchronized (seedPool) {
                        seedPool.h(elapsed, seed, n0.p_2.STANDARD);
                    }
                    return response.b;
                }
                seedPool.g(seed);
                lastFailure = new IOException("A recovery endpoint returned a transient response");
                continue;
            }

            // performAttempt returns only t_2 or s_2, so this cast cannot fail.
            s_2 network = (s_2) seedAttempt;

            seedPool.g(seed);
            lastFailure = network.a;
            PZLogger.warn("Standard Seed route failed elapsed=%dms error=%s",
                    elapsedMillis() - attemptStartedAt, network.a.getClass().getSimpleName());
            // Same replay guard as the direct attempt, checked after the seed has been reported.
            if (!data.allowsReplay() && network.b) {
                throw protectedReplayError(network.a);
            }
        }

        // The standard routes have failed; fall back to the no-SNI emergency addresses.
        long emergencyDeadline =
                elapsedMillis() + EMERGENCY_RECOVERY_BUDGET_MILLIS;
        // Reached whether the standard list ran out or its budget did; the emergency ladder gets a
        // fresh 5500 ms.
        PZLogger.warn(
                "Standard Seed recovery failed; starting no-SNI emergency recovery");
        List<f> emergencySeeds;
        synchronized (seedPool) {
            emergencySeeds = seedPool.e(n0.p_2.EMERGENCY, SystemClock.elapsedRealtime());
        }
        int emergencyAttempts = 0;
        for (f seed : emergencySeeds) {
            long remaining = emergencyDeadline - elapsedMillis();
            if (remaining < MINIMUM_ATTEMPT_MILLIS) break;

            emergencyAttempts++;

            long attemptStartedAt = elapsedMillis();
            // Goes through the emergency transport rather than OkHttp, with min(2500, remaining)
            // as its deadline.
            q_2 emergencyAttempt = performEmergencyAttempt(
                    primaryRequest, seed,
                    Math.min(EMERGENCY_PER_SEED_TIMEOUT_MILLIS, remaining),
                    emergencyTransport);
            if (emergencyAttempt instanceof n0.t_2) {
                n0.t_2 response = (n0.t_2) emergencyAttempt;
                if (!shouldMovePastResponse(response.a, data.allowsReplay())) {
                    seedPool.h(
                            elapsedMillis() - attemptStartedAt, seed, n0.p_2.EMERGENCY);
                    return response.b;
                }
                // The emergency tier reports failures through the pool's f with the current clock,
                // unlike the standard tier's g.
                synchronized (seedPool) {
                    seedPool.f(SystemClock.elapsedRealtime(), seed, n0.p_2.EMERGENCY);
                }
                lastFailure = new IOException("An emergency endpoint returned a transient response");
                continue;
            }

            s_2 network = (s_2) emergencyAttempt;

            synchronized (seedPool) {
                seedPool.f(SystemClock.elapsedRealtime(), seed, n0.p_2.EMERGENCY);
            }
            lastFailure = network.a;
            PZLogger.warn("Emergency Seed route failed elapsed=%dms error=%s",
                    elapsedMillis() - attemptStartedAt, network.a.getClass().getSimpleName());
            if (!data.allowsReplay() && network.b) {
                throw protectedReplayError(network.a);
            }
        }

        // The pool's b runs before the final failure is thrown.
        seedPool.b();
        throw new IOException(
                "The secure service is temporarily unreachable after trying "
                        + standardAttempts + " recovery routes and "
                        + emergencyAttempts + " emergency routes.", lastFailure);
    }

    /**
     * Every step runs under one lock, so threads that lock the pool never see a partly reset
     * state.
     */
    public void resetRecoveryState() {
        synchronized (seedPool) {
            seedPool.e.incrementAndGet();
            seedPool.b();
            seedPool.f_2.clear();
            seedPool.g.clear();
            PZLogger.info("Service recovery cache and transient Seed health reset by user");
        }
    }

    /**
     * Returns null when the direct route and every candidate fail; no caller headers or cookies go
     * into this request.
     */
    private n0.a_2 refreshManifest() {
        Request.Builder request = new Request.Builder();
        request.url(HttpUrl.get("https://www.nthbe.com/index.php?c=app&a=bootstrap"));
        request.header("Accept", "application/json");
        request.header("PZDEVICE", "ANDROID");
        request.header("PZVERSION", "2.0");
        request.header("PZPRODUCT", "nthbe");
        // A stable anonymous client identifier, kept in the Seed pool preferences.
        String clientIdentifier;
        synchronized (seedPool) {
            // A stored value of 16 to 64 characters is reused; a fresh lowercase UUID is 36
            // characters, so it passes this check next time, while a missing or 10-character value
            // is replaced and saved.
            clientIdentifier = seedPool.a.getString("manifest-client-v1", null);
            if (clientIdentifier == null || clientIdentifier.length() < 16 || clientIdentifier.length() > 64) {
                clientIdentifier = UUID.randomUUID().toString().toLowerCase(Locale.US);
                seedPool.a.edit().putString("manifest-client-v1", clientIdentifier).apply();
            }
        }
        request.header("X-Nthbe-Bootstrap-Client", clientIdentifier);

        request.method("GET", null);
        Request bootstrapRequest = request.build();

        // Uses the cookie-free client with a 3000 ms limit.
        OkHttpClient primaryBootstrap = withTimeout(manifestClient, MANIFEST_DIRECT_TIMEOUT_MILLIS);
        q_2 directAttempt = performAttempt(primaryBootstrap, bootstrapRequest);
        n0.a_2 directManifest = manifestFromAttempt(directAttempt);
        if (directManifest != null) return directManifest;

        List<f> standardCandidates;
        synchronized (seedPool) {
            standardCandidates = seedPool.e(n0.p_2.STANDARD, SystemClock.elapsedRealtime());
        }
        // No deadline here: candidates are tried one after another until one yields a manifest.
        for (f candidate : standardCandidates) {
            long bootstrapStartedAt = elapsedMillis();

            OkHttpClient bootstrapClient = withTimeout(
                    clientForSeed(candidate, CookieJar.NO_COOKIES), MANIFEST_SEED_TIMEOUT_MILLIS);
            q_2 bootstrapAttempt = performAttempt(
                    bootstrapClient, forSeed(bootstrapRequest, candidate));
            n0.a_2 manifest = manifestFromAttempt(bootstrapAttempt);
            if (manifest != null) {
                long elapsed = elapsedMillis() - bootstrapStartedAt;
                synchronized (seedPool) {
                    seedPool.h(elapsed, candidate, n0.p_2.STANDARD);
                }
                return manifest;
            }

            // A response that does not yield a usable manifest counts against the seed, the same
            // as a network failure.
            seedPool.g(candidate);
        }

        // Emergency addresses are tried within a tight time budget.
        long emergencyBootstrapDeadline =
                elapsedMillis() + EMERGENCY_RECOVERY_BUDGET_MILLIS;

        List<f> emergencyCandidates;
        synchronized (seedPool) {
            emergencyCandidates = seedPool.e(n0.p_2.EMERGENCY, SystemClock.elapsedRealtime());
        }
        for (f candidate : emergencyCandidates) {
            long remaining = emergencyBootstrapDeadline - elapsedMillis();
            // Same 1000 ms minimum as in execute, against a fresh 5500 ms budget.
            if (remaining < MINIMUM_ATTEMPT_MILLIS) break;
            long bootstrapStartedAt = elapsedMillis();

            q_2 bootstrapAttempt = performEmergencyAttempt(
                    bootstrapRequest, candidate,
                    Math.min(EMERGENCY_PER_SEED_TIMEOUT_MILLIS, remaining),
                    emergencyManifestTransport);
            n0.a_2 manifest = manifestFromAttempt(bootstrapAttempt);
            if (manifest != null) {
                seedPool.h(elapsedMillis() - bootstrapStartedAt,
                        candidate, n0.p_2.EMERGENCY);
                return manifest;
            }

            synchronized (seedPool) {
                seedPool.f(SystemClock.elapsedRealtime(), candidate, n0.p_2.EMERGENCY);
            }
        }
        return null;
    }

    private n0.a_2 manifestFromAttempt(q_2 attempt) {
        if (!(attempt instanceof n0.t_2)) return null;
        n0.t_2 response = (n0.t_2) attempt;
        // Only 2xx statuses are parsed; anything else, or any failure outcome, yields null.
        if (response.a < 200 || response.a > 299) return null;
        try {
            // The body is parsed with c_2.c, then passed to c_2.e together with the current Unix
            // time in seconds.
            return c_2.e(c_2.c(response.b), System.currentTimeMillis() / 1000L);
        } catch (Exception e) {
            // A manifest that fails verification is untrusted input and is ignored.
            PZLogger.warn("Rejected bootstrap manifest response: %s", e.getClass().getSimpleName());
            return null;
        }
    }

    private q_2 performAttempt(OkHttpClient attemptClient, Request request) {
        // The tag lets baseClient's listener factory return this same object, so its b flag can be
        // read after a failure.
        r_2 sendStarted = new r_2();
        Request.Builder builder = request.newBuilder();
        // The tag map of the builder always takes the listener.
        builder.tag(r_2.class, sendStarted);
        request = builder.build();
        try {
            // Reading the body inside the try means a size-limit IOException also becomes an s_2,
            // and the response is closed either way.
            try (Response response = attemptClient.newCall(request).execute()) {
                return new n0.t_2(response.code(), readLimitedBody(response));
            }
        } catch (IOException e) {
            return new s_2(e, sendStarted.b);
        } catch (RuntimeException e) {
            // Runtime errors are wrapped so callers only ever see a q_2 and never an unchecked
            // exception.
            return new s_2(new IOException("Service request failed", e), sendStarted.b);
        }
    }

    private q_2 performEmergencyAttempt(
            Request logicalRequest, f seed, long timeoutMillis,
            l_2 transport) {
        try {
            com.evvivo.nthbe.android.core.proxy.f response =
                    transport.a(logicalRequest, seed, timeoutMillis);
            // The transport's result carries the status in a and the body in b.
            return new n0.t_2(response.a, (String) response.b);
        } catch (j_2 e) {
            // Transport failures carry their own flag in c.
            return new s_2(e, e.c);
        } catch (RuntimeException e) {
            // Other runtime errors carry a false flag, so the replay guard does not stop the
            // ladder for them.
            return new s_2(new IOException("Emergency service request failed", e), false);
        }
    }

    /**
     * Builds the request for the primary host. Caller-supplied Host and
     * Content-Length headers are dropped; they are computed for each route.
     */
    private Request buildLogicalRequest(ParamRequest data, String method) throws IOException {
        HttpUrl target;
        try {
            target = HttpUrl.get(data.uri.toString());
        } catch (IllegalArgumentException e) {
            // A malformed URL cannot be recovered through any route.
            throw new IOException("Invalid service URL", e);
        }

        HttpUrl.Builder url = target.newBuilder();
        url.scheme("https");
        url.host("www.nthbe.com");
        url.port(443);
        // For POST the parameters go into the body instead of the query.
        if ("GET".equals(method)) {
            for (Map.Entry<String, String> parameter : values(data.getParameters()).entrySet()) {
                String value = parameter.getValue();
                // Query entries are stored as encoded name/value pairs; a null parameter value adds
                // a name with no value.
                url.addQueryParameter(parameter.getKey(), value);
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url.build());
        // Host and Content-Length are matched regardless of case.
        for (Map.Entry<String, List<String>> header : listValues(data.getHeaders()).entrySet()) {
            if ("Host".equalsIgnoreCase(header.getKey())
                    || "Content-Length".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                try {
                    builder.addHeader(header.getKey(), value);
                } catch (IllegalArgumentException ignored) {
                    // Malformed headers are skipped rather than failing the request.
                }
            }
        }
        // header() replaces any values added above under the same name, so these always override
        // the caller's.
        builder.header("Accept-Language", Locale.getDefault().toString());
        builder.header("X-InstallId", PuzzApplication.getInstallId());
        builder.header("PZPRODUCT", "nthbe");
        String userAgent = PuzzApplication.getDefaultUserAgent();
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
            builder.header("PZMOBILE", userAgent);
        }

        if ("GET".equals(method)) {
            builder.method("GET", null);
            return builder.build();
        }
        if ("POST".equals(method)) {
            RequestBody body = buildRequestBody(data);
            builder.method("POST", body);
            return builder.build();
        }
        // Any method other than GET or POST fails here, after the headers are built.
        throw new IOException("Unsupported service request method");
    }

    private RequestBody buildRequestBody(ParamRequest data) throws IOException {
        // Maps each form field name to a local file path; an empty map selects a URL-encoded form.
        Map<String, String> files = values(data.getFiles());
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
            for (Map.Entry<String, String> parameter : values(data.getParameters()).entrySet()) {
                // FormBody encodes the raw value once.
                form.add(parameter.getKey(), parameter.getValue());
            }
            return form.build();
        }

        // A random boundary per body keeps it from colliding with part content.
        String boundary = UUID.randomUUID().toString();
        MultipartBody.Builder parts = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM);
        for (Map.Entry<String, String> parameter : values(data.getParameters()).entrySet()) {
            byte[] bytes = parameter.getValue().getBytes(StandardCharsets.UTF_8);
            // Parameters become unnamed, untyped parts holding their UTF-8 bytes.
            parts.addFormDataPart(parameter.getKey(), null, RequestBody.create(bytes, null));
        }
        MediaType octetStream = MediaType.get("application/octet-stream");
        for (Map.Entry<String, String> file : files.entrySet()) {
            File uploadFile = new File(file.getValue());
            // A missing file fails the whole request before anything is sent.
            if (!uploadFile.isFile()) {
                throw new IOException("Upload file does not exist");
            }
            parts.addFormDataPart(file.getKey(), uploadFile.getName(),
                    RequestBody.create(uploadFile, octetStream));
        }
        return parts.build();
    }

    /**
     * A null map becomes empty, so the loops over it run zero times.
     */
    private static <K, V> Map<K, V> values(Map<K, V> value) {
        return value == null ? Collections.emptyMap() : value;
    }

    private static <K, V> Map<K, List<V>> listValues(Map<K, List<V>> value) {
        return value == null ? Collections.emptyMap() : value;
    }

    private static Request forSeed(Request request, f seed) {
        Request.Builder builder = request.newBuilder();
        HttpUrl.Builder url = request.url().newBuilder();
        url.port(seed.c);
        builder.url(url.build());
        builder.header("Host", "www.nthbe.com");
        return builder.build();
    }

    private static OkHttpClient clientForSeed(f seed, CookieJar cookieJar) {
        try {
            // Resolved once when the client is built; a failure here is thrown outside
            // performAttempt, so it is not turned into an s_2.
            InetAddress address = InetAddress.getByName(seed.b);
            OkHttpClient.Builder builder = baseClient(cookieJar).newBuilder();
            // A new resolver and proxy invalidate any cached route state (the builder drops it).
            // The Seed host name resolves to the validated address only.
            builder.dns(hostname -> {
                // Only the seed's e name is pinned to the resolved address; other names use the
                // system lookup.
                if (hostname.equalsIgnoreCase(seed.e)) {
                    return Collections.singletonList(address);
                }
                try {
                    return Arrays.asList(InetAddress.getAllByName(hostname));
                } catch (NullPointerException e) {
                    UnknownHostException failure =
                            new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                    failure.initCause(e);
                    throw failure;
                }
            });
            // Connects directly, ignoring any system proxy.
            builder.proxy(Proxy.NO_PROXY);
            // Keeps no idle connections, so a seed client does not reuse sockets between attempts.
            builder.connectionPool(new ConnectionPool(0, 1L, TimeUnit.SECONDS));
            return builder.build();
        } catch (IOException e) {
            // The configuration was validated, so this should be impossible.
            throw new IllegalArgumentException("Invalid validated Seed address", e);
        }
    }

    private static OkHttpClient withTimeout(
            OkHttpClient base, long totalTimeoutMillis) {
        OkHttpClient.Builder builder = base.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        builder.callTimeout(totalTimeoutMillis, unit);
        // Worked example: total 8000 gives connect 4000 with call, read and write at 8000; total
        // 1500 gives 1500 for all four.
        builder.connectTimeout(Math.min(SEED_CONNECT_TIMEOUT_MILLIS, totalTimeoutMillis), unit);
        builder.readTimeout(totalTimeoutMillis, unit);
        builder.writeTimeout(totalTimeoutMillis, unit);
        return builder.build();
    }

    /**
     * Builds the shared client configuration used by every route.
     */
    private static OkHttpClient baseClient(CookieJar cookieJar) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(cookieJar);
        // Redirects come back as plain statuses and are not followed, and OkHttp does not retry
        // failed connections itself, so every resend is decided by this class.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        builder.connectionPool(new ConnectionPool(2, 30L, TimeUnit.SECONDS));
        // Reuse the send-tracking listener attached to the request, if any.
        builder.eventListenerFactory(call -> {
            Request original = call.request();
            r_2 listener = original.tag(r_2.class);
            // Requests with no tagged listener get a fresh r_2, so the factory never returns null.
            return listener == null ? new r_2() : listener;
        });
        return builder.build();
    }

    private static IOException protectedReplayError(IOException cause) {
        // The cause is kept as the chained exception.
        return new IOException(
                "The request may already have reached the service, so it was not sent again. "
                        + "Please refresh before retrying.", cause);
    }

    private static boolean shouldMovePastResponse(int status, boolean replayableRequest) {
        // Worked example: (503, true) is true and the next route is tried; (503, false) and (404,
        // true) are false and the body is returned.
        return replayableRequest && TRANSIENT_STATUS_CODES.contains(status);
    }

    private static String readLimitedBody(Response response) throws IOException {
        ResponseBody body = response.body();
        if (body == null) return "";
        BufferedSource source = body.source();
        Buffer output = new Buffer();
        long total = 0;
        // Each read asks for at most limit + 1 - total bytes, so at most one byte past the limit
        // is ever read.
        while (total <= MAXIMUM_RESPONSE_BYTES) {
            long read = source.read(output, Math.min(8192,
                    MAXIMUM_RESPONSE_BYTES + 1 - total));
            if (read == -1) break;
            total += read;
        }
        // Worked example: a body of exactly 8388608 bytes ends with read == -1 and is accepted;
        // 8388609 bytes leaves total above the limit and fails.
        if (total > MAXIMUM_RESPONSE_BYTES) {
            throw new IOException("Service response exceeds the size limit");
        }
        // The buffered bytes are decoded as UTF-8 whatever charset the response declares.
        return output.readString(StandardCharsets.UTF_8);
    }

    private static long elapsedMillis() {
        // elapsedRealtime is monotonic and includes deep sleep, so budgets are not affected by
        // wall-clock changes.
        return SystemClock.elapsedRealtime();
    }
}
