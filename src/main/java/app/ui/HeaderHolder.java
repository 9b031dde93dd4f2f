/*
 * Empty RecyclerView view holder that wraps the given root view group.
 */
package app.ui;

import android.view.ViewGroup;

public final class HeaderHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public HeaderHolder(ViewGroup root) {
        super(root);
    }
}
