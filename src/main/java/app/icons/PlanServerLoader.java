/*
 * Loads one page of plans (kind 0) or servers (any other kind) for the given page argument and
 * delivers it to the callback. Each branch begins an account operation, sends a PlanListRequest
 * and lets runtime.check judge the result. It then reads the rows back from the runtime's client
 * and converts them to domain objects, wrapped with the page number and the finished flag.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.Page;
import com.evvivo.nthbe.android.nthbe.domain.PagedList;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlan;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbekit.NativeVersionClient;

import app.failure.Callback;

import java.util.ArrayList;

public final class PlanServerLoader implements Task {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final int argument;
    public final Callback callback;

    public PlanServerLoader(NthbeNativeAccountBackend accountBackend, int page, Callback taskCallback, int taskKind) {
        kind = taskKind;
        backend = accountBackend;
        argument = page;
        callback = taskCallback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                final boolean preserveSession = runtime.accountOperation.begin(true, "Unable to load plans");
                final var plansRequest = new PlanListRequest(backend, argument, 0);
                // This request result is only checked and then closed. The rows come afterwards
                // from runtime.client, not from this result.
                try (var ref = runtime.request(plansRequest, true)) {
                    runtime.check(ref, "Unable to load plans", preserveSession);
                }
                final NativeVersionClient.Plans backendVals = runtime.client.plans();
                // The list is sized from the row count, and each backend row becomes one plan in
                // the same order.
                final var plans = new ArrayList<NthbePlan>(backendVals.rows.length);
                for (final NativeVersionClient.Plan plan : backendVals.rows)
                    plans.add(new NthbePlan(plan.id, plan.name, plan.description, plan.price, plan.sku, plan.url, plan.messageKind, plan.iconUrl,
                        plan.days));
                final var pagedList = new PagedList(plans, backendVals.page, backendVals.finished);
                AccountHolder.deliver(runtime, callback, pagedList);
                break;
            }
            default: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                final boolean preserveSession = runtime.accountOperation.begin(true, "Unable to load servers");
                final var serversRequest = new PlanListRequest(backend, argument, 1);
                try (var ref = runtime.request(serversRequest, true)) {
                    runtime.check(ref, "Unable to load servers", preserveSession);
                }
                final NativeVersionClient.Servers backendPage = runtime.client.servers();
                final var servers = new ArrayList<NthbeServer>(backendPage.rows.length);
                // servers.size() is read before each add, so it is the row's zero-based position:
                // the first server gets 0 and the second gets 1. A server counts as usable only
                // with a positive id and status 0 or 1. A total user count of -1 marks a row
                // without one.
                for (final NativeVersionClient.Server server : backendPage.rows)
                    servers.add(new NthbeServer(
                        server.id,
                        NthbeNativeAccountBackend.serverLabel(server, servers.size()),
                        NthbeNativeAccountBackend.serverName(server),
                        server.iconUrl,
                        server.id > 0L && (server.status == 0 || server.status == 1),
                        server.message,
                        server.messageUrl,
                        server.messageKind,
                        server.hasTotalUser ? server.totalUser : -1L));
                final var page = new Page(servers, backendPage.page, backendPage.finished);
                AccountHolder.deliver(runtime, callback, page);
            }
        }
    }

}
