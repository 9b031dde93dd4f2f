package com.calrito.lib.kit.network.image;

import android.graphics.Bitmap;

/**
 * key() must change whenever the output would, since two transformations with equal keys are
 * treated as interchangeable.
 */
public interface  Transformation {
    /**
     * Transform the source bitmap into a new bitmap. If you create a new bitmap instance, you must
     * call {@link Bitmap#recycle()} on {@code source}. You may return the original if no
     * transformation is required.
     */
    Bitmap transform(Bitmap source);

    /**
     * Returns a unique key for the transformation, used for caching purposes. If the transformation
     * has parameters (e.g. size, scale factor, etc) then these should be part of the key.
     */
    String key();
}
