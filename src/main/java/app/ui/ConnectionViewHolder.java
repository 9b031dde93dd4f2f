package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the five text views of a capture row so onBind can skip view lookups; routeView shows
 * the route label beside the title.
 */
public final class ConnectionViewHolder extends RecyclerView.ViewHolder {
   public final TextView titleView;
   public final TextView routeView;
   public final TextView destinationView;
   public final TextView detailView;
   public final TextView trafficView;

   public ConnectionViewHolder(LinearLayout root, TextView titleView, TextView routeView, TextView destinationView, TextView detailView, TextView trafficView) {
      super(root);
      this.titleView = titleView;
      this.routeView = routeView;
      this.destinationView = destinationView;
      this.detailView = detailView;
      this.trafficView = trafficView;
   }
}
