package com.calrito.lib.kit.network.request;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.ActionGet;
import com.calrito.lib.kit.network.action.ImageViewAction;
import com.calrito.lib.kit.network.action.Target;
import com.calrito.lib.kit.network.action.TargetAction;
import com.calrito.lib.kit.network.callback.Callback;
import com.calrito.lib.kit.network.hunter.BitmapHunter;
import com.calrito.lib.kit.network.image.PuzzDrawable;
import com.calrito.lib.kit.network.utils.Utils;

import java.io.IOException;

/**
 * Fluent builder for a single image request. Setters return this. into(), fetch() and get() build
 * the request from whatever state has been set so far.
 */
public class ImageRequestCreator {
    private final PuzzNetworkService manager;
    private final ImageRequest.Builder data;

    private boolean deferred;
    private boolean noFade;
    private boolean skipMemoryCache;
    private Drawable errorDrawable;
    private Drawable placeholderDrawable;
    private int errorResId;
    private int placeholderResId;


    public ImageRequestCreator(PuzzNetworkService manager, Uri uri, int resourceId) {
        this.manager = manager;
        this.data = new ImageRequest.Builder(uri, resourceId);
    }

    public ImageRequestCreator() {
        this.manager = null;
        this.data = new ImageRequest.Builder((Uri) null, 0 /* Default image resource ID. */);
    }

    /**
     * An error drawable to be used if the request image could not be loaded.
     */
    public ImageRequestCreator error(int errorResId) {
        // A resource id and a Drawable are mutually exclusive for the error image. Zero means
        // unset, so it is rejected.
        if (errorResId == 0) {
            throw new IllegalArgumentException("Error image resource invalid.");
        }
        if (errorDrawable != null) {
            throw new IllegalStateException("Error image already set.");
        }
        this.errorResId = errorResId;
        return this;
    }

    /**
     * Asynchronously fulfills the request into the specified {@link Target}. In most cases, you
     * should use this when you are dealing with a custom {@link android.view.View View} or view
     * holder which should implement the {@link Target} interface.
     */
    public void into(Target target) {
        if (target == null) {
            throw new IllegalArgumentException("Target must not be null.");
        }
        // fit() needs a measurable ImageView, which a plain Target cannot provide.
        if (deferred) {
            throw new IllegalStateException("Fit cannot be used with a Target.");
        }

        // With no image to load, any pending request for this target is cancelled and the target
        // gets no callback.
        if (!data.hasImage()) {
            manager.cancelRequest(target);
            return;
        }

        ImageRequest request = (ImageRequest) manager.transformRequest(data.build());
        String key = ImageRequest.createKey(request);

        // On a memory hit, the older request for the target is cancelled first so it cannot
        // overwrite this result. The bitmap is then delivered synchronously.
        if (!skipMemoryCache) {
            Bitmap bitmap = (Bitmap) manager.quickMemoryCacheCheck(key);
            if (bitmap != null) {
                manager.cancelRequest(target);
                target.onBitmapLoaded(bitmap, PuzzNetworkService.LoadedFrom.MEMORY);
                return;
            }
        }
        TargetAction action = new TargetAction(manager, target, request, skipMemoryCache, key);
        manager.enqueueAndSubmit(action);
    }

    /**
     * A placeholder drawable to be used while the image is being loaded.
     */
    public ImageRequestCreator placeholder(int placeholderResId) {
        if (placeholderResId == 0) {
            throw new IllegalArgumentException("Placeholder image resource invalid.");
        }
        if (placeholderDrawable != null) {
            throw new IllegalStateException("Placeholder image already set.");
        }
        this.placeholderResId = placeholderResId;
        return this;
    }

    /**
     * Rotate the image by the specified degrees.
     */
    public ImageRequestCreator rotate(float degrees) {
        data.rotate(degrees);
        return this;
    }

    /**
     * Rotate the image by the specified degrees around a pivot point.
     */
    public ImageRequestCreator rotate(float degrees, float pivotX, float pivotY) {
        data.rotate(degrees, pivotX, pivotY);
        return this;
    }

    /**
     * An error {@link Drawable} to be used if the request image could not be loaded.
     */
    public ImageRequestCreator error(Drawable errorDrawable) {
        if (errorDrawable == null) {
            throw new IllegalArgumentException("Error image may not be null.");
        }
        if (errorResId != 0) {
            throw new IllegalStateException("Error image already set.");
        }
        this.errorDrawable = errorDrawable;
        return this;
    }

    /**
     * A {@link Drawable} placeholder to be used while the image is being loaded.
     */
    public ImageRequestCreator placeholder(Drawable placeholderDrawable) {
        // Null is accepted here, unlike in error(Drawable).
        if (placeholderResId != 0) {
            throw new IllegalStateException("Placeholder image already set.");
        }
        this.placeholderDrawable = placeholderDrawable;
        return this;
    }


    /**
     * Attempt to fulfill this request into the specified {@link ImageView}.
     */
    public void into(ImageView target) {
        into(target, null);
    }

