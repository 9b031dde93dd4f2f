package app.ui;

import android.widget.ImageView;

import app.account.UpdateCheckJob;

import java.lang.ref.WeakReference;

/** Vista de destino, guardada como referencia débil, junto con su petición. */
public final class ImageTarget {
    /**
     * The weak reference lets the ImageView be collected while the request is pending, so get()
     * may return null.
     */
    public final WeakReference viewRef;
    public final UpdateCheckJob request;

    public ImageTarget(ImageView view, UpdateCheckJob request) {
        viewRef = new WeakReference(view);
        this.request = request;
    }
}
