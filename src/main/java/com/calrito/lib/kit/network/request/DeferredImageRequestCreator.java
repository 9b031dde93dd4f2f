/*
 * Holds an image request back until its ImageView has a measured size, then submits it resized to
 * that size. The constructor registers this as a pre-draw listener, and cancel() removes it early.
 * The view is held weakly, so a pending listener does not keep it alive.
 */
package com.calrito.lib.kit.network.request;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * function: 等待ImageView完成测量后再提交请求
 */

public class DeferredImageRequestCreator implements ViewTreeObserver.OnPreDrawListener {
    final ImageRequestCreator creator;
    final WeakReference<ImageView> target;

    public DeferredImageRequestCreator(ImageRequestCreator creator, ImageView target) {
        this.creator = creator;
        this.target = new WeakReference<>(target);

        target.getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void cancel() {
        View target = this.target.get();
        if (target == null) return;
        ViewTreeObserver vto = target.getViewTreeObserver();
        if (!vto.isAlive()) return;
        vto.removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        ImageView target = this.target.get();
        if (target == null) return true;
        ViewTreeObserver vto = target.getViewTreeObserver();
        if (!vto.isAlive()) return true;

        int width = target.getMeasuredWidth();
        int height = target.getMeasuredHeight();
        // A zero size in either dimension keeps the listener for a later pass, and returning true
        // still lets this frame draw.
        if (width <= 0 || height <= 0) return true;
        vto.removeOnPreDrawListener(this);

        // unfit() clears the deferred flag so into() uses the measured size directly instead of
        // deferring again.
        creator.unfit().resize(width, height).into(target);
        return true;
    }
}
