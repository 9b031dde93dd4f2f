/*
 * Callback pair for a file download: the file with where it was loaded from, or the failure.
 */
package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;

import java.io.File;

public interface FileCallback {
    void onSuccess(File file, PuzzNetworkService.LoadedFrom loadedFrom);

    void onFailure();
}
