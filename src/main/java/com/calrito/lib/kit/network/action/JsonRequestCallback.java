package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives a JSON response by its kind (object, array or other text), or the failure.
 */
public abstract class JsonRequestCallback {

    public abstract void onSuccess(String result, PuzzNetworkService.LoadedFrom loadFrom);

    public abstract void onSuccess(JSONArray json, PuzzNetworkService.LoadedFrom loadFrom);

    public abstract void onSuccess(JSONObject json, PuzzNetworkService.LoadedFrom loadFrom);

    /** No response, or one that could not be read. */
    public abstract void onFailure();
}
