/*
 * Keeps a row layout together with its title and secondary TextViews, so binding code can set both
 * texts without looking them up again.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

/** Fila con título y texto secundario. */
public final class TextRowHolder extends ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;

    public TextRowHolder(LinearLayout view, TextView title, TextView subtitle) {
        super(view);
        titleView = title;
        subtitleView = subtitle;
    }
}