    /**
     * Attempt to fulfill this request into the specified {@link ImageView}.
     */
    public void into(ImageView target, Callback callback) {
        if (target == null) {
            throw new IllegalArgumentException("Target must not be null.");
        }

        // With no image, the view only shows the placeholder, and any earlier request for it is
        // cancelled.
        if (!data.hasImage()) {
            manager.cancelRequest(target);
            PuzzDrawable.setPlaceholder(target, placeholderResId, placeholderDrawable);
            return;
        }

        // With fit(), the size comes from the view, so an explicit resize conflicts.
        if (deferred) {
            if (data.hasSize()) {
                throw new IllegalStateException("Fit cannot be used with resize.");
            }
            int width = target.getMeasuredWidth();
            int height = target.getMeasuredHeight();
            // Deferral happens only when both sizes are zero. If only one is measured, resize
            // receives zero for the other.
            if (width == 0 && height == 0) {
                PuzzDrawable.setPlaceholder(target, placeholderResId, placeholderDrawable);
                // Once the view is measured, the deferred creator calls back into this builder
                // with fit cleared.
                manager.defer(target, new DeferredImageRequestCreator(this, target));
                return; // Wait until measured to complete the request.
            }
            // This changes the shared builder. Calling into() again with fit still set fails the
            // hasSize check above.
            data.resize(width, height);
        }

        ImageRequest request = (ImageRequest) manager.transformRequest(data.build());
        String key = ImageRequest.createKey(request);

        // On a memory hit, the placeholder is skipped and the callback fires before into()
        // returns.
        if (!skipMemoryCache) {
            Bitmap bitmap = (Bitmap) manager.quickMemoryCacheCheck(key);
            if (bitmap != null) {
                manager.cancelRequest(target);
                PuzzDrawable.setBitmap(target, manager.getContext(), bitmap, PuzzNetworkService.LoadedFrom.MEMORY, noFade,
                        manager.isDebugging());
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
        }

        // The placeholder is shown only when the result arrives later through the queued action.
        PuzzDrawable.setPlaceholder(target, placeholderResId, placeholderDrawable);

        ImageViewAction action = new ImageViewAction(manager, target, request, skipMemoryCache, noFade,
                errorResId, errorDrawable, key, callback);
        manager.enqueueAndSubmit(action);
    }

    /**
     * Crops an image inside of the bounds specified by {@link #resize(int, int)} rather than
     * distorting the aspect ratio. This cropping technique scales the image so that it fills the
     * requested bounds and then crops the extra.
     */
    public ImageRequestCreator centerCrop() {
        data.centerCrop();
        return this;
    }

    /**
     * Centers an image inside of the bounds specified by {@link #resize(int, int)}. This scales
     * the image so that both dimensions are equal to or less than the requested bounds.
     */
    public ImageRequestCreator centerInside() {
        data.centerInside();
        return this;
    }

    /**
     * Asynchronously fulfill this request without a target.
     */
    public void fetch() {
        if (deferred) {
            throw new IllegalStateException("Fit cannot be used with fetch.");
        }
        // With no image, fetch() does nothing and reports nothing.
        if (data.hasImage()) {
            ImageRequest request = (ImageRequest) manager.transformRequest(data.build());
            String key = ImageRequest.createKey(request);
            ActionGet action = new ActionGet(manager, request, skipMemoryCache, key);
            manager.enqueueAndSubmit(action);
        }
    }

    /**
     * Resize the image to the measured size of the {@link ImageView}, waiting until it is measured.
     * Can't be used with {@link #into(Target)}, {@link #fetch()} or {@link #get()}.
     */
    public ImageRequestCreator fit() {
        deferred = true;
        return this;
    }

    /**
     * Synchronously create an {@link Bitmap} for this request on the calling thread. Must not
     * be called from the main thread.
     */
    public Bitmap get() throws IOException {
        // This check runs first, so a main-thread call fails even when there is nothing to load.
        Utils.checkNotMain();

        if (deferred) {
            throw new IllegalStateException("Fit cannot be used with get.");
        }
        if (!data.hasImage()) {
            // Having nothing to load returns null, not an exception.
            return null;
        }

        ImageRequest request = (ImageRequest) manager.transformRequest(data.build());
        String key = ImageRequest.createKey(request);
        ActionGet action = new ActionGet(manager, request, skipMemoryCache, key);
        // The hunter runs on this thread and does not go through the queue.
        return BitmapHunter.createBitmapHunter(manager, action).hunt();
    }

    /**
     * Get the cache key
     */
    public String getKey() {
        // The key is derived the same way as in into(). With fit(), though, it lacks the measured
        // size until into() has resized. An empty string means there is no image.
        if (data.hasImage()) {
            ImageRequest request = (ImageRequest) manager.transformRequest(this.data.build());
            String key = ImageRequest.createKey(request);
            return key;
        }
        return "";
    }

    /**
     * Disable brief fade in of images loaded from the disk cache or network.
     */
    public ImageRequestCreator noFade() {
        noFade = true;
        return this;
    }


    /**
     * Resize the image to the specified size in pixels.
     */
    public ImageRequestCreator resize(int targetWidth, int targetHeight) {
        data.resize(targetWidth, targetHeight);
        return this;
    }

    /**
     * Resize the image to the specified dimension size resource to be used in the request
     * resize in pixels.
     */
    public ImageRequestCreator resizeDimen(int targetWidthResId, int targetHeightResId) {
        // This needs a manager for its Context, so it cannot be used on a builder made with the
        // no-argument constructor.
        Resources resources = manager.getContext().getResources();
        return resize(
                resources.getDimensionPixelSize(targetWidthResId),
                resources.getDimensionPixelSize(targetHeightResId)
        );
    }

    /**
     * Rounding corner
     */
    public ImageRequestCreator roundRadius() {
        data.roundRadius();
        return this;
    }

    /**
     * Forces this request to avoid reading or writting in memory cache.
     */
    public ImageRequestCreator skipMemoryCache() {
        // This applies both to the synchronous memory check in into() and to the queued action.
        skipMemoryCache = true;
        return this;
    }

    /**
     * Clears fit(). DeferredImageRequestCreator relies on this so that its own resize is accepted.
     */
    public ImageRequestCreator unfit() {
        deferred = false;
        return this;
    }
}
