/*
 * Runs one account command on the backend's runtime, chosen by kind: clearing the selection,
 * fetching the website link, resetting the status cache, reading the announcement, logging out
 * through the server or only locally, or ending the account operation. Every branch except the
 * status-cache reset first calls AccountHolder.checkOpen. Each branch that completes passes its
 * result, or null, to AccountHolder.deliver together with the callback. A branch that throws
 * leaves run without delivering anything.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeVersionClient;

import app.failure.Callback;
import app.failure.NetworkException;
import app.handles.SessionHandle;

import java.nio.charset.StandardCharsets;

public final class AccountCommandTask implements Task {
    /**
     * Selects the branch in run: values 0 to 5 are handled one by one, and any other value takes
     * the default branch that ends the account operation.
     */
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final Callback callback;

    public AccountCommandTask(NthbeNativeAccountBackend accountBackend, Callback taskCallback, int taskKind) {
        kind = taskKind;
        backend = accountBackend;
        callback = taskCallback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                runtime.clearSelection(null);
                AccountHolder.applySelection(runtime, false);
                AccountHolder.deliver(runtime, callback, null);
                break;
            }
            case 1: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                final NativeVersionClient.Link website = runtime.client.website(0L);
                if (website.status != 0 || !website.uri.startsWith("https://"))
                    throw new IllegalStateException("Website link unavailable");
                final String websiteLink = website.uri;
                AccountHolder.deliver(runtime, callback, websiteLink);
                break;
            }
            case 2: {
                final var runtime = backend.runtime;
                // Unlike every other branch, this one skips checkOpen and goes straight to
                // resetting the status cache.
                runtime.statusCache().reset();
                AccountHolder.deliver(runtime, callback, null);
                break;
            }
            case 3: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                final String emailAnnouncement;
                // The value is decoded as UTF-8 only when its status is 0 and its type is 1;
                // otherwise the text is empty. try-with-resources closes the value after its bytes
                // have been copied into the string.
                try (NativeVersionClient.Value announcement = runtime.client.value("announcement", 0L)) {
                    emailAnnouncement = announcement.status == 0 && announcement.type == 1
                        ? new String(announcement.bytes, StandardCharsets.UTF_8) : "";
                }
                final NativeVersionClient.Link announcementLink = runtime.client.announcementLink(0L);
                // A failed link lookup gives an empty URI instead of failing the command, so the
                // callback still receives Credentials when the text, the link or both are missing.
                final Credentials emailCredentials = new Credentials(
                    emailAnnouncement,
                    announcementLink.status == 0 ? announcementLink.uri : "");
                AccountHolder.deliver(runtime, callback, emailCredentials);
                break;
            }
            case 4: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                AccountHolder.stopSession(runtime);
                // Falls back to a local logout when the server request fails.
                try {
                    // The returned result is closed straight away. Any RuntimeException from the
                    // request or from closing it triggers a local logout instead, so the cleanup
                    // below runs on both paths.
                    runtime.request(new SessionHandle(backend), false).close();
                } catch (final RuntimeException e) {
                    runtime.client.logout();
                }
                runtime.refreshAccount();
                final NativeMeshRuntime.Peer[] emptyPeers = {};
                // The peer array is swapped while holding the runtime's monitor, the same lock
                // other code synchronizing on runtime would take.
                synchronized (runtime) {
                    runtime.peers = emptyPeers;
                }
                NthbeNativeVpnService.gatewayRoutesOverride = null;
                NthbeNativeRuntimeBridge.clearProductSnapshots();
                NthbeNativeAccountBackend.clearAccountData();
                // commit writes synchronously and returns false when the write fails. That case
                // becomes an exception, so the callback is never told the logout finished while
                // the "native" entry may still be stored.
                if (!runtime.prefs.edit().remove("native").commit())
                    throw new IllegalStateException("Shared account ownership was not cleared");
                AccountHolder.deliver(runtime, callback, null);
                break;
            }
            case 5: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                AccountHolder.stopSession(runtime);
                // Unlike branch 4, this logout is only local: no server request is sent before the
                // same cleanup steps.
                runtime.client.logout();
                runtime.refreshAccount();
                final NativeMeshRuntime.Peer[] emptyPeers = {};
                synchronized (runtime) {
                    runtime.peers = emptyPeers;
                }
                NthbeNativeVpnService.gatewayRoutesOverride = null;
                NthbeNativeRuntimeBridge.clearProductSnapshots();
                NthbeNativeAccountBackend.clearAccountData();
                if (!runtime.prefs.edit().remove("native").commit())
                    throw new IllegalStateException("Shared account ownership was not cleared");
                AccountHolder.deliver(runtime, callback, null);
                break;
            }
            default: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                // A true result from end() is treated as a failure: the NetworkException is thrown
                // and nothing is delivered. Only a false result reaches the callback.
                if (runtime.accountOperation.end())
                    throw NetworkException.create(
                        "Session ended outside an account request",
                        -13,
                        0,
                        false,
                        0,
                        null,
                        true);
                AccountHolder.deliver(runtime, callback, null);
            }
        }
    }

}
