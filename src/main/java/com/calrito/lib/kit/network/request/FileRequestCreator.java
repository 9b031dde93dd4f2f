/*
 * Builds a file download and queues it. saveInto sets the save path, lets the service transform
 * the request, keys it by URI and submits a FileAction that reports to the callback.
 */
package com.calrito.lib.kit.network.request;

import android.net.Uri;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.FileAction;
import com.calrito.lib.kit.network.action.FileCallback;

import java.util.List;
import java.util.Map;

public class FileRequestCreator {
    private final FileRequest data;
    private final PuzzNetworkService manager;

    public FileRequestCreator(PuzzNetworkService manager, Uri uri, Map<String, List<String>> headers) {
        this.manager = manager;
        // The save path starts empty and is set only when saveInto runs.
        this.data = new FileRequest(uri, headers, "");
    }

    public void saveInto(String savePath, FileCallback callback) {
        data.setFileName(savePath);

        FileRequest request = (FileRequest) manager.transformRequest(data);
        String key = FileRequest.createKey(request);
        FileAction action = new FileAction(manager, callback, request, true, key);
        manager.enqueueAndSubmit(action);
    }
}
