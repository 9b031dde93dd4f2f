/*
 * RecyclerView adapter for one list holding mesh peers and, after them, recently used servers.
 * Positions 0 to peers.size()-1 are peer rows; if recent is non-empty, position peers.size() is a
 * header and the recent rows follow. With 3 peers and 2 recent entries the count is 6: positions
 * 0-2 are peers, 3 is the header, 4-5 are recent. getItemViewType, getItemId and onBindViewHolder
 * share this index layout; onCreateViewHolder builds views in code through helpers on
 * ConnectionsActivity, and binding fills texts, icons, listeners and accessibility descriptions.
 */
package app.ui;

import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.R;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivo.nthbe.android.nthbe.domain.NatType;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState2;
import com.evvivo.nthbe.android.nthbe.domain.Endpoint;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;
import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PeerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PEER = 0;
    private static final int TYPE_RECENT_HEADER = 1;
    private static final int TYPE_RECENT = 2;

    public final ConnectionsActivity screen;
    public List<MeshPeer> peers = Collections.emptyList();
    public List<Endpoint> recent = Collections.emptyList();

    public PeerListAdapter(ConnectionsActivity activity) {
        this.screen = activity;
        // Stable ids make getItemId the identity of each row, so the id schemes for peers, header
        // and recent rows must not collide.
        setHasStableIds(true);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        ConnectionsActivity s = this.screen;
        // The header's texts are fixed here, and onBindViewHolder leaves header holders unchanged.
        if (viewType == TYPE_RECENT_HEADER) {
            LinearLayout layout =
                    s.newColumn();
            layout.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT));

            TextView title = s.headerTitle(R.string.nthbe_label_previously_connected);
            LinearLayout.LayoutParams titleParams = ConnectionsActivity.wrapParams();
            titleParams.topMargin = s.dp(14);
            layout.addView(title, titleParams);

            TextView subtitle =
                    s.subtitleText(
                            s.text(R.string.nthbe_recent_servers_hint),
                            12,
                            s.colorBody,
                            false);
            subtitle.setPadding(s.dp(4), 0, s.dp(4), 0);
            LinearLayout.LayoutParams subtitleParams = ConnectionsActivity.wrapParams();
            subtitleParams.topMargin = s.dp(4);
            layout.addView(subtitle, subtitleParams);

            // An 8dp spacer below the subtitle.
            LinearLayout.LayoutParams dividerParams = ConnectionsActivity.dividerParams(s.dp(8));
            layout.addView(new View(s.getContext()), dividerParams);

            return new HeaderHolder(layout);
        }

        // Recent row: a fixed icon, title and subtitle filled by bindRecent, and a trailing
        // connect label.
        if (viewType == TYPE_RECENT) {
            LinearLayout row = s.newRow();
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = s.dp(16);
            row.setPadding(padding, s.dp(11), padding, s.dp(11));
            row.setBackground(
                    s.roundedBackground(s.cardColor, s.colorBorder, 10));
            ViewGroup.MarginLayoutParams lp =
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = s.dp(8);
            row.setLayoutParams(lp);

            ImageView icon = new ImageView(s.getContext());
            // Recent rows keep this one icon; peer rows get theirs at bind time from the peer
            // state.
            icon.setImageDrawable(
                    s.iconDrawable(ConnectionsActivity.COLOR_HINT, IconType.DASHED_CIRCLE));
            int sz = s.dp(28);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(sz, sz);
            row.addView(icon, iconLp);

            LinearLayout center = s.newColumn();
            LinearLayout.LayoutParams centerLp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            centerLp.leftMargin = s.dp(12);

            // Left empty here; bindRecent fills title and subtitle.
            TextView title = s.label("", 15, s.textColor, 600);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            center.addView(title, ConnectionsActivity.wrapParams());

            TextView subtitle = s.subtitleText("", 12, s.colorBody, false);
            LinearLayout.LayoutParams subLp = ConnectionsActivity.wrapParams();
            subLp.topMargin = s.dp(3);
            center.addView(subtitle, subLp);
            row.addView(center, centerLp);

            // Trailing "Connect" label; the whole row is the click target
            // (see bindRecent's itemView listener).
            TextView action = s.label(s.text(R.string.nthbe_action_connect), 13,
                    ConnectionsActivity.COLOR_SECONDARY, 600);
            row.addView(action, ConnectionsActivity.trailingParams());
            return new TextRowHolder(row, title, subtitle);
        }

        // Every other view type, in practice TYPE_PEER, gets the peer row below.
        LinearLayout row = s.newRow();
        int padding = s.dp(16);
        row.setPadding(padding, s.dp(11), padding, s.dp(11));
        row.setBackground(
                s.roundedBackground(s.cardColor, s.colorBorder, 10));
        ViewGroup.MarginLayoutParams lp =
                new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = s.dp(8);
        row.setLayoutParams(lp);

        // No drawable yet; onBindViewHolder sets it from the state color and icon type.
        ImageView icon = new ImageView(s.getContext());
        int iconSize = s.dp(28);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.topMargin = s.dp(2);
        row.addView(icon, iconLp);

        LinearLayout center = s.newColumn();
        LinearLayout.LayoutParams centerLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        centerLp.leftMargin = s.dp(12);
        row.addView(center, centerLp);

        LinearLayout top = s.newRow();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = s.label("", 15, s.textColor, 600);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 lets the title take the remaining width, so the status label stays at the
        // trailing edge and a long title is cut with an ellipsis.
        LinearLayout.LayoutParams titleLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        top.addView(title, titleLp);

        TextView status = s.label("", 13, ConnectionsActivity.COLOR_SECONDARY, 600);
        status.setGravity(Gravity.END);
        top.addView(status, ConnectionsActivity.trailingParams());
        center.addView(top, ConnectionsActivity.wrapParams());

        TextView detail = s.subtitleText("", 12, s.colorBody, false);
        detail.setMaxLines(2);
        LinearLayout.LayoutParams detailLp = ConnectionsActivity.wrapParams();
        detailLp.topMargin = s.dp(4);
        center.addView(detail, detailLp);

        TextView summary = s.subtitleText("", 12, s.colorBody, false);
        summary.setMaxLines(3);
        LinearLayout.LayoutParams summaryLp = ConnectionsActivity.wrapParams();
        summaryLp.topMargin = s.dp(3);
        center.addView(summary, summaryLp);

        // Stats text uses the body color at alpha 170 of 255, dimmer than the detail and summary
        // lines.
        TextView stats = s.subtitleText("", 12, ConnectionsActivity.withAlpha(s.colorBody, 170), false);
        stats.setMaxLines(2);
        LinearLayout.LayoutParams statsLp = ConnectionsActivity.wrapParams();
        statsLp.topMargin = s.dp(3);
        center.addView(stats, statsLp);

        return new PeerRowHolder(row, icon, title, status, detail, summary, stats);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_RECENT_HEADER) {
            // The header was fully built in onCreateViewHolder.
            return;
        }
        if (type == TYPE_RECENT) {
            // Recent index skips the peers and the header: with 3 peers, position 4 maps to
            // recent.get(0).
            bindRecent((TextRowHolder) holder, recent.get(position - peers.size() - 1));
            return;
        }

        PeerRowHolder h = (PeerRowHolder) holder;
        MeshPeer peer = peers.get(position);
        // Listeners are set again on every bind because recycled holders would still carry the
        // previous peer.
        h.itemView.setOnLongClickListener(new ItemLongClickListener(this, peer, 0));
        ConnectionState2 state = peer.state;
        boolean connected = state == ConnectionState2.CONNECTED;
        boolean negotiating =
                state == ConnectionState2.NAT_NEGOTIATING
                        || state == ConnectionState2.RELAY_NEGOTIATING;
        // Accent: connected color, negotiating color for NAT or relay negotiation, secondary for
        // retrying, body color for every other state.
        int accent = connected ? ConnectionsActivity.COLOR_CONNECTED : negotiating ? ConnectionsActivity.COLOR_NEGOTIATING : state == ConnectionState2.RETRYING ? ConnectionsActivity.COLOR_SECONDARY : screen.colorBody;
        // Only connected and negotiating states get their own icon; retrying, offline and the rest
        // all show the dashed circle.
        IconType iconType = connected ? IconType.CHECK_CIRCLE_FILL : negotiating ? IconType.SYNC : IconType.DASHED_CIRCLE;
        h.icon.setImageDrawable(screen.iconDrawable(accent, iconType));

        String rawName = peer.name;
        // An empty name falls back to the peer id; the name must be non-null because isEmpty is
        // called on it.
        String title = rawName.isEmpty() ? peer.id : rawName;
        h.title.setText(title);

        String statusText;
        // States not listed, including the default case, read as offline.
        switch (state) {
            case CONNECTED:
                statusText = screen.text(R.string.nthbe_status_connected);
                break;
            case NAT_NEGOTIATING:
                statusText = screen.text(R.string.nthbe_status_connecting);
                break;
            case RELAY_NEGOTIATING:
                statusText = screen.text(R.string.nthbe_status_connecting_relay);
                break;
            case RETRYING:
                statusText = screen.text(R.string.nthbe_status_retrying);
                break;
            case CLIENT_ONLY:
                statusText = screen.text(R.string.nthbe_status_online);
                break;
            case NEEDS_UPDATE:
                statusText = screen.text(R.string.nthbe_status_update_required);
                break;
            default:
                statusText = screen.text(R.string.nthbe_status_offline);
                break;
        }
        h.status.setText(statusText);
        h.status.setTextColor(accent);

        String detailText;
        // A peer needing an update shows only the update notice instead of path and address.
        if (state == ConnectionState2.NEEDS_UPDATE) {
            detailText = screen.text(R.string.nthbe_status_update_required_detail);
        } else {
            String pathText = screen.text(R.string.nthbe_path_unknown);
            String addrPattern = screen.text(R.string.nthbe_connection_address_only);
            String secondsPattern = screen.text(R.string.nthbe_connection_seconds);
            NatType path = peer.path;
            // NONE keeps the unknown-path text, as does any path without its own case.
            if (path != NatType.NONE) {
                int missColor = ConnectionsActivity.COLOR_SECONDARY;
                switch (path) {
                    case LOCAL_DIRECT:
                        pathText = screen.text(R.string.nthbe_path_local_direct);
                        break;
                    case LAN:
                        pathText = screen.text(R.string.nthbe_path_lan);
                        break;
                    case DIRECT_NAT:
                        pathText = screen.text(R.string.nthbe_path_direct_nat);
                        break;
                    case STATIC_PORT_FORWARD:
                        pathText = screen.text(R.string.nthbe_path_static_port_forward);
                        break;
                    case PROXY_RELAY:
                        pathText = screen.text(R.string.nthbe_path_proxy_relay);
                        break;
                    default:
                        pathText = screen.text(R.string.nthbe_path_unknown);
                        break;
                }
            }
            String addr = peer.endpoint;
            // Without an endpoint only the path goes into the address-only pattern; otherwise the
            // second pattern takes the path and then the endpoint.
            detailText = addr.isEmpty()
                    ? String.format(Locale.ROOT, addrPattern, pathText)
                    : String.format(Locale.ROOT, secondsPattern, pathText, addr);
        }
        h.detail.setText(detailText);

        String groupFormat = screen.text(R.string.nthbe_group_not_owned_count);
        String userPrefix = screen.text(R.string.nthbe_label_user_noargs);
        List<String> lines = new ArrayList<>(4);
        // A name gets the .nbmesh suffix only when it is non-empty and shared; otherwise an empty
        // string takes the first slot.
        boolean isNekoID = !rawName.isEmpty() && peer.nameShared;
        lines.add(isNekoID ? rawName + ".nbmesh" : "");
        lines.add(peer.virtualIp);
        List<String> routes = peer.routes;
        // The routes line is added only when there are routes, joined with ", ".
        if (!routes.isEmpty()) {
            lines.add(String.format(Locale.ROOT, groupFormat, String.join(", ", routes)));
        }
        // The user label is added only for peers that do not share their name.
        if (!peer.nameShared) {
            lines.add(userPrefix);
        }
        String summaryText = NthbeKitHelper.joinNonEmpty(lines);
        h.summary.setText(summaryText);
        // An empty summary hides the view so it takes no space.
        h.summary.setVisibility(summaryText.isEmpty() ? View.GONE : View.VISIBLE);

        String hopsPattern = screen.text(R.string.nthbe_peer_hops);
        String trafficPattern = screen.text(R.string.nthbe_peer_traffic);
        List<String> statParts = new ArrayList<>(2);
        int retryAttempt = peer.retryAttempt;
        // The retry attempt is shown only when positive, and traffic only when at least one counter
        // is positive. A fresh peer has no stats line.
        if (retryAttempt > 0) {
            statParts.add(String.format(Locale.ROOT, hopsPattern, retryAttempt));
        }
        long activeStreams = peer.activeStreams;
        long sent = peer.bytesSent;
        long received = peer.bytesReceived;
        if (activeStreams > 0 || sent > 0 || received > 0) {
            int trafficColor = ConnectionsActivity.COLOR_SECONDARY;
            // The traffic pattern gets the stream count, then sent and received bytes formatted by
            // the activity.
            statParts.add(
                    String.format(
                            Locale.ROOT,
                            trafficPattern,
                            activeStreams,
                            screen.formatBytes(sent),
                            screen.formatBytes(received)));
        }
        String statsText = NthbeKitHelper.joinNonEmpty(statParts);
        h.stats.setText(statsText);
        // With no retry and no traffic, statsText is empty and the stats view is hidden.
        h.stats.setVisibility(statsText.isEmpty() ? View.GONE : View.VISIBLE);

        // The spoken description is built from the texts just set, so it matches what the row
        // shows.
        List<String> parts = Arrays.asList(h.title.getText().toString(), h.status.getText().toString(), h.detail.getText().toString(), summaryText, statsText);

        String joined = NthbeKitHelper.joinNonEmpty(parts);
        // Every " · " in the joined text becomes ", " for the accessibility description.
        String contentDesc = joined.replace(" · ", ", ");
        h.itemView.setContentDescription(contentDesc);
    }

    /**
     * Binds a recent route row. The name wins over the device when it is non-empty.
     */
    void bindRecent(TextRowHolder holder, Endpoint info) {
        ConnectionsActivity s = this.screen;
        // Empty names fall back to the device field, the same rule the description uses below.
        String name = info.name.isEmpty() ? info.device : info.name;
        holder.titleView.setText(name);
        String subtitle;
        long seenAt = info.blockedAtSeconds;
        // blockedAtSeconds is in seconds and DateUtils expects milliseconds, hence the × 1000. Zero or
        // negative counts as never seen.
        if (seenAt > 0) {
            // For example, a value of 90 seconds becomes 90,000 ms before formatting.
            String stamp =
                    DateUtils.formatDateTime(
                            s.getContext(),
                            seenAt * 1000L,
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_TIME);
            subtitle = s.getResources().getString(R.string.nthbe_recent_server_last_seen, stamp);
        } else {
            subtitle = s.text(R.string.nthbe_recent_server_never_seen);
        }
        holder.subtitleView.setText(subtitle);

        ConnectionClickListener click =
                new ConnectionClickListener(this, 10, info);
        holder.itemView.setOnClickListener(click);
        StringBuilder descBuilder = new StringBuilder();
        String displayName = info.name.isEmpty() ? info.device : info.name;
        // Reads the subtitle back from the view, so it must stay after the setText above.
        String joinedDesc = descBuilder.append(displayName).append(", ").append((CharSequence) holder.subtitleView.getText()).append(", ").append(s.text(R.string.nthbe_action_connect)).toString();
        holder.itemView.setContentDescription(joinedDesc);
    }

    @Override
    public final int getItemCount() {
        int count = this.peers.size();
        // The header is counted only when there are recent entries; 3 peers and none recent give
        // 3, not 4.
        int peersAndHeader = this.recent.isEmpty() ? count : count + 1 + this.recent.size();
        return peersAndHeader;
    }

    @Override
    public final int getItemViewType(int position) {
        int peersSize = this.peers.size();
        int type;
        // With recent empty the count stops at peers.size(), so the header and recent branches are
        // never reached.
        if (position < peersSize) {
            type = TYPE_PEER;
        } else if (position == peersSize) {
            type = TYPE_RECENT_HEADER;
        } else {
            type = TYPE_RECENT;
        }
        return type;
    }

    @Override
    public final long getItemId(int position) {
        int type = getItemViewType(position);
        long id;
        if (type == TYPE_PEER) {
            // The peer id's String hashCode is an int widened to long, so peer ids stay between
            // Integer.MIN_VALUE and Integer.MAX_VALUE.
            id = this.peers.get(position).id.hashCode();
        } else if (type == TYPE_RECENT_HEADER) {
            // Long.MIN_VALUE is taken by the header alone.
            id = Long.MIN_VALUE;
        } else {
            long recentId = this.recent.get(position - this.peers.size() - 1).id;
            // Shifts recent ids to just above Long.MIN_VALUE: recent id 0 becomes Long.MIN_VALUE +
            // 1 and id 5 becomes Long.MIN_VALUE + 6, far below any peer id.
            id = recentId + Long.MIN_VALUE + 1;
        }
        return id;
    }
}
