/*
 * Runs a loopback HTTP server whose one handler serves every path: it merges the URL-encoded query
 * and body into one form (a body field replaces a query field of the same name), maps the
 * PZDEVICETOKEN header to a device of the shared ServiceStandIn, and dispatches on the path
 * without its leading slash. Version, signup, login and feedback need no session; every other call
 * first needs a signed-in account or gets the NEED_LOGIN code. Replies go out as HTTP 200 JSON,
 * with JSON or runtime failures turned into success false and Server error. The line set by line()
 * is read afresh for each user reply.
 */
package com.evvivo.nthbekit.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the older version's JSON API server (api_version, api_login, api_signup,
 * api_logout, api_server, api_server_fetch, api_plan, api_create_order, api_feedback,
 * api_verify_ali_order; replies {success, message, data}), served over HTTP on this machine
 * (127.0.0.1) by the same in-memory account and catalogue service (ServiceStandIn) that stands
 * in behind the kit's client, so one account works in both versions. The device is the
 * PZDEVICETOKEN header. No purchase completes: an order is made, its payment never verifies.
 * <p>
 * A user with a plan and a server gets that server's line (docker_1), its fields encoded under
 * this stand-in's key as the API carries them (pz_key, sent with the version). The catalogue's
 * hosts are placeholders: the setting {@link #line} points every line at a Shadowsocks server on
 * this machine; without it no line is handed out.
 */
public final class OldApiStandIn implements AutoCloseable {

    private final HttpServer server;
    private final String base;
    private final String key = Long.toHexString(new SecureRandom().nextLong());
    private volatile String[] line;

    private OldApiStandIn(HttpServer server) {
        this.server = server;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves on 127.0.0.1:port (0 picks a free port). */
    public static OldApiStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OldApiStandIn standIn = new OldApiStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** The base address the app's setting api_base_url points at. */
    public String baseUrl() {
        return base;
    }

    /** Where the lines handed out lead: a Shadowsocks server with this stream cipher and password. */
    public OldApiStandIn line(String host, int port, String method, String password) {
        line = new String[]{host, String.valueOf(port), method, password};
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> form = form(exchange);
            String token = exchange.getRequestHeaders().getFirst("PZDEVICETOKEN");
            long device = ServiceStandIn.get().device("old-api:" + (token == null ? "" : token));
            reply = answer(exchange.getRequestURI().getPath().substring(1), form, device);
        } catch (JSONException | RuntimeException failure) {
            reply = new JSONObject();
            try {
                reply.put("success", false).put("message", "Server error").put("data", "");
            } catch (JSONException ignored) {
                // cannot happen for these values
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String api, Map<String, String> form, long device) throws JSONException {
        ServiceStandIn service = ServiceStandIn.get();
        ServiceStandIn.Answer answer;
        switch (api) {
            case "api_version":
                return ok("", version(service));
            case "api_signup":
                answer = service.register(device, form.getOrDefault("email", ""), Jni.utf8(form.get("password")));
                return answer.ok() ? ok("", user(service.session(device))) : fail(answer.message, null);
            case "api_login":
                answer = service.signIn(device, form.getOrDefault("email", ""), Jni.utf8(form.get("password")));
                return answer.ok() ? ok("", user(service.session(device))) : fail(answer.message, null);
            case "api_feedback":
                answer = service.feedback(device, Jni.utf8(form.get("feedback_content")));
                return answer.ok() ? ok("Thank you for your feedback", "") : fail(answer.message, null);
            default:
                break;
        }
        ServiceStandIn.Account account = service.session(device);
        if (account == null) {
            return fail("Please sign in", "NEED_LOGIN");
        }
        switch (api) {
            case "api_logout":
                service.close(device);
                return ok("", "");
            case "api_server":
                return ok("", page(service.servers(), form, service.pageSize("servers"), true));
            case "api_plan":
                return ok("", page(service.plans(), form, service.pageSize("plans"), false));
            case "api_server_fetch":
                answer = service.selectServer(device, Long.parseLong(form.getOrDefault("sid", "0")), 0);
                return answer.ok() ? ok("", user(account)) : fail(answer.message, null);
            case "api_create_order":
                for (int i = 0; i < service.plans().length(); i++) {
                    JSONObject plan = service.plans().getJSONObject(i);
                    if (plan.optString("sku").equals(form.get("sku"))) {
                        return ok("", "order=" + plan.optString("sku") + "&account=" + account.id);
                    }
                }
                return fail("This plan is not available", null);
            case "api_verify_ali_order":
                return fail("The payment was not completed", null);
            default:
                return fail("Unknown request", null);
        }
    }

    private JSONObject version(ServiceStandIn service) throws JSONException {
        JSONObject urls = new JSONObject();
        for (String key : new String[]{"api_version", "api_login", "api_signup", "api_logout", "api_server",
                "api_server_fetch", "api_plan", "api_create_order", "api_feedback", "api_verify_ali_order"}) {
            urls.put(key, base + key);
        }
        JSONObject links = service.data.optJSONObject("links");
        JSONObject language = new JSONObject()
                .put("URL_FAQ", links.optString("3"))
                .put("PAGE_PRE", links.optString("4"));
        JSONObject release = service.release();
        return new JSONObject()
                .put("urls", urls)
                .put("language", language)
                .put("announcement", service.data.optJSONObject("values").optString("announcement"))
                .put("lastest_version", release.optString("version"))
                .put("lastest_version_code", release.optString("build"))
                .put("lastest_version_url", release.optString("url"))
                .put("lastest_version_description", release.optString("notes"))
                .put("version_debug", "0")
                .put("pz_key", key);
    }

    private JSONObject user(ServiceStandIn.Account account) throws JSONException {
        long now = ServiceStandIn.now();
        boolean active = account.active(now);
        long left = active ? (long) Math.ceil((account.expiry - now) / 86_400d) : 0;
        JSONObject server = ServiceStandIn.get().server(account.server);
        String[] to = line;
        return new JSONObject()
                .putOpt("docker_1", server == null || to == null ? null : new JSONObject()
                        .put("docker_id", account.id)
                        .put("server_id", account.server)
                        .put("server_name", server.optString("name"))
                        .put("location", server.optString("location"))
                        .put("ip", encode(to[0]))
                        .put("port", encode(to[1]))
                        .put("method", encode(to[2]))
                        .put("password", encode(to[3]))
                        .put("protocol_type", encode("tls1.2_ticket_auth"))
                        .put("stream_type", encode("origin"))
                        .put("redir", encode(server.optString("host"))))
                .put("user_id", account.id)
                .put("email", account.email)
                .put("userplan", new JSONObject()
                        .put("isactive", active)
                        .put("end_time", (long) account.expiry)
                        .put("left_days", left)
                        .put("left_days_desc", left + " days"));
    }

    /** A line field as the API carries it: RC4 under md5(key), after a digest prefix, in Base64. */
    private String encode(String value) {
        try {
            String keyMd5 = ShadowNativeVersionClient.md5(Jni.utf8(key));
            String check = ShadowNativeVersionClient.md5(Jni.utf8(value + keyMd5));
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyMd5.getBytes(StandardCharsets.US_ASCII), "ARCFOUR"));
            byte[] sealed = rc4.doFinal((check.substring(0, 8) + value).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sealed);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray page(JSONArray rows, Map<String, String> form, int size, boolean servers) throws JSONException {
        int page = Math.max(1, Integer.parseInt(form.getOrDefault("page", "1")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.length(), page * size); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (servers) {
                list.put(new JSONObject()
                        .put("server_id", row.getLong("id"))
                        .put("server_name", row.optString("name"))
                        .put("location", row.optString("region"))
                        .put("location_desc", row.optString("name"))
                        .put("location_desc_tip", row.optString("location"))
                        .put("status", row.optInt("status"))
                        .put("total_user", row.optLong("users")));
            } else {
                list.put(new JSONObject()
                        .put("plan_id", row.getLong("id"))
                        .put("plan_name", row.optString("name"))
                        .put("plan_desc", row.optString("description"))
                        .put("plan_price_desc", row.optString("price"))
                        .put("plan_sku", row.optString("sku"))
                        .put("plan_days", row.optString("days")));
            }
        }
        return list;
    }

    private static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("success", true).put("message", message).put("data", data);
    }

    private static JSONObject fail(String message, String code) throws JSONException {
        return new JSONObject().put("success", false).put("message", message)
                .put("data", code == null ? "" : new JSONObject().put("code", code));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), form);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), form);
        }
        return form;
    }

    private static void parse(String encoded, Map<String, String> form) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(name, value);
        }
    }
}
