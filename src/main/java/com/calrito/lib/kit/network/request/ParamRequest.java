/*
 * Holds a parameterised HTTP request: parameters, headers, method and, for uploads, a map of
 * files. The method-taking constructor allows replay only for GET. The files constructor always
 * makes a POST and leaves replay off until allowReplay() is called.
 */
package com.calrito.lib.kit.network.request;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public class ParamRequest extends RequestData {
    private Map<String, String> parameters;
    private Map<String, String> files;
    private Map<String, List<String>> headers;

    public ParamRequest(Uri uri, Map<String, String> parameters, Map<String, List<String>> headers, String httpMethod) {
        super(uri);
        this.parameters = parameters;
        this.headers = headers;
        type = httpMethod;
        // With the literal first, a null method gives false rather than throwing, as does "POST".
        setAllowsReplay("GET".equals(httpMethod));
    }

    public ParamRequest(Uri uri, Map<String, String> parameters, Map<String, List<String>> headers, Map<String, String> filePath) {
        super(uri);
        this.parameters = parameters;
        this.headers = headers;
        type = RequestData.HTTP_POST;
        this.files = filePath;
    }

    /**
     * The key ignores parameters and headers; for example, two calls to one URI with different
     * parameters get the same key.
     */
    public static String createKey(ParamRequest req) {
        String key = "";
        key += req.uri.toString();
        return key;
    }

    public void allowReplay() {
        setAllowsReplay(true);
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
