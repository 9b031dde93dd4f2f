/*
 * Hands an image load's bitmap or failure straight to a caller's Target, which is held strongly
 * and must not be null. The Target is also the action's target, so submitting a newer load for the
 * same Target passes it to cancelRequest first.
 */
package com.calrito.lib.kit.network.action;

import android.graphics.Bitmap;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.request.ImageRequest;

public class TargetAction extends Action<Bitmap> {

    private final Target target;

    public TargetAction(PuzzNetworkService manager, Target target, ImageRequest request, boolean skipCache, String key) {
        super(manager, request, skipCache, key, ActionType.IMAGE);
        this.target = target;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public void complete(Bitmap result, PuzzNetworkService.LoadedFrom from) {
        target.onBitmapLoaded(result, from);
    }

    @Override
    public void error() {
        target.onBitmapFailed();
    }
}
