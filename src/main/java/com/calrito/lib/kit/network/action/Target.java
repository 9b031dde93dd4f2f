/*
 * Implemented by callers that want the decoded bitmap itself instead of having it set on a view.
 */
package com.calrito.lib.kit.network.action;

import android.graphics.Bitmap;

import com.calrito.lib.kit.network.PuzzNetworkService;

/** Receives a loaded image. */
public interface Target {
    void onBitmapLoaded(Bitmap bitmap, PuzzNetworkService.LoadedFrom from);

    void onBitmapFailed();
}
