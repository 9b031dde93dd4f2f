/*
 * Selects a server for the shared account and reports the resulting TunnelProfile through the
 * callback. run makes sure a session key exists, submits a ServerRequestFactory request, and saves
 * and applies the returned profile as the selection. It then finds the server in the refreshed
 * list to build the NthbeServer that is passed to refreshAccount. When a cache key exists for the
 * saved profile, a shared copy of it goes to runIfCurrent with a LineUdpReporter, under the
 * selection generation read before the request.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryHandle;

import app.icons.Task;
import callbacks.Callback;

public final class ServerSelectJob implements Task {
    public final NthbeNativeAccountBackend backend;
    public final long serverId;
    public final OutboundMode outboundMode;
    public final Callback callback;

    public ServerSelectJob(NthbeNativeAccountBackend backend, long serverId,
                           OutboundMode outboundMode, Callback callback) {
        this.backend = backend;
        this.serverId = serverId;
        this.outboundMode = outboundMode;
        this.callback = callback;
    }

    @Override
    public void run() {
        AccountCore.ensureReady(backend.sharedAccount);
        boolean backgroundSession = backend.sharedAccount.sessionGate.checkSession(true, "Unable to select server");
        // A missing or empty stored key means the session has to be restored first
        boolean hasKey = true;
        // The value handle is closed on leaving the block. A nonzero status, an empty byte array
        // or any RuntimeException while reading all count as no key.
        try (NativeVersionClient.Value value = backend.sharedAccount.versionClient.value("pz_key", 0L)) {
            if (value.status != 0 || value.bytes.length <= 0) {
                hasKey = false;
            }
        } catch (RuntimeException e) {
            hasKey = false;
        }
        if (!hasKey) {
            backend.sharedAccount.restoreSession(null);
        }
        long selectionGeneration;
        // The generation is read under selectionLock before the request. The later runIfCurrent
        // call and the reporter therefore compare against the generation that was current when
        // this job started.
        synchronized (backend.sharedAccount.selectionLock) {
            selectionGeneration = backend.sharedAccount.selectionGeneration;
        }
        NativeProfile refreshedProfile = null;
        String refreshedProfileKey = null;
        try {
            try (RecoveryHandle request = backend.sharedAccount.submit(new ServerRequestFactory(backend, serverId, outboundMode), false)) {
                backend.sharedAccount.checkResult(request, "Unable to select server", backgroundSession);
                try (NativeVersionClient.ServerProfile serverProfile = request.requireRequest().takeProfile()) {
                    NativeProfile saved = backend.sharedAccount.versionClient.saveSelectedProfile(
                            serverProfile,
                            backend.sharedAccount.profileStorage
                    );
                    // If logging, keying, applying or clearing throws, saved is closed here and
                    // the failure is rethrown; on success saved stays open.
                    try {
                        NthbeNativeAccountBackend.logRuleIssues(saved, serverProfile.server, "selected");
                        refreshedProfileKey = NthbeNativeAccountBackend.accountCacheKeyFor(
                                backend.sharedAccount, saved, serverProfile.server);
                        if (refreshedProfileKey != null) {
                            // A shared copy is taken only when a cache key exists, and that copy
                            // belongs to this job until it is handed over.
                            refreshedProfile = saved.share();
                        }
                        backend.sharedAccount.applySelection(saved, serverProfile.account, serverProfile.server);
                        NthbeNativeRuntimeBridge.clearProductSnapshots();
                    } catch (RuntimeException | Error e) {
                        saved.close();
                        throw e;
                    }
                }
            }
            NativeVersionClient.Server[] servers = backend.sharedAccount.versionClient.servers().rows;
            boolean found = false;
            for (NativeVersionClient.Server server : servers) {
                // The list is searched by id after the selection has been applied, and only the
                // first matching row is used.
                if (server.id != serverId) {
                    continue;
                }
                NthbeServer selectedServer = new NthbeServer(
                        server.id,
                        NthbeNativeAccountBackend.serverLabel(server, 0),
                        NthbeNativeAccountBackend.serverNameOrEmpty(server),
                        server.iconUrl,
                        true
                );
                TunnelProfile selection = backend.sharedAccount.refreshAccount(selectedServer);
                if (selection == null) {
                    throw new IllegalStateException("The selected server was not saved");
                }
                AccountCore.complete(backend.sharedAccount, callback, selection);
                found = true;
                break;
            }
            // Reaching this point means the selection was applied but the id is missing from the
            // fresh list, which is reported as a failure.
            if (!found) {
                throw new IllegalStateException("Selected server disappeared");
            }
        } catch (Throwable e) {
            if (refreshedProfile != null) {
                refreshedProfile.close();
            }
            throw e;
        }
        // The shared profile is handed over here and no longer closed by this job
        if (refreshedProfile != null) {
            AccountCore.runIfCurrent(backend.sharedAccount, selectionGeneration, refreshedProfile, refreshedProfileKey,
                    new LineUdpReporter(backend, selectionGeneration, serverId));
        }
    }
}
