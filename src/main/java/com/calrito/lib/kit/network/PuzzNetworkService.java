/*
 * Keeps one shared network service that builds request creators for GET, form or multipart POST
 * and image loads. The resulting actions come back through enqueueAndSubmit, which first cancels
 * whatever action or deferred image load is bound to the same target and then passes the new
 * action to the dispatcher. The service owns the application context, HTTP client, downloader,
 * stats counters, dispatcher and a bitmap memory cache, and hands them out through getters. The
 * deferred map holds its views weakly, so a dropped view does not keep its waiting request
 * reachable through the map.
 */
package com.calrito.lib.kit.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.downloader.Downloader;
import com.calrito.lib.kit.network.http.UrlConnectionClient;
import com.calrito.lib.kit.network.request.DeferredImageRequestCreator;
import com.calrito.lib.kit.network.request.ImageRequestCreator;
import com.calrito.lib.kit.network.request.ParamRequestCreator;
import com.calrito.lib.kit.network.request.RequestData;
import com.calrito.lib.kit.network.stats.Stats;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The library's network service: JSON requests (get/post), file downloads and image loads, each
 * run by a Hunter on the Dispatcher's workers with the result handed back on the main thread.
 */
public class PuzzNetworkService {

    /** Where a result came from. */
    public enum LoadedFrom {
        MEMORY,
        DISK,
        NETWORK
    }

    /**
     * Created lazily by instance; the shown code never clears it, so every later caller shares the
     * same service.
     */
    private static PuzzNetworkService singleton;

    private final Context context;
    private final UrlConnectionClient client;
    private final Downloader downloader;
    private final Stats stats = new Stats();
    private final Dispatcher dispatcher;
    private final LruCache<String, Bitmap> memoryCache;
    private final Map<ImageView, DeferredImageRequestCreator> deferred = new WeakHashMap<>();

    private PuzzNetworkService(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity
        // or other short-lived context passed to instance.
        this.context = context.getApplicationContext();
        this.client = new UrlConnectionClient(this.context);
        this.downloader = new Downloader();
        this.dispatcher = new Dispatcher(this.context, this);
        // Cache budget in kilobytes, one eighth of the maximum heap; e.g. a 256 MB heap is 262144
        // KB, giving 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measured in kilobytes to match maxKb; e.g. a 1000x1000 ARGB_8888 bitmap is
                // 4000000 bytes, about 3906 KB, and integer division counts a bitmap under 1 KB as
                // 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static PuzzNetworkService instance(Context context) {
        // Locking on the class stops two threads from both seeing null and building two services;
        // the context passed on any later call is ignored.
        synchronized (PuzzNetworkService.class) {
            if (singleton == null) {
                singleton = new PuzzNetworkService(context);
            }
            return singleton;
        }
    }

    public ParamRequestCreator get(String url, Map<String, String> parameters, Map<String, List<String>> headers) {
        return new ParamRequestCreator(this, Uri.parse(url), parameters, headers, RequestData.HTTP_GET);
    }

    /** A form POST, or a multipart one when files (name to path) are given. */
    public ParamRequestCreator post(String url, Map<String, String> parameters, Map<String, List<String>> headers,
                                   Map<String, String> files) {
        // A null files map gives a plain POST; any non-null map, even an empty one, selects the
        // multipart constructor.
        if (files == null) {
            return new ParamRequestCreator(this, Uri.parse(url), parameters, headers, RequestData.HTTP_POST);
        }
        return new ParamRequestCreator(this, Uri.parse(url), parameters, headers, files);
    }

    /** An image load; a null or empty url loads nothing (the placeholder stays). */
    public ImageRequestCreator load(String url) {
        // Blank or whitespace-only urls become a null Uri, passed with resource id 0.
        Uri uri = (url == null || url.trim().isEmpty()) ? null : Uri.parse(url);
        return new ImageRequestCreator(this, uri, 0);
    }

    /**
     * Identity: each request passes through unchanged.
     */
    public RequestData transformRequest(RequestData request) {
        return request;
    }

    public void enqueueAndSubmit(Action action) {
        Object target = action.getTarget();
        // An action without a target, as with the base getTarget, cancels nothing on submit.
        if (target != null) {
            cancelRequest(target);
        }
        dispatcher.dispatchSubmit(action);
    }

    /** Drops the pending action (and a deferred image load) bound to target. */
    public void cancelRequest(Object target) {
        // Removing the entry keeps a deferred request from being cancelled twice; a target that is
        // not a deferred view finds nothing here.
        DeferredImageRequestCreator waiting = deferred.remove(target);
        if (waiting != null) {
            waiting.cancel();
        }
        dispatcher.dispatchCancel(target);
    }

    public void defer(ImageView view, DeferredImageRequestCreator request) {
        // A second defer for the same view replaces the earlier request in the map without
        // cancelling it.
        deferred.put(view, request);
    }

    public Object quickMemoryCacheCheck(String key) {
        // Returns the cached Bitmap or null; LruCache.get also marks the entry as most recently
        // used.
        return memoryCache.get(key);
    }

    void cacheBitmap(String key, Bitmap bitmap) {
        // Package-private, so only this package fills the cache; a put may evict least recently
        // used entries to stay within maxKb.
        memoryCache.put(key, bitmap);
    }

    public UrlConnectionClient getClient() {
        return client;
    }

    public Context getContext() {
        return context;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public Stats getStats() {
        return stats;
    }

    public boolean isDebugging() {
        // Always false, so ImageViewAction always passes debugging off to PuzzDrawable.
        return false;
    }
}
