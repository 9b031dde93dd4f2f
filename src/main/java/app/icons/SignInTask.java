/*
 * Signs in or registers with an identifier and a secret, then rebuilds local account state and
 * delivers the account's TunnelProfile. run resets the operation, refreshes the session if the
 * client is not ready, and executes an AuthenticateRequest with the action as its type, zeroing
 * the encoded credential bytes whatever happens. On success it resets and reloads state, marks the
 * account signed in, and clears peers, the gateway override and product snapshots. It clears
 * account data when the "native" preference was already true, then writes that preference before
 * saving and delivering the profile.
 */
package app.icons;

import android.content.SharedPreferences;

import app.failure.Callback;
import app.failure.FailureReason;
import app.failure.NetworkException;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.RecoveryResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SignInTask implements Task {
    public final Callback callback;
    public final String identifier;
    public final String secret;
    public final int action;
    public final NthbeNativeAccountBackend backend;

    public SignInTask(NthbeNativeAccountBackend backend, String identifier, String secret, int action, Callback callback) {
        this.backend = backend;
        this.identifier = identifier;
        this.secret = secret;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int action = this.action;
        NthbeNativeAccountBackend svc = this.backend;
        AccountHolder backend = svc.runtime;
        Callback result = this.callback;
        AccountHolder.ensureRuntime(backend);
        backend.operation.resetOperation();
        if(!backend.client.info().ready) {
            try {
                backend.refreshSession(null);
            } catch(NetworkException ex) {
                if(ex.reason != FailureReason.SESSION_ENDED) {
                    throw ex;
                }
            }
        }
        SharedPreferences preferences = backend.prefs;
        // This is read before the preference is overwritten near the end, so it holds the value
        // from before this sign-in.
        boolean needMigration = preferences.getBoolean("native", false);
        byte[] identifierBytes = this.identifier.getBytes(StandardCharsets.UTF_8);
        byte[] secretBytes = this.secret.getBytes(StandardCharsets.UTF_8);
        try {
            RecoveryResult response = backend.execute(new AuthenticateRequest(svc, action, identifierBytes, secretBytes), false);
            try {
                // Action 1 gets the sign-in message. Every other action, including type 16, is
                // reported as a registration failure.
                backend.checkResult(response, action == 1 ? "Sign in failed" : "Registration failed", false);
            } catch (Throwable throwable) {
                try {
                    response.close();
                } catch (Throwable suppressed) {
                    throwable.addSuppressed(suppressed);
                }
                throw throwable;
            }
            response.close();
        } finally {
            // Zeroing in finally clears the UTF-8 copies even when execute or checkResult throws.
            // The original Strings are not affected.
            Arrays.fill(identifierBytes, (byte) 0);
            Arrays.fill(secretBytes, (byte) 0);
        }
        AccountHolder.resetAccountState(backend);
        backend.reloadState();
        AccountHolder.setSignedIn(backend, true);
        // The empty array is assigned while holding the backend's monitor, so code that
        // synchronizes on the backend sees it from this point on.
        NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[0];
        synchronized (backend) {
            backend.peers = peers;
        }
        NthbeNativeVpnService.gatewayRoutesOverride = null;
        NthbeNativeRuntimeBridge.clearProductSnapshots();
        if(needMigration) {
            NthbeNativeAccountBackend.clearAccountData();
        }
        // commit writes synchronously and returns false on failure. In that case the client is
        // logged out before the exception is thrown.
        if(!preferences.edit().putBoolean("native", true).commit()) {
            backend.client.logout();
            throw new IllegalStateException("Shared account ownership was not saved");
        }
        TunnelProfile profile = backend.saveProfile(null);
        if (profile == null) {
            throw new IllegalStateException("The server did not return an account");
        }
        AccountHolder.deliver(backend, result, profile);
    }
}
