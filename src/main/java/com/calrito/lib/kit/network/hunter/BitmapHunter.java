/*
 * Produces the bitmap for an image action: hunt decodes a resource when the request has no uri,
 * and otherwise downloads through the Downloader. It then applies rotation, resizing, cropping and
 * circular clipping in transform. It records in loadedFrom whether the result came from disk or
 * network, and returns null when the server answers 300 or above or the bytes do not decode.
 * shouldRetry spends a budget of two retries, and once the budget is spent hunt asks the HTTP
 * cache alone.
 */
package com.calrito.lib.kit.network.hunter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.downloader.Downloader;
import com.calrito.lib.kit.network.request.ImageRequest;
import com.calrito.lib.kit.network.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/** Loads an image from its resource or through the Downloader and shapes it as requested. */
public class BitmapHunter extends Hunter<Bitmap> {
    static final int DEFAULT_RETRY_COUNT = 2;

    /**
     * Per-hunter counter; shouldRetry lowers it, and at zero hunt makes a cache-only load.
     */
    int retryCount = DEFAULT_RETRY_COUNT;

    BitmapHunter(PuzzNetworkService manager, Action action) {
        super(manager, action);
    }

    public static BitmapHunter createBitmapHunter(PuzzNetworkService manager, Action action) {
        return new BitmapHunter(manager, action);
    }

    @Override
    public boolean shouldRetry(boolean airplaneMode, android.net.NetworkInfo info) {
        // Each granted check spends one retry: with 2 left, two calls return the network check,
        // and every later call returns false.
        if (retryCount > 0) {
            retryCount--;
            // A missing NetworkInfo counts as worth retrying; only a known, unconnected network
            // refuses.
            return (info == null) || info.isConnectedOrConnecting();
        }
        return false;
    }

    @Override
    public Bitmap hunt() throws IOException {
        ImageRequest request = (ImageRequest) data;
        Bitmap bitmap;
        if (request.uri == null) {
            bitmap = BitmapFactory.decodeResource(manager.getContext().getResources(), request.resourceId);
            // Resources are reported as DISK, so PuzzDrawable still fades them in.
            loadedFrom = PuzzNetworkService.LoadedFrom.DISK;
        } else {
            // retryCount is 0 only after both retries are spent, so earlier attempts may use the
            // network and the last one reads only the cache.
            Downloader.Response response = manager.getDownloader().load(request.uri, retryCount == 0);
            if (response == null) {
                return null;
            }
            InputStream input = response.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                // The stream is closed even if decoding throws, and any close failure is
                // swallowed.
                Utils.closeQuietly(input);
            }
            loadedFrom = response.cached ? PuzzNetworkService.LoadedFrom.DISK : PuzzNetworkService.LoadedFrom.NETWORK;
        }
        // Bytes that do not decode give null here rather than an exception, and no transform is
        // attempted.
        return bitmap == null ? null : transform(request, bitmap);
    }

    static Bitmap transform(ImageRequest request, Bitmap source) {
        Matrix matrix = new Matrix();
        int width = source.getWidth();
        int height = source.getHeight();
        if (request.rotationDegrees != 0) {
            if (request.hasRotationPivot) {
                matrix.setRotate(request.rotationDegrees, request.rotationPivotX, request.rotationPivotY);
            } else {
                matrix.setRotate(request.rotationDegrees);
            }
        }
        int x = 0;
        int y = 0;
        if (request.hasSize()) {
            // A zero target side gives scale 0, which then takes the other axis's scale to keep
            // the aspect ratio; e.g. 400x200 resized to 100x0 gets 0.25 on both axes, giving
            // 100x50.
            float scaleX = request.targetWidth == 0 ? 0 : request.targetWidth / (float) width;
            float scaleY = request.targetHeight == 0 ? 0 : request.targetHeight / (float) height;
            if (scaleX == 0) scaleX = scaleY;
            if (scaleY == 0) scaleY = scaleX;
            // Trace of 400x200 into 100x100: scales 0.25 and 0.5, scale 0.5, crop min(400,
            // 200)=200 by min(200, 200)=200, x=100, y=0, so the middle 200x200 becomes 100x100.
            if (request.centerCrop) {
                float scale = Math.max(scaleX, scaleY);
                int cropWidth = request.targetWidth == 0 ? width : Math.min(width, Math.round(request.targetWidth / scale));
                int cropHeight = request.targetHeight == 0 ? height : Math.min(height, Math.round(request.targetHeight / scale));
                x = (width - cropWidth) / 2;
                y = (height - cropHeight) / 2;
                width = cropWidth;
                height = cropHeight;
                scaleX = scaleY = scale;
            } else if (request.centerInside) {
                // The smaller factor makes the whole image fit: 400x200 into 100x100 becomes
                // 100x50.
                scaleX = scaleY = Math.min(scaleX, scaleY);
            }
            // preScale scales points before the rotation set above is applied.
            matrix.preScale(scaleX, scaleY);
        }
        // Math.max(1, ...) keeps createBitmap from getting a zero width or height, which it
        // rejects; the filter flag smooths scaled pixels.
        Bitmap result = Bitmap.createBitmap(source, x, y, Math.max(1, width), Math.max(1, height), matrix, true);
        if (request.roundRadius) {
            // The circle uses the shorter side and the shift centres the longer one; e.g. a 100x50
            // result gives a 50x50 circle taken from x offset 25.
            int size = Math.min(result.getWidth(), result.getHeight());
            Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix shift = new Matrix();
            shift.setTranslate(-(result.getWidth() - size) / 2f, -(result.getHeight() - size) / 2f);
            shader.setLocalMatrix(shift);
            paint.setShader(shader);
            new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            result = round;
        }
        return result;
    }
}
