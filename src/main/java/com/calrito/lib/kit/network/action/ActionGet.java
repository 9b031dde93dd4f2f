/*
 * Requests an image whose completion and failure are both ignored; since it has no target,
 * submitting it cancels nothing, and it only matters for what loading the image does elsewhere.
 */
package com.calrito.lib.kit.network.action;

import android.graphics.Bitmap;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.request.ImageRequest;

/** An image fetched only to fill the memory cache. */
public class ActionGet extends Action<Bitmap> {

    public ActionGet(PuzzNetworkService manager, ImageRequest request, boolean skipCache, String key) {
        super(manager, request, skipCache, key, ActionType.IMAGE);
    }

    @Override
    public void complete(Bitmap result, PuzzNetworkService.LoadedFrom from) {
    }

    @Override
    public void error() {
    }
}
