/*
 * Passes a file download's outcome to an optional FileCallback: complete forwards the file and
 * where it came from, error reports the failure, and with a null callback both do nothing.
 */
package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.request.FileRequest;

import java.io.File;

/** A download saved into the request's file. */
public class FileAction extends Action<File> {

    private final FileCallback callback;

    public FileAction(PuzzNetworkService manager, FileCallback callback, FileRequest request, boolean skipCache, String key) {
        super(manager, request, skipCache, key, ActionType.FILE);
        this.callback = callback;
    }

    @Override
    public void complete(File result, PuzzNetworkService.LoadedFrom from) {
        if (callback != null) {
            callback.onSuccess(result, from);
        }
    }

    @Override
    public void error() {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
