/*
 * Binds a list of session snapshots to RecyclerView rows whose views are built in code from helper
 * methods and styling values on the host activity. onCreateViewHolder assembles one column per
 * row: a title line with a route label, a destination line, a line with two text fields, and a
 * divider. It then hands the text views to a ConnectionViewHolder. onBindViewHolder fills those
 * views from the SessionSnapshot at that position. The item count, the stable ids and the binding
 * all cast elements of items to SessionSnapshot, so the list must hold only those.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;

import java.util.Collections;
import java.util.List;

/** Adaptador de la lista de conexiones activas y recientes. */
public final class ConnectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts as an empty immutable list, so getItemCount returns 0 until a real list is assigned.
     */
    public List items = Collections.emptyList();

    public final ConnectionsActivity host;
    public long lastUpdate;

    public ConnectionAdapter(ConnectionsActivity host) {
        this.host = host;
        // Stable ids let RecyclerView keep a row's views across updates; this relies on getItemId
        // returning each snapshot's unique id.
        setHasStableIds(true);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public long getItemId(int position) {
        return ((SessionSnapshot) items.get(position)).id;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        LinearLayout row = host.newColumn();
        // The bottom padding is zero because the divider's 11 dp top margin supplies the space
        // below the last text line.
        row.setPadding(host.dp(16), host.dp(11), host.dp(16), 0);
        row.setBackgroundColor(host.cardColor);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

        LinearLayout top = host.newRow();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = host.label("", 15, host.textColor, 600);
        title.setMaxLines(1);
        // Ellipsizing in the middle keeps both the start and the end of a long host name visible.
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 gives the title all space left over after the trailing route
        // label.
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView disposition = host.label("", 12, ConnectionsActivity.COLOR_PROXY, 600);
        disposition.setCompoundDrawablePadding(host.dp(4));
        top.addView(disposition, ConnectionsActivity.trailingParams());
        row.addView(top, ConnectionsActivity.wrapParams());

        TextView destination = host.subtitleText("", 11, Color.rgb(133, 133, 133), false);
        destination.setTypeface(ConnectionsActivity.typeface(400));
        destination.setMaxLines(1);
        destination.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams destinationParams = ConnectionsActivity.wrapParams();
        destinationParams.topMargin = host.dp(3);
        row.addView(destination, destinationParams);

        LinearLayout meta = host.newRow();
        TextView traffic = host.subtitleText("", 11, Color.rgb(133, 133, 133), false);
        // Tabular figures give every digit the same width, so the byte counts don't shift sideways
        // as they change.
        traffic.setFontFeatureSettings("tnum");
        traffic.setMaxLines(1);
        traffic.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(traffic, new LinearLayout.LayoutParams(0, -2, 1));
        TextView duration = host.subtitleText("", 11, host.colorBody, false);
        meta.addView(duration, ConnectionsActivity.trailingParams());
        LinearLayout.LayoutParams metaParams = ConnectionsActivity.wrapParams();
        metaParams.topMargin = host.dp(3);
        row.addView(meta, metaParams);

        View divider = host.newDivider();
        LinearLayout.LayoutParams dividerParams =
                ConnectionsActivity.dividerParams(Math.max(1, host.dp(0.5f)));
        dividerParams.topMargin = host.dp(11);
        row.addView(divider, dividerParams);
        return new ConnectionViewHolder(row, title, disposition, destination, duration, traffic);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConnectionViewHolder h = (ConnectionViewHolder) holder;
        SessionSnapshot item = (SessionSnapshot) items.get(position);
        // The title falls back from the trimmed domain to the destination address, then to a
        // localized string. The address is not trimmed.
        String title = item.domain.trim();
        if (title.isEmpty()) title = item.destinationAddress;
        if (title.isEmpty()) title = host.text(R.string.capture_unknown_host);
        h.titleView.setText(title);
        h.routeView.setText(host.routeText(item));
        // Each of the four known routes gets its own color; any other value, including null, falls
        // through to COLOR_UNKNOWN.
        final int color = item.route == RouteAction.DIRECT
                ? Color.rgb(48, 209, 88)
                : item.route == RouteAction.PROXY
                ? ConnectionsActivity.COLOR_PROXY
                : item.route == RouteAction.REJECT
                ? ConnectionsActivity.COLOR_REJECT
                : item.route == RouteAction.DEVICE
                ? ConnectionsActivity.COLOR_DEVICE
                : ConnectionsActivity.COLOR_UNKNOWN;
        // The icon follows the same route order as the color, with UNKNOWN_CIRCLE for anything
        // else.
        final IconType icon = item.route == RouteAction.DIRECT
                ? IconType.DIRECT_CIRCLE
                : item.route == RouteAction.PROXY
                ? IconType.BRANCH
                : item.route == RouteAction.REJECT
                ? IconType.REJECT_OCTAGON
                : item.route == RouteAction.DEVICE
                ? IconType.MESH
                : IconType.UNKNOWN_CIRCLE;
        h.routeView.setTextColor(color);
        // setCompoundDrawables draws with the drawable's existing bounds and does not set them
        // itself.
        final Drawable drawable = host.tintedIcon(icon, color, 14);
        h.routeView.setCompoundDrawables(drawable, null, null, null);
        h.destinationView.setText(ConnectionsActivity.destinationText(item.destinationAddress, item.domain));
        h.trafficView.setText(host.getResources().getString(R.string.traffic_sent_received,
                host.formatBytes(item.uploadBytes), host.formatBytes(item.downloadBytes)));
        // Duración en segundos; una sesión activa se mide hasta el instante actual.
        long seconds = Math.max(0L,
                (item.active ? SystemClock.elapsedRealtimeNanos() : item.closedAtNanos) - item.openedAtNanos)
                / 1000000000L;
        // Durations are truncated to one whole unit: 59 s shows "59s", 90 s shows "1m", 3599 s
        // shows "59m" and 3600 s shows "1h". A closing time earlier than the opening time is
        // clamped to 0 and shows "0s".
        h.detailView.setText(item.protocol + " · " + host.detailText(item) + " · "
                + (seconds < 60L ? seconds + "s"
                : seconds < 3600L ? seconds / 60L + "m"
                : seconds / 3600L + "h"));
        // A new listener is attached on every bind so that it captures the snapshot now shown in
        // this recycled row.
        h.itemView.setOnClickListener(new ConnectionClickListener(this, 9, item));
    }
}
