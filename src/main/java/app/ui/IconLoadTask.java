/*
 * Downloads one icon on a worker thread and posts the decoded bitmap, or null on any failure, to
 * the loader's main handler as a DispatchTask. The volatile cancelled flag, set from another
 * thread, is checked before starting and again after the body is read, so cancelling during the
 * download skips decoding. Even then null is still posted. Non-200 responses, a null body from
 * readBody, data that decodeSampled cannot turn into a bitmap, and I/O, runtime or out-of-memory
 * errors are logged and yield null. loadsStarted is incremented only for tasks that were not
 * cancelled before starting.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.appcompat.widget.ServerLogoLoader;

import logging.Log2;
import app.vpn.task.DispatchTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Descarga de un icono; el resultado se publica en el Handler del cargador.
 */
public final class IconLoadTask implements Runnable {
    public final ServerLogoLoader loader;
    public final String key;
    public final String url;
    public final int width;
    public final int height;
    public final ArrayList waiters = new ArrayList();
    public volatile boolean cancelled;

    public IconLoadTask(ServerLogoLoader loader, String key, String url, int width, int height) {
        this.loader = loader;
        this.key = key;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override public void run() {
        if (cancelled) return;
        ((AtomicInteger) loader.loadsStarted).incrementAndGet();
        Bitmap result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect timeout of 15 s and a read timeout of 20 s keep a stalled server from
            // holding the worker indefinitely.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(true);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log2.d("%s", "Icon not loaded from " + connection.getURL().getHost()
                        + ": HTTP " + code);
            } else {
                byte[] bytes = ServerLogoLoader.readBody(connection.getInputStream(), this);
                if (!cancelled) {
                    // The log message below treats a null body as exceeding 4 MiB, and a failed
                    // decode as data that is not an image.
                    result = bytes == null ? null : ServerLogoLoader.decodeSampled(bytes, width, height);
                    if (result == null) {
                        Log2.d("%s", "Icon not loaded from " + connection.getURL().getHost()
                                + ": " + (bytes == null ? "larger than 4 MiB" : "not an image"));
                    }
                }
            }
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            Log2.d("%s", "Icon not loaded: " + ignored);
        } finally {
            // Disconnecting in finally releases the connection on success, on a non-200 status and
            // on a caught error alike.
            if (connection != null) connection.disconnect();
        }
        ((Handler) loader.mainHandler).post(new DispatchTask(this, 16, result));
    }
}
