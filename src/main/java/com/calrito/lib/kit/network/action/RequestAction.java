/*
 * Turns a JSON request's response text into one call on JsonRequestCallback. StringUtil decides
 * whether the text looks like an object, an array or neither, and the matching onSuccess overload
 * gets a parsed JSONObject, a parsed JSONArray or the raw string.
 */
package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.request.ParamRequest;
import com.calrito.lib.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A JSON request: the response text is parsed and handed to the callback by its kind. */
public class RequestAction extends Action<String> {

    private final JsonRequestCallback callback;

    public RequestAction(PuzzNetworkService manager, JsonRequestCallback callback, ParamRequest request,
                         boolean skipCache, String key, ActionType type) {
        super(manager, request, skipCache, key, type);
        this.callback = callback;
    }

    @Override
    public void complete(String result, PuzzNetworkService.LoadedFrom from) {
        if (callback == null) {
            return;
        }
        StringUtil.JsonType kind = StringUtil.getJSONType(result);
        // Text classified as an object or array that still fails to parse ends in onFailure
        // instead of onSuccess.
        try {
            if (kind == StringUtil.JsonType.OBJECT) {
                callback.onSuccess(new JSONObject(result), from);
            } else if (kind == StringUtil.JsonType.ARRAY) {
                callback.onSuccess(new JSONArray(result), from);
            } else {
                callback.onSuccess(result, from);
            }
        } catch (JSONException e) {
            callback.onFailure();
        }
    }

    @Override
    public void error() {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
