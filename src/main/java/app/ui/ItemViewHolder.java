/*
 * Holds the views of one recycler list row, so binding code can reach the row's container,
 * divider, icon, texts and progress bar without looking them up again.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ItemViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final View divider;
    public final FrameLayout iconFrame;
    public final TextView titleView;
    public final ImageView iconView;
    public final TextView subtitleView;
    public final TextView detailView;
    public final TextView countView;
    public final ProgressBar progressBar;

    /**
     * Parameter order differs from field order: the first TextView becomes countView, then come
     * the image, then the title, subtitle and detail texts in that order.
     */
    public ItemViewHolder(ViewGroup view, LinearLayout linearLayout, View v, FrameLayout frameLayout, TextView textView, ImageView imageView, TextView textView2, TextView textView3, TextView textView4, ProgressBar progressBar) {
        super(view);
        this.container = linearLayout;
        this.divider = v;
        this.iconFrame = frameLayout;
        this.countView = textView;
        this.iconView = imageView;
        this.titleView = textView2;
        this.subtitleView = textView3;
        this.detailView = textView4;
        this.progressBar = progressBar;
    }
}
