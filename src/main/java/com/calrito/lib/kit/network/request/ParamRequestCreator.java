/*
 * Builds a ParamRequest and submits it as a JSON call. One constructor takes an explicit HTTP
 * method, the other makes a POST upload from a map of file paths. allowsReplay() changes the
 * request before submission, and json() lets the service transform it, keys it by URI and queues a
 * RequestAction that reports through the callback.
 */
package com.calrito.lib.kit.network.request;

import android.net.Uri;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.action.JsonRequestCallback;
import com.calrito.lib.kit.network.action.RequestAction;

import java.util.List;
import java.util.Map;

public class ParamRequestCreator {
    private final ParamRequest data;
    private final PuzzNetworkService manager;


    public ParamRequestCreator(PuzzNetworkService manager, Uri uri, Map<String, String> parameters, Map<String,
            List<String>> headers, Map<String, String> filePath) {
        this.manager = manager;
        this.data = new ParamRequest(uri, parameters, headers, filePath);
    }

    public ParamRequestCreator(PuzzNetworkService manager, Uri uri, Map<String, String> parameters, Map<String, List<String>> headers, String httpMethod) {
        this.manager = manager;
        this.data = new ParamRequest(uri, parameters, headers, httpMethod);
    }


    /**
     * Takes effect only if called before json(), which submits the request as it stands.
     */
    public ParamRequestCreator allowsReplay() {
        this.data.allowReplay();
        return this;
    }

    /**
     * Get json
     */
    public void json(JsonRequestCallback callback) {
        ParamRequest request = (ParamRequest) manager.transformRequest(data);
        String key = ParamRequest.createKey(request);
        // Action type GET is passed for every request built here; the HTTP method itself travels
        // in the request's type field.
        RequestAction action = new RequestAction(manager, callback, request, true, key, Action.ActionType.GET);
        manager.enqueueAndSubmit(action);
    }

}
