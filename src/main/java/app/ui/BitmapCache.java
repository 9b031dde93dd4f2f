package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The server-logo cache of the icon loader: decoded logos by request key, sized by their bytes.
 */
public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
