/*
 * Holds a row's root layout together with its title and detail text views, so binding code can
 * update them without lookups.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.a0_2;

public final class TwoLineViewHolder extends a0_2 {
   public final TextView titleView;
   public final TextView detailView;

   public TwoLineViewHolder(LinearLayout root, TextView titleView, TextView detailView) {
      super(root);
      this.titleView = titleView;
      this.detailView = detailView;
   }
}
