package com.evvivo.nthbe.android.constant;

import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.util.PZRes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's URL list: keys such as api_login map to the URLs the version reply sends. Before
 * the first reply (and for keys it lacks) a URL is the base address followed by the key; the base
 * address is the setting api_base_url (PZKey), else the string resource API_BASE_URL.
 */
public final class PZApi {

    private static final String KEY_URLS = "com.calrito.urls";

    private PZApi() {
    }

    public static String urlForKey(String key) {
        String urls = PZKey.valueForKey(KEY_URLS);
        if (!urls.isEmpty()) {
            try {
                String url = new JSONObject(urls).optString(key, "");
                if (!url.isEmpty()) {
                    return url;
                }
            } catch (JSONException ignored) {
                // a broken list counts as none
            }
        }
        return baseUrl() + key;
    }

    public static String baseUrl() {
        String base = PZKey.valueForKey("api_base_url");
        return base.isEmpty() ? PZRes.stringValue(PuzzApplication.context(), "API_BASE_URL") : base;
    }

    /** Replaces the URL list (from the version reply). */
    public static void setUrls(JSONObject urls) {
        PZKey.setValueForKey(KEY_URLS, urls.toString());
    }
}
