package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of one RouteListAdapter row: the keyword line, the action badge, the detail and value
 * lines and the switch, kept so that binding needs no lookup.
 */
public final class RouteRowHolder extends RecyclerView.ViewHolder {
    public final LinearLayout layout;
    public final View row;
    public final TextView name;
    public final TextView badge;
    public final TextView detailView;
    public final TextView addressView;
    public final Switch switchBtn;

    public RouteRowHolder(LinearLayout layout, View row, TextView name, TextView badge, TextView detailView,
            TextView addressView, Switch switchBtn) {
        super(layout);
        this.layout = layout;
        this.row = row;
        this.name = name;
        this.badge = badge;
        this.detailView = detailView;
        this.addressView = addressView;
        this.switchBtn = switchBtn;
    }
}
