/*
 * Pairs an icon request with its image view, held weakly so a pending load does not keep the view
 * alive.
 */
package app.ui;

import android.widget.ImageView;

import app.icons.IconRequest;

import java.lang.ref.WeakReference;

public final class WeakImageTarget {
   public final WeakReference viewRef;
   public final IconRequest request;

   public WeakImageTarget(ImageView view, IconRequest request) {
      this.viewRef = new WeakReference<>(view);
      this.request = request;
   }
}
