/*
 * Downloads one image over HTTP on a worker thread, shrinks it to a size bound and hands the
 * result back to the owning loader through its main handler. The owner supplies the shared start
 * counter, the body reader, the decoder and the handler. Once run starts uncancelled, it posts a
 * result even when the load fails, passing a null bitmap. If cancelled before it starts, it posts
 * nothing. Cancellation is a flag checked at the start and again before decoding.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.appcompat.widget.ServerLogoLoader;

import logging.AppLog;
import tasks.DispatchRunnable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class IconLoader implements Runnable {
   public final ServerLogoLoader owner;
   public final String cacheKey;
   public final String url;
   public final int maxWidth;
   public final int maxHeight;
   public final ArrayList waiters;
   /**
    * Volatile so that a cancel set from another thread is seen by run. It is read before the
    * download and again after the body is read.
    */
   public volatile boolean cancelled;

   public IconLoader(ServerLogoLoader owner, String cacheKey, String url, int maxWidth, int maxHeight) {
      this.owner = owner;
      this.waiters = new ArrayList<>();
      this.cacheKey = cacheKey;
      this.url = url;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
   }

   @Override
   public final void run() {
      if (!this.cancelled) {
         ((AtomicInteger) this.owner.loadsStarted).incrementAndGet();
         HttpURLConnection connection = null;
         Bitmap bitmap = null;

         try {
            int responseCode;
            byte[] responseBytes;
            HttpURLConnection opened = (HttpURLConnection)(new URL(this.url)).openConnection();
            connection = opened;
            // The 15 s connect limit and 20 s read limit keep a stalled server from holding the
            // worker thread indefinitely.
            opened.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(true);
            responseCode = connection.getResponseCode();
            if (responseCode != 200) {
               AppLog.d("%s", "Icon not loaded from " + connection.getURL().getHost() + ": HTTP " + responseCode);
            } else {
               responseBytes = ServerLogoLoader.readBody(connection.getInputStream(), this);
               if (!this.cancelled) {
                  Bitmap decoded = null;
                  // A null body is logged as the oversize case, while bytes that fail to decode
                  // are logged as not an image; either way the bitmap stays null.
                  if (responseBytes != null) {
                     decoded = ServerLogoLoader.decodeSampled(responseBytes, this.maxWidth, this.maxHeight);
                  }

                  if (decoded != null) {
                     bitmap = decoded;
                  } else {
                     AppLog.d("%s", "Icon not loaded from " + connection.getURL().getHost() + ": " + (
                        responseBytes == null ? "larger than 4 MiB" : "not an image"
                     ));
                  }
               }
            }
         } catch (IOException | RuntimeException | OutOfMemoryError error) {
            // Out-of-memory from a large decode is caught too, so the failure is logged and a null
            // result is still posted.
            AppLog.d("%s", "Icon not loaded: " + error);
         } finally {
            if (connection != null) {
               connection.disconnect();
            }

         }

         ((Handler) this.owner.mainHandler).post(new DispatchRunnable(this, 16, bitmap));
      }
   }
}
