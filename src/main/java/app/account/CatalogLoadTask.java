/*
 * Loads one page of plans (kind 0) or servers (any other kind) for the shared account and delivers
 * it through the callback. Each branch checks readiness and the session, then submits a
 * CatalogRequestFactory with the page token and the matching mode. It then validates the handle
 * with checkResult and closes it. Only after that does it read the rows from the version client
 * and map them into domain objects. Plans are wrapped in a PagedList and servers in a Page, each
 * with the page value and the finished flag returned by the client.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryHandle;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlan;
import com.evvivo.nthbe.android.nthbe.domain.PagedList;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.Page;

import app.icons.Task;
import callbacks.Callback;

import java.util.ArrayList;

public final class CatalogLoadTask implements Task {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    /**
     * Passed through as the page token for the request.
     */
    public final int id;
    public final Callback callback;

    public CatalogLoadTask(NthbeNativeAccountBackend backend, int id, Callback callback, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.id = id;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                NthbeNativeAccountBackend b = this.backend;
                int pageToken = this.id;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                // The session state is recorded before the request and handed to checkResult
                // afterwards.
                boolean initialSession = b.sharedAccount.sessionGate.checkSession(true, "Unable to load plans");
                RecoveryHandle handle = b.sharedAccount.submit(new CatalogRequestFactory(b, pageToken, 0), true);
                try {
                    b.sharedAccount.checkResult(handle, "Unable to load plans", initialSession);
                } catch (Throwable error) {
                    try {
                        handle.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                    throw error;
                }
                handle.close();
                // The plan rows are read from the version client only after the handle is closed
                // and the result has passed checkResult.
                NativeVersionClient.Plans result = b.sharedAccount.versionClient.plans();
                // The list is presized to the row count, and each native row is copied field by
                // field.
                var plans = new ArrayList<NthbePlan>(result.rows.length);
                for (NativeVersionClient.Plan item : result.rows) {
                    plans.add(new NthbePlan(item.id, item.name, item.description, item.price, item.sku, item.url, item.messageKind, item.iconUrl, item.days));
                }
                AccountCore.complete(b.sharedAccount, callback, new PagedList(plans, result.page, result.finished));
            }
            default -> {
                NthbeNativeAccountBackend b = this.backend;
                int pageToken = this.id;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                boolean initialSession = b.sharedAccount.sessionGate.checkSession(true, "Unable to load servers");
                RecoveryHandle handle = b.sharedAccount.submit(new CatalogRequestFactory(b, pageToken, 1), true);
                try {
                    b.sharedAccount.checkResult(handle, "Unable to load servers", initialSession);
                } catch (Throwable error) {
                    try {
                        handle.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                    throw error;
                }
                handle.close();
                NativeVersionClient.Servers result = b.sharedAccount.versionClient.servers();
                var servers = new ArrayList<NthbeServer>(result.rows.length);
                for (NativeVersionClient.Server server : result.rows) {
                    // A server is selectable only with a real id and status 0 or 1.
                    boolean selectable = server.id > 0L && (server.status == 0 || server.status == 1);
                    // The current list size is the zero-based position of this server, so the
                    // third server gets 2.
                    servers.add(new NthbeServer(server.id, NthbeNativeAccountBackend.serverLabel(server, servers.size()),
                            NthbeNativeAccountBackend.serverNameOrEmpty(server), server.iconUrl, selectable,
                            server.message, server.messageUrl, server.messageKind,
                            server.hasTotalUser ? server.totalUser : -1L));
                }
                AccountCore.complete(b.sharedAccount, callback, new Page(servers, result.page, result.finished));
            }
        }
    }
}
