/*
 * Base for requests: a fixed URI, a method string that subclasses set, and a replay flag that
 * starts false.
 */
package com.calrito.lib.kit.network.request;

import android.net.Uri;

public class RequestData {
    public static final String HTTP_POST = "POST";
    public static final String HTTP_GET = "GET";
    public final Uri uri;
    protected String type;
    private boolean allowsReplay;

    public RequestData(Uri uri) {
        this.uri = uri;
    }

    public boolean allowsReplay() {
        return allowsReplay;
    }

    public String getName() {
        // Uri.getPath() can return null when the URI has no path.
        return this.uri.getPath();
    }

    public boolean isPost() {
        // A null type counts as not POST.
        return HTTP_POST.equals(type);
    }

    public void setAllowsReplay(boolean allowsReplay) {
        this.allowsReplay = allowsReplay;
    }
}
