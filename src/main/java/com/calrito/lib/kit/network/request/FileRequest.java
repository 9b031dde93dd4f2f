/*
 * Carries a file download's URI, headers and the path the file is saved to.
 */
package com.calrito.lib.kit.network.request;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public class FileRequest extends RequestData {

    private String fileName;
    private Map<String, List<String>> headers;

    public FileRequest(Uri uri, Map<String, List<String>> headers, String fileName) {
        super(uri);
        this.headers = headers;
        this.fileName = fileName;
    }

    /**
     * The key is only the URI string, so requests for one URI with different headers or save paths
     * share a key.
     */
    public static String createKey(FileRequest req) {
        String key = "";
        key += req.uri.toString();
        return key;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
