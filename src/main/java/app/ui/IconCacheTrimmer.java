/*
 * Shrinks the icon bitmap cache when the system reports memory pressure. Any trim level from
 * RUNNING_LOW upward empties the cache. Levels from RUNNING_MODERATE up to RUNNING_LOW halve it,
 * and onLowMemory empties it as well.
 */
package app.ui;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.LruCache;

import androidx.appcompat.widget.ServerLogoLoader;

/**
 * Receptor de presión de memoria para la caché de iconos.
 */
public final class IconCacheTrimmer implements ComponentCallbacks2 {
    public final ServerLogoLoader iconCache;

    public IconCacheTrimmer(ServerLogoLoader iconCache) {
        this.iconCache = iconCache;
    }

    @Override public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            ((BitmapCache) iconCache.logoCache).evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            LruCache cache = (BitmapCache) iconCache.logoCache;
            // LruCache evicts least recently used entries until the size fits; a maximum of 100
            // units, for example, trims to 50.
            cache.trimToSize(cache.maxSize() / 2);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override public void onLowMemory() { ((BitmapCache) iconCache.logoCache).evictAll(); }
}
