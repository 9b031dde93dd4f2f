package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.a0_2;

/**
 * Holds the five text views of a capture row so onBind can skip view lookups; addressView shows
 * the route label beside the title.
 */
public final class DetailViewHolder extends a0_2 {
   public final TextView titleView;
   public final TextView addressView;
   public final TextView trafficView;
   public final TextView rangeView;
   public final TextView ageView;

   public DetailViewHolder(LinearLayout root, TextView titleView, TextView addressView, TextView trafficView, TextView rangeView, TextView ageView) {
      super(root);
      this.titleView = titleView;
      this.addressView = addressView;
      this.trafficView = trafficView;
      this.rangeView = rangeView;
      this.ageView = ageView;
   }
}
