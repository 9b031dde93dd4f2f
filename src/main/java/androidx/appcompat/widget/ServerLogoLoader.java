package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.account.UpdateCheckJob;
import app.ui.BitmapCache;
import app.ui.IconCacheTrimmer;
import app.ui.IconLoadTask;
import app.ui.ImageLoadRejectionHandler;
import app.ui.ImageTarget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server-logo loader of the program (not AndroidX: the build this code comes from put it in
 * this package, and IconLoadTask, DispatchTask kind 16, ImageLoadRejectionHandler and
 * IconCacheTrimmer use it so). Results are posted to the main handler.
 * At most two downloads run and eight wait; past that the oldest waiting one is dropped.
 */
public final class ServerLogoLoader {
    /** Downloads larger than this are refused. */
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap loadsByKey = new HashMap();
    public final BitmapCache logoCache = new BitmapCache(8 * 1024 * 1024);
    public final WeakHashMap loadsByView = new WeakHashMap();
    public final AtomicInteger loadsStarted = new AtomicInteger();
    public final ThreadPoolExecutor pool;

    public ServerLogoLoader(Context context) {
        pool = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(8),
                new ImageLoadRejectionHandler(this));
        pool.allowCoreThreadTimeOut(true);
        context.getApplicationContext().registerComponentCallbacks(new IconCacheTrimmer(this));
    }

    /**
     * Shows the logo at url in view, from the cache or once it is downloaded; request is told
     * whether a logo is shown (its fallback label hides then). Loads of the same logo are shared.
     */
    public void load(ImageView view, String url, UpdateCheckJob request, int width, int height) {
        String key = url + "@" + width + "x" + height;
        Bitmap cached = logoCache.get(key);
        if (cached != null) {
            loadsByView.remove(view);
            view.setImageBitmap(cached);
            request.updateVisibility(true);
            return;
        }
        view.setImageDrawable(null);
        request.updateVisibility(false);
        IconLoadTask task = (IconLoadTask) loadsByKey.get(key);
        if (task == null) {
            task = new IconLoadTask(this, key, url, width, height);
            loadsByKey.put(key, task);
            task.waiters.add(new ImageTarget(view, request));
            loadsByView.put(view, task);
            pool.execute(task);
        } else {
            task.waiters.add(new ImageTarget(view, request));
            loadsByView.put(view, task);
        }
    }

    /** The body read up to MAX_BYTES; null when it is longer or the load was cancelled. */
    public static byte[] readBody(InputStream in, IconLoadTask task) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (task.cancelled || out.size() + read > MAX_BYTES) return null;
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** Decodes bytes, sampled down by powers of two to about width x height; null if no image. */
    public static Bitmap decodeSampled(byte[] bytes, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
