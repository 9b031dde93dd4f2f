package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of one mesh peer row of PeerListAdapter: state icon, name, status, path detail,
 * summary lines and the hops/traffic line.
 */
public final class PeerRowHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView status;
    public final TextView detail;
    public final TextView summary;
    public final TextView stats;

    public PeerRowHolder(View row, ImageView icon, TextView title, TextView status, TextView detail,
            TextView summary, TextView stats) {
        super(row);
        this.icon = icon;
        this.title = title;
        this.status = status;
        this.detail = detail;
        this.summary = summary;
        this.stats = stats;
    }
}
