/*
 * Downloads a file request's URI through the service's Downloader and copies the response stream
 * into the request's file name, then returns that file. It allows two retries, and once both are
 * used the attempt asks the downloader for its local cache only. loadedFrom is set to DISK or
 * NETWORK from the response's cached flag.
 */
package com.calrito.lib.kit.network.hunter;

import android.net.NetworkInfo;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.downloader.Downloader;
import com.calrito.lib.kit.network.request.FileRequest;
import com.calrito.lib.kit.network.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHunter extends Hunter<File> {
    static final int DEFAULT_RETRY_COUNT = 2;

    private final Downloader downloader;
    int retryCount;

    public FileHunter(PuzzNetworkService manager, Action action) {
        super(manager, action);
        this.downloader = manager.getDownloader();
        this.retryCount = DEFAULT_RETRY_COUNT;
    }

    @Override
    public boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        // Each call uses up one retry, even when it returns false. When info is null the retry is
        // allowed without checking connectivity.
        if (retryCount > 0) {
            retryCount--;
            return (info == null) || info.isConnectedOrConnecting();
        }
        return false;
    }

    @Override
    public File hunt() throws IOException {
        // Example: the first run starts at 2; after two shouldRetry calls the count is 0, and that
        // third hunt reads from the local cache only.
        boolean loadFromLocalCacheOnly = retryCount == 0;
        Downloader.Response response = downloader.load(data.uri, loadFromLocalCacheOnly);
        // A null response returns null, which Hunter.run reports as a failure.
        if (response == null) {
            return null;
        }
        FileRequest requestData = (FileRequest)data;
        loadedFrom = response.cached ? PuzzNetworkService.LoadedFrom.DISK : PuzzNetworkService.LoadedFrom.NETWORK;

        InputStream input = null;
        FileOutputStream fileOut = null;
        try {
            byte[] buffer = new byte[2048];
            int bytesRead = -1;
            input = response.getInputStream();
            // Overwrites any existing file at this path; both streams are closed quietly even if
            // copying throws.
            fileOut = new FileOutputStream(requestData.getFileName());
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1 ) {
                fileOut.write(buffer, 0, bytesRead);
            }
        } finally {
            Utils.closeQuietly(fileOut);
            Utils.closeQuietly(input);
        }

        return new File(requestData.getFileName());
    }
}
