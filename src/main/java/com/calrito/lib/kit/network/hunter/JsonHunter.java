/*
 * Fetches a request's response body as a string through the service's UrlConnectionClient, posting
 * or getting according to the request's isPost. A null body is passed back as null; a non-null
 * body marks the result as loaded from the network.
 */
package com.calrito.lib.kit.network.hunter;

import android.net.NetworkInfo;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.http.UrlConnectionClient;

import java.io.IOException;

public class JsonHunter extends Hunter<String> {
    static final int DEFAULT_RETRY_COUNT = 2;

    private final UrlConnectionClient client;
    int retryCount;

    public JsonHunter(PuzzNetworkService manager, Action action) {
        super(manager, action);
        this.client = manager.getClient();

        // Requests the recovery client handles get no retries, and all others get two, with one
        // used per shouldRetry call.
        this.retryCount = client.usesServiceRecovery(data) ? 0 : DEFAULT_RETRY_COUNT;
    }

    @Override
    public boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        if (retryCount > 0) {
            retryCount--;
            return (info == null) || info.isConnectedOrConnecting();
        }
        return false;
    }

    @Override
    public String hunt() throws IOException {
        String response;
        if (data.isPost()) {
            response = client.post(data);
        } else {
            response = client.get(data);
        }
        // The client returns null for error statuses and failed status reads; Hunter.run
        // dispatches that null as a failure.
        if (response == null) {
            return null;
        }
        loadedFrom = PuzzNetworkService.LoadedFrom.NETWORK;
        return response;
    }
}
