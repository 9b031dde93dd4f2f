/*
 * Selects a server for the account and delivers the saved TunnelProfile to the callback. run first
 * makes sure a session key is present, refreshing the session if not, and records the selection
 * generation under the lock. It then executes a ServerRequest, saves the returned profile and
 * selection, and looks the server up in the client's list to build the profile it delivers. When
 * the saved profile yields a cache key, a shared copy is kept and, once everything succeeds,
 * handed to a UDP probe tagged with that generation. The response and profile handles are closed
 * whether or not a step throws.
 */
package app.icons;

import app.failure.Callback;
import app.operation.AccountOperation;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryResult;

public final class ServerSelectTask implements Task {
    public final NthbeNativeAccountBackend backend;
    public final long serverId;
    public final OutboundMode outboundMode;
    public final Callback callback;

    public ServerSelectTask(NthbeNativeAccountBackend backend, long serverId, OutboundMode outboundMode, Callback callback) {
        this.backend = backend;
        this.serverId = serverId;
        this.outboundMode = outboundMode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        long serverId = this.serverId;
        OutboundMode outboundMode = this.outboundMode;
        Callback result = this.callback;
        NthbeNativeAccountBackend svc = this.backend;
        AccountHolder backend = svc.runtime;
        AccountHolder.ensureRuntime(backend);
        AccountOperation operation = backend.operation;
        boolean hasOperation = operation.beginOperation(true, "Unable to select server");
        // The flag stays false if reading the key throws a RuntimeException, if the value has a
        // nonzero status, or if it has no bytes. Each of those cases leads to a session refresh
        // below.
        boolean sessionKeyFound = false;
        try {
            NativeVersionClient.Value sessionKey = backend.client.value("pz_key", 0L);
            try {
                if(sessionKey.status == 0 && sessionKey.bytes.length > 0) {
                    sessionKeyFound = true;
                }
            } catch(Throwable throwable) {
                if(sessionKey != null) {
                    try {
                        sessionKey.close();
                    } catch(Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            sessionKey.close();
        } catch(RuntimeException exception) {
            sessionKeyFound = false;
        }
        if(!sessionKeyFound) {
            // A failed refresh throws out of run before any selection request is sent.
            backend.refreshSession(null);
        }
        long generation;
        synchronized (backend.lock) {
            // The generation is read before the request runs. UdpLogListener only logs while
            // backend.generation still equals this value, so probe results from a selection that
            // has since been replaced are dropped.
            generation = backend.generation;
        }
        // Shared copy of the selected profile, handed to the UDP probe once selection succeeds.
        NativeProfile shared = null;
        String cacheKey;
        try {
            RecoveryResult response = backend.execute(new ServerRequest(svc, serverId, outboundMode), false);
            try {
                backend.checkResult(response, "Unable to select server", hasOperation);
                NativeVersionClient.ServerProfile profile = response.getRequest().takeProfile();
                try {
                    NativeProfile saved = backend.client.saveSelectedProfile(profile, backend.selectionStore);
                    try {
                        NthbeNativeAccountBackend.logRuleIssues(saved, profile.server, "selected");
                        // A null cache key means no probe will be started, so no shared copy is
                        // taken.
                        cacheKey = NthbeNativeAccountBackend.cacheKeyFor(backend, saved, profile.server);
                        if(cacheKey != null) {
                            shared = saved.share();
                        }
                        svc.runtime.saveSelection(saved, profile.account, profile.server);
                        NthbeNativeRuntimeBridge.clearProductSnapshots();
                    } catch(RuntimeException | Error error) {
                        saved.close();
                        throw error;
                    }
                } catch(Throwable throwable3) {
                    if(profile != null) {
                        try {
                            profile.close();
                        } catch(Throwable throwable4) {
                            throwable3.addSuppressed(throwable4);
                        }
                    }
                    throw throwable3;
                }
                profile.close();
            } catch(Throwable throwable5) {
                try {
                    response.close();
                } catch(Throwable throwable2) {
                    throwable5.addSuppressed(throwable2);
                }
                throw throwable5;
            }
            response.close();
            // The server list is read after the response is closed. If the selected id is missing
            // from it, the task throws even though the selection has already been saved.
            NativeVersionClient.Server[] servers = backend.client.servers().rows;
            int length = servers.length;
            int offset = 0;
            while(true) {
                if(offset >= length) {
                    throw new IllegalStateException("Selected server disappeared");
                }
                NativeVersionClient.Server server = servers[offset];
                long id = server.id;
                // Servers are matched by id only, and the first row with an equal id is used.
                if(id == serverId) {
                    NthbeServer item = new NthbeServer(id, NthbeNativeAccountBackend.serverLabel(server, 0), NthbeNativeAccountBackend.serverName(server), server.iconUrl);
                    TunnelProfile selected = backend.saveProfile(item);
                    if (selected == null) {
                        throw new IllegalStateException("The selected server was not saved");
                    }
                    AccountHolder.deliver(backend, result, selected);
                    break;
                }
                ++offset;
            }
        } catch(Throwable throwable6) {
            // The shared copy is closed on any failure here, because it is handed to startProbe
            // only after success.
            if(shared != null) {
                shared.close();
            }
            throw throwable6;
        }
        if(shared != null) {
            // After this call the method does not close shared. The probe gets the generation read
            // earlier and a listener tagged with that same generation and the server id.
            AccountHolder.startProbe(svc.runtime, generation, shared, cacheKey, new UdpLogListener(svc, generation, serverId));
        }
    }
}
