/*
 * Runs one of seven session actions chosen by kind: refresh the session (0), fetch the website
 * link (1), reset the request queue (2), fetch the announcement (3), sign out through a server
 * request (4), sign out locally (5), or check for an ended session (any other value). Both
 * sign-out paths persist state, empty the peers, clear gateway routes, product snapshots and
 * sign-out data, and then remove the "native" preference. Every branch ends with
 * AccountCore.complete unless a step throws.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeVersionClient;

import app.failure.NetworkException;
import app.icons.Task;
import callbacks.Callback;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;

import java.nio.charset.StandardCharsets;

public final class SessionActionTask implements Task {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final Callback callback;

    public SessionActionTask(NthbeNativeAccountBackend backend, Callback callback, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                Callback callback = this.callback;
                AccountCore core = this.backend.sharedAccount;
                AccountCore.ensureReady(core);
                // publish(null) is called before the session refresh.
                core.publish(null);
                AccountCore.refreshSession(core, false);
                AccountCore.complete(core, callback, null);
            }
            case 1 -> {
                NthbeNativeAccountBackend b = this.backend;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                NativeVersionClient.Link website = b.sharedAccount.versionClient.website(0L);
                // The link is accepted only with status 0 and an https URI. Otherwise the branch
                // throws instead of completing.
                if (website.status != 0 || !website.uri.startsWith("https://")) {
                    throw new IllegalStateException("Website link unavailable");
                }
                AccountCore.complete(b.sharedAccount, callback, website.uri);
            }
            case 2 -> {
                Callback callback = this.callback;
                AccountCore core = this.backend.sharedAccount;
                // Unlike the other branches, this one does not call ensureReady before resetting
                // the queue.
                core.requestQueue().reset();
                AccountCore.complete(core, callback, null);
            }
            case 3 -> {
                NthbeNativeAccountBackend b = this.backend;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                String message;
                String uri;
                try (NativeVersionClient.Value announcement = b.sharedAccount.versionClient.value("announcement", 0L)) {
                    // The announcement value is closed by try-with-resources. Text is decoded only
                    // for status 0 and type 1, and otherwise it is empty.
                    message = announcement.status == 0 && announcement.type == 1 ? new String(announcement.bytes, StandardCharsets.UTF_8) : "";
                }
                NativeVersionClient.Link link = b.sharedAccount.versionClient.announcementLink(0L);
                // A non-zero link status gives an empty uri.
                uri = link.status == 0 ? link.uri : "";
                AccountCore.complete(b.sharedAccount, callback, new Credentials(message, uri));
            }
            case 4 -> {
                NthbeNativeAccountBackend b = this.backend;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                AccountCore.beginOperation(b.sharedAccount);
                try {
                    // The logout handle is closed at once. Only RuntimeException falls back to a
                    // local logout, so other throwables propagate.
                    b.sharedAccount.submit(new LogoutRequestFactory(b), false).close();
                } catch (RuntimeException ignored) {
                    // If the sign-out request fails, the local session is still dropped.
                    b.sharedAccount.versionClient.logout();
                }
                // State is persisted after either the server or the local logout.
                b.sharedAccount.persistState();
                AccountCore core = b.sharedAccount;
                // The peers are replaced with an empty array under the core's lock.
                NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[0];
                synchronized (core) {
                    core.peers = peers;
                }
                NthbeNativeVpnService.exportedGatewayRoutes = null;
                NthbeNativeRuntimeBridge.clearProductSnapshots();
                NthbeNativeAccountBackend.clearSignOutData();
                // commit writes synchronously and returns false if the removal was not saved, so
                // the branch throws instead of reporting success.
                if (!b.sharedAccount.prefs.edit().remove("native").commit()) {
                    throw new IllegalStateException("Shared account ownership was not cleared");
                }
                AccountCore.complete(b.sharedAccount, callback, null);
            }
            case 5 -> {
                NthbeNativeAccountBackend b = this.backend;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                AccountCore.beginOperation(b.sharedAccount);
                // Kind 5 sends no server request and only logs out locally before the same cleanup
                // as kind 4.
                b.sharedAccount.versionClient.logout();
                b.sharedAccount.persistState();
                AccountCore core = b.sharedAccount;
                NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[0];
                synchronized (core) {
                    core.peers = peers;
                }
                NthbeNativeVpnService.exportedGatewayRoutes = null;
                NthbeNativeRuntimeBridge.clearProductSnapshots();
                NthbeNativeAccountBackend.clearSignOutData();
                if (!b.sharedAccount.prefs.edit().remove("native").commit()) {
                    throw new IllegalStateException("Shared account ownership was not cleared");
                }
                AccountCore.complete(b.sharedAccount, callback, null);
            }
            default -> {
                AccountCore core = this.backend.sharedAccount;
                AccountCore.ensureReady(core);
                // A true result from reconnectIfNeeded makes this branch throw a NetworkException
                // instead of completing.
                if (core.sessionGate.reconnectIfNeeded()) {
                    throw NetworkException.create("Session ended outside an account request",
                            -13, 0, false, 0, null, true);
                }
                AccountCore.complete(core, this.callback, null);
            }
        }
    }
}
