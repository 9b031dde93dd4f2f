/*
 * Signs in or registers the shared account, then resets local runtime state and reports the
 * account's TunnelProfile. Credentials are encoded to UTF-8, sent through an AuthRequestFactory
 * and wiped afterwards. The local reset steps run only when the request block finishes without
 * throwing. Ownership is recorded in the native preference, and refreshAccount(null) supplies the
 * profile that is passed to the callback.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.RecoveryHandle;

import app.failure.FailureReason;
import app.failure.NetworkException;
import app.icons.Task;
import callbacks.Callback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SignInJob implements Task {
    public final NthbeNativeAccountBackend backend;
    public final String username;
    public final String password;
    public final int mode;
    public final Callback callback;

    public SignInJob(NthbeNativeAccountBackend backend, String username, String password,
                     int mode, Callback callback) {
        this.backend = backend;
        this.username = username;
        this.password = password;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void run() {
        AccountCore.ensureReady(backend.sharedAccount);
        backend.sharedAccount.sessionGate.reconnectIfNeeded();
        if (!backend.sharedAccount.versionClient.info().ready) {
            try {
                // A SESSION_ENDED failure while restoring is swallowed so that sign-in can still
                // proceed; a NetworkException with any other reason propagates.
                backend.sharedAccount.restoreSession(null);
            } catch (NetworkException e) {
                if (e.reason != FailureReason.SESSION_ENDED) {
                    throw e;
                }
            }
        }

        // The flag is read before it is set to true below. It therefore tells whether an earlier
        // sign-in had already recorded ownership, in which case old sign-out data is cleared.
        boolean clearPreviousOwner = backend.sharedAccount.prefs.getBoolean("native", false);
        // A null username or password throws NullPointerException here, before any request is
        // made.
        byte[] usernameBytes = username.getBytes(StandardCharsets.UTF_8);
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        try {
            try (RecoveryHandle request = backend.sharedAccount.submit(new AuthRequestFactory(backend, mode, usernameBytes, passwordBytes), false)) {
                // Mode 2 gets the registration message and every other mode gets the sign-in one.
                // The background-session flag is always false here.
                backend.sharedAccount.checkResult(request, mode == 2 ? "Registration failed" : "Sign in failed", false);
            }
        } finally {
            // Wipe the encoded credentials once the request is done
            Arrays.fill(usernameBytes, (byte) 0);
            Arrays.fill(passwordBytes, (byte) 0);
        }

        AccountCore.logout(backend.sharedAccount);
        backend.sharedAccount.closeRuntimeResources();
        AccountCore.setSignedIn(backend.sharedAccount, true);
        AccountCore account = backend.sharedAccount;
        NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[0];
        // The peer list is replaced with an empty array under the account's own monitor.
        synchronized (account) {
            account.peers = peers;
        }
        NthbeNativeVpnService.exportedGatewayRoutes = null;
        NthbeNativeRuntimeBridge.clearProductSnapshots();
        if (clearPreviousOwner) {
            NthbeNativeAccountBackend.clearSignOutData();
        }
        // commit writes synchronously. If it reports failure, the fresh native login is undone
        // before the exception is thrown.
        if (!backend.sharedAccount.prefs.edit().putBoolean("native", true).commit()) {
            backend.sharedAccount.versionClient.logout();
            throw new IllegalStateException("Shared account ownership was not saved");
        }

        TunnelProfile selected = backend.sharedAccount.refreshAccount(null);
        if (selected == null) {
            throw new IllegalStateException("The server did not return an account");
        }
        AccountCore.complete(backend.sharedAccount, callback, selected);
    }
}
