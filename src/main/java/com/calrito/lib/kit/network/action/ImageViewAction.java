/*
 * Binds an image load to an ImageView through a weak reference, so a view collected before the
 * load ends is skipped rather than kept alive by the action. On success the bitmap is set through
 * PuzzDrawable, which may fade it in; on failure an error resource or drawable is shown. Either
 * way the optional Callback is told afterward, but only while the view still exists.
 */
package com.calrito.lib.kit.network.action;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.callback.Callback;
import com.calrito.lib.kit.network.image.PuzzDrawable;
import com.calrito.lib.kit.network.request.ImageRequest;

import java.lang.ref.WeakReference;

/** An image shown in an ImageView (held weakly), with the error image on failure. */
public class ImageViewAction extends Action<Bitmap> {

    private final WeakReference<ImageView> target;
    private final boolean noFade;
    private final int errorResId;
    private final Drawable errorDrawable;
    private final Callback callback;

    public ImageViewAction(PuzzNetworkService manager, ImageView target, ImageRequest request, boolean skipCache,
                           boolean noFade, int errorResId, Drawable errorDrawable, String key, Callback callback) {
        super(manager, request, skipCache, key, ActionType.IMAGE);
        this.target = new WeakReference<>(target);
        this.noFade = noFade;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.callback = callback;
    }

    @Override
    public Object getTarget() {
        // Returns null once the view is collected, and enqueueAndSubmit then cancels nothing for
        // it.
        return target.get();
    }

    @Override
    public void complete(Bitmap result, PuzzNetworkService.LoadedFrom from) {
        ImageView view = target.get();
        if (view == null) {
            return;
        }
        PuzzDrawable.setBitmap(view, manager.getContext(), result, from, noFade, manager.isDebugging());
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void error() {
        ImageView view = target.get();
        if (view == null) {
            return;
        }
        // A resource id wins when both are set; with neither, whatever the view already shows
        // stays.
        if (errorResId != 0) {
            view.setImageResource(errorResId);
        } else if (errorDrawable != null) {
            view.setImageDrawable(errorDrawable);
        }
        if (callback != null) {
            callback.onError();
        }
    }
}
