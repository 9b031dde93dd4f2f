/*
 * Sets a loaded bitmap on an ImageView as a BitmapDrawable built with the context's resources, so
 * it is scaled for the display density. Unless noFade is set, a load not served from memory fades
 * the view in from transparent over 200 ms. setPlaceholder shows the placeholder resource, or the
 * drawable when no resource id is given.
 */
package com.calrito.lib.kit.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calrito.lib.kit.network.PuzzNetworkService;

/**
 * A loaded image; a network or disk load fades in over the placeholder unless noFade.
 */
public final class PuzzDrawable extends BitmapDrawable {

    private static final int FADE_MILLIS = 200;

    private PuzzDrawable(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
    }

    public static void setBitmap(ImageView target, Context context, Bitmap bitmap,
                                 PuzzNetworkService.LoadedFrom loadedFrom, boolean noFade, boolean debugging) {
        target.setImageDrawable(new PuzzDrawable(context, bitmap));
        if (!noFade && loadedFrom != PuzzNetworkService.LoadedFrom.MEMORY) {
            // The alpha is set on the view itself, so its background fades along with the image.
            target.setAlpha(0f);
            target.animate().alpha(1f).setDuration(FADE_MILLIS).start();
        }
    }

    public static void setPlaceholder(ImageView target, int placeholderResId, Drawable placeholderDrawable) {
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId);
        } else if (placeholderDrawable != null) {
            target.setImageDrawable(placeholderDrawable);
        }
    }
}
