/*
 * A `RecyclerView` adapter that lists servers interleaved with message rows, plus an optional
 * trailing footer that shows either a loading spinner or a retry label. View type 0 is a server, 1
 * is a message and 2 is the footer at index `servers.size()`. `onCreateViewHolder` builds each
 * layout in code, and `onBindViewHolder` restyles the shared holder fields for the row kind.
 * Stable ids come from `getItemId`. `selectedId`, fixed at construction, decides the check mark.
 * `screen.selectedServerId`, which row clicks change, decides the spinner. `highlightServer` and
 * `setFooterState` send single-item notifications instead of refreshing the whole list.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.res.ColorStateList;
import androidx.recyclerview.widget.RecyclerView;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When this is true the footer shows its spinner. `setFooterState` never leaves this and
     * `showRetry` both true, because retry requires not loading.
     */
    public boolean showProgress;
    public boolean showRetry;
    public final ConnectionsActivity screen;
    /**
     * Untyped list whose elements are cast to `NthbeServer` wherever they are read; indices in it
     * line up with adapter positions.
     */
    public List servers;
    /**
     * Id of the server that gets the check mark. It is fixed for this adapter's life, unlike
     * `screen.selectedServerId`, which moves on each click.
     */
    public final long selectedId;

    public ServerListAdapter(ConnectionsActivity screen, List servers, long selectedId) {
        super();
        this.screen = screen;
        this.servers = servers;
        this.selectedId = selectedId;
        // Stable ids depend on `getItemId` giving each row a distinct value, which its three cases
        // aim to do.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        int size = servers.size();
        // The footer adds one row only while a flag is set. For example, 5 servers with progress
        // showing give 6 items, and with both flags off they give 5.
        return (!showProgress && !showRetry ? 0 : 1) + size;
    }

    @Override
    public final long getItemId(int position) {
        if (position >= servers.size()) {
            return Long.MAX_VALUE;
        }
        NthbeServer item = (NthbeServer) servers.get(position);
        // Message rows have no server id, so their position is offset from `Long.MIN_VALUE`. For
        // example, a message at position 3 gets `Long.MIN_VALUE + 3`, apart from the footer's
        // `Long.MAX_VALUE`.
        return item.isMessage() ? position + Long.MIN_VALUE : item.getId();
    }

    @Override
    public final int getItemViewType(int position) {
        if (position >= servers.size()) {
            return 2;
        }
        return ((NthbeServer) servers.get(position)).isMessage() ? 1 : 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is an `ItemViewHolder`. A footer holder fills only the root, `countView`
        // (the retry label) and `progressBar` (its spinner), so the footer branch touches nothing
        // else.
        ItemViewHolder binding = (ItemViewHolder) holder;
        int size = servers.size();
        TextView countView = binding.countView;
        View progressBar = binding.progressBar;
        // The footer's two children toggle independently from the flags, matching what
        // `setFooterState` last set.
        if (position >= size) {
            progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            countView.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        } else {
            NthbeServer item = (NthbeServer) servers.get(position);
            View itemView = binding.itemView;
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            boolean header = item.isMessage();
            String name = item.getName();
            ConnectionsActivity screen = this.screen;
            View container = binding.container;
            ImageView iconView = binding.iconView;
            View divider = binding.divider;
            TextView subtitleView = binding.subtitleView;
            TextView detailView = binding.detailView;
            View iconFrame = binding.iconFrame;
            TextView titleView = binding.titleView;
            // Message rows become a tinted rounded card with a 10 dp gap below and no divider.
            if (header) {
                params.bottomMargin = screen.dp(10.0F);
                itemView.setLayoutParams(params);
                divider.setVisibility(View.GONE);
                int kind = item.getMessageKind();
                int accent;
                // Kind 2 uses the ok color and 4 the danger color, and 3 uses the warning color.
                // Any other kind, such as 1, falls back to the text color.
                if (kind == 2) {
                    accent = ConnectionsActivity.colorOk;
                } else if (kind == 4) {
                    accent = ConnectionsActivity.colorDanger;
                } else if (kind == 3) {
                    accent = ConnectionsActivity.colorWarn;
                } else {
                    accent = ConnectionsActivity.colorText;
                }
                // The fill is the accent at alpha 35, and the stroke is the full accent.
                itemView.setBackground(screen.roundedBackground(ConnectionsActivity.withAlpha(accent, 35), accent, 10.0F));
                iconFrame.setBackground(null);
                // The frame shrinks to 28 dp here, against 50 dp for server rows, and holds only
                // the status icon drawn on `countView`.
                iconFrame.getLayoutParams().width = screen.dp(28.0F);
                iconView.setVisibility(View.GONE);
                countView.setText("");
                countView.setCompoundDrawablesWithIntrinsicBounds(
                        screen.iconDrawable(accent, kind == 2 ? IconType.CHECK_CIRCLE : IconType.WARNING), null,
                        null, null);
                countView.setTextColor(accent);
                titleView.setTextSize(15.0F);
                titleView.setTypeface(ConnectionsActivity.typeface(400));
                String statusLabel = item.getMessage();
                // A message row with an empty message text shows the item name instead.
                titleView.setText(statusLabel.isEmpty() ? name : statusLabel);
                titleView.setMaxLines(Integer.MAX_VALUE);
                subtitleView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                detailView.setText("");
                String url = item.getMessageUrl();
                detailView.setCompoundDrawablesWithIntrinsicBounds(
                        url.isEmpty() ? null : screen.iconDrawable(accent, IconType.EXTERNAL), null, null, null);
                // A row without a URL is disabled and gets no listener. With one, it shows an
                // external-link icon and opens the URL through action 0.
                itemView.setEnabled(!url.isEmpty());
                container.setAlpha(1.0F);
                itemView.setOnClickListener(url.isEmpty() ? null : new ServerRowClickListener(this, item, 0));
            } else {
                // Rows at the start or end of a run of server rows get rounded corners on that side
                int previous = position - 1;
                // Example: for rows [message, A, B, message], A has a message above it so it
                // rounds its top, and B has a message below so it rounds its bottom. A lone server
                // between messages rounds both sides.
                boolean roundTop = !(previous >= 0 && previous < servers.size()
                        && !((NthbeServer) servers.get(previous)).isMessage());
                int next = position + 1;
                boolean roundBottom = !(next >= 0 && next < servers.size()
                        && !((NthbeServer) servers.get(next)).isMessage());
                // Only the last row of a run gets the 12 dp gap, and rows inside a run show a
                // divider instead.
                params.bottomMargin = roundBottom ? screen.dp(12.0F) : 0;
                itemView.setLayoutParams(params);
                GradientDrawable background = new GradientDrawable();
                background.setColor(screen.cardColor);
                float corner = screen.dp(10.0F);
                // Corner radii come as four x/y pairs in the order top-left, top-right,
                // bottom-right, bottom-left, so the first four values round the top and the last
                // four the bottom.
                background.setCornerRadii(new float[]{roundTop ? corner : 0.0F, roundTop ? corner : 0.0F,
                        roundTop ? corner : 0.0F, roundTop ? corner : 0.0F, roundBottom ? corner : 0.0F,
                        roundBottom ? corner : 0.0F, roundBottom ? corner : 0.0F, roundBottom ? corner : 0.0F});
                itemView.setBackground(background);
                divider.setVisibility(roundBottom ? View.GONE : View.VISIBLE);
                long id = item.getId();
                boolean selected = id == selectedId;
                // A row can be both selected and connecting. In that case the spinner shows and
                // the check mark is withheld.
                boolean connecting = id == screen.selectedServerId;
                iconFrame.getLayoutParams().width = screen.dp(50.0F);
                // The icon frame's stroke is the accent at alpha 36 over the screen's icon fill.
                // Clipping to the outline keeps the icon inside the rounded corners.
                int iconStroke = ConnectionsActivity.withAlpha(screen.accentColor, 36);
                iconFrame.setBackground(screen.roundedBackground(screen.iconFill, iconStroke, 6.0F));
                iconFrame.setClipToOutline(true);
                String country = item.getRegion();
                countView.setText(ConnectionsActivity.countryLabel(country));
                countView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                int textColor = ConnectionsActivity.colorText;
                countView.setTextColor(textColor);
                // `bindIcon` gets the country label view as well as the image view and the icon
                // URL.
                screen.bindIcon(iconView, item.getIconUrl(), countView);
                titleView.setTextSize(17.0F);
                titleView.setTypeface(ConnectionsActivity.typeface(600));
                titleView.setText(name);
                titleView.setMaxLines(2);
                String latencyLabel = screen.text(R.string.latency_ms);
                String unavailableLabel = screen.text(R.string.unavailable);
                ArrayList<String> parts = new ArrayList<>(3);
                parts.add(country == null ? "" : country.trim());
                // Latency comes from the active count only when one is present, and -1 skips the
                // entry. For example, a count of 42 is formatted into the latency string with
                // `Locale.ROOT`, so digits do not change with the device locale.
                long latency = item.hasActiveCount() ? item.getActiveCount() : -1L;
                if (latency >= 0L) {
                    parts.add(String.format(Locale.ROOT, latencyLabel, Long.valueOf(Math.max(0L, latency))));
                }
                boolean available = item.isAvailable();
                if (!available) {
                    parts.add(unavailableLabel);
                }
                String details = NthbeKitHelper.joinNonEmpty(parts);
                // The subtitle is hidden whenever the joined text is empty.
                subtitleView.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
                subtitleView.setText(details);
                progressBar.setVisibility(connecting ? View.VISIBLE : View.GONE);
                detailView.setText("");
                detailView.setCompoundDrawablesWithIntrinsicBounds(
                        selected && !connecting ? screen.iconDrawable(textColor, IconType.CHECK) : null, null, null,
                        null);
                itemView.setEnabled(available);
                // Unavailable servers are disabled and drawn at 0.48 alpha. Their listener is
                // still attached, but it also checks availability itself.
                container.setAlpha(available ? 1.0F : 0.48F);
                // Screen readers hear the name, plus the "selected" text for the check-marked
                // server.
                itemView.setContentDescription(name + (selected ? ", " + screen.text(R.string.selected) : ""));
                // Action 1 handles selecting this server.
                itemView.setOnClickListener(new ServerRowClickListener(this, item, 1));
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        ConnectionsActivity screen = this.screen;
        ItemViewHolder holder;
        // The footer is a full-width frame 56 dp tall, holding a centered 22 dp spinner and a
        // centered retry label; gravity 17 is center. Binding shows one, both or neither according
        // to the flags.
        if (viewType == 2) {
            FrameLayout footer = new FrameLayout(screen.getContext());
            footer.setTag("servers-pagination-footer");
            footer.setLayoutParams(new RecyclerView.LayoutParams(-1, screen.dp(56.0F)));
            ProgressBar bar = new ProgressBar(screen.getContext());
            int textColor = ConnectionsActivity.colorText;
            bar.setIndeterminateTintList(ColorStateList.valueOf(textColor));
            bar.setContentDescription(screen.text(R.string.servers_loading));
            footer.addView(bar, new FrameLayout.LayoutParams(screen.dp(22.0F), screen.dp(22.0F), 17));
            TextView retry = screen.label(screen.text(R.string.retry), 17.0F, textColor, 500);
            retry.setTag("servers-pagination-retry");
            retry.setGravity(17);
            retry.setMinHeight(screen.dp(44.0F));
            retry.setPadding(screen.dp(12.0F), 0, screen.dp(12.0F), 0);
            retry.setCompoundDrawables(screen.tintedIcon(IconType.REFRESH, textColor, 18.0F), null, null, null);
            retry.setCompoundDrawablePadding(screen.dp(7.0F));
            // The retry label gets a `ViewActionListener` built with code 2 and this adapter.
            retry.setOnClickListener(new ViewActionListener(2, this));
            footer.addView(retry, new FrameLayout.LayoutParams(-2, -2, 17));
            // Argument positions match the row holder below: retry sits in the `countView` slot
            // and the spinner in the `progressBar` slot, and the rest are null.
            holder = new ItemViewHolder(footer, null, null, null, retry, null, null, null, null, bar);
        } else {
            LinearLayout item = screen.newColumn();
            item.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            LinearLayout row = screen.newRow();
            row.setGravity(16);
            row.setPadding(screen.dp(16.0F), screen.dp(12.0F), screen.dp(14.0F), screen.dp(12.0F));
            // Message rows are at least 58 dp tall and server rows at least 62 dp.
            row.setMinimumHeight(screen.dp(viewType == 1 ? 58.0F : 62.0F));
            item.addView(row, ConnectionsActivity.wrapParams());
            View divider = screen.newDivider();
            int accent = screen.accentColor;
            divider.setBackgroundColor(ConnectionsActivity.withAlpha(accent, 31));
            // `dp(0.5)` can round to 0 on low-density screens, so the divider is kept at least 1
            // px thick. The 80 dp left margin starts it after the icon area.
            LinearLayout.LayoutParams dividerParams = ConnectionsActivity.dividerParams(Math.max(1, screen.dp(0.5F)));
            dividerParams.leftMargin = screen.dp(80.0F);
            item.addView(divider, dividerParams);
            int textColor = ConnectionsActivity.colorText;
            TextView flagView = screen.label("", 13.0F, textColor, 600);
            flagView.setGravity(17);
            flagView.setTypeface(ConnectionsActivity.typeface(600));
            FrameLayout iconFrame = new FrameLayout(screen.getContext());
            iconFrame.addView(flagView, ConnectionsActivity.frameParams());
            ImageView iconView = new ImageView(screen.getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setPadding(screen.dp(3.0F), screen.dp(3.0F), screen.dp(3.0F), screen.dp(3.0F));
            iconFrame.addView(iconView, ConnectionsActivity.frameParams());
            // The icon frame is created 50×38 dp, and binding later resets its width to 28 or 50
            // dp by row kind.
            row.addView(iconFrame, new LinearLayout.LayoutParams(screen.dp(50.0F), screen.dp(38.0F)));
            LinearLayout labels = screen.newColumn();
            labels.setGravity(16);
            TextView titleView = screen.label("", 17.0F, accent, 600);
            titleView.setMaxLines(2);
            TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
            titleView.setEllipsize(end);
            labels.addView(titleView, ConnectionsActivity.wrapParams());
            int subtleColor = screen.colorBody;
            TextView subtitleView = screen.subtitleText("", 13.0F, subtleColor, false);
            subtitleView.setMaxLines(2);
            subtitleView.setEllipsize(end);
            int subtitleTop = screen.dp(3.0F);
            LinearLayout.LayoutParams subtitleParams = ConnectionsActivity.wrapParams();
            subtitleParams.topMargin = subtitleTop;
            labels.addView(subtitleView, subtitleParams);
            // A width of 0 with weight 1 makes the label column take all the row space left
            // between icon and trailing area.
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            labelParams.leftMargin = screen.dp(14.0F);
            row.addView(labels, labelParams);
            // The 28 dp trailing square stacks the detail text and the spinner, both centered, so
            // the check mark and the progress spinner share one spot.
            ViewGroup trailing = new FrameLayout(screen.getContext());
            TextView detailView = screen.subtitleText("", 21.0F, textColor, true);
            detailView.setGravity(17);
            trailing.addView(detailView, ConnectionsActivity.frameParams());
            ProgressBar spinner = new ProgressBar(screen.getContext());
            spinner.setIndeterminateTintList(ColorStateList.valueOf(subtleColor));
            spinner.setVisibility(View.GONE);
            trailing.addView(spinner, new FrameLayout.LayoutParams(screen.dp(20.0F), screen.dp(20.0F), 17));
            LinearLayout.LayoutParams trailingParams = new LinearLayout.LayoutParams(screen.dp(28.0F), screen.dp(28.0F));
            trailingParams.leftMargin = screen.dp(8.0F);
            row.addView(trailing, trailingParams);
            // The argument order is root, row, divider, icon frame, `countView`, icon, title,
            // subtitle, detail, `progressBar`, the same slots `onBindViewHolder` reads.
            holder = new ItemViewHolder(item, row, divider, iconFrame, flagView, iconView, titleView, subtitleView,
                    detailView, spinner);
        }
        return holder;
    }

    /**
     * Rebinds the first non-message row whose id matches, scanning the list in order. A
     * `Long.MIN_VALUE` id or an id not in the list causes no notification.
     */
    public final void highlightServer(long id) {
        if (id == Long.MIN_VALUE) {
            return;
        }
        for (int i = 0; i < servers.size(); i++) {
            NthbeServer item = (NthbeServer) servers.get(i);
            if (!item.isMessage() && item.getId() == id) {
                notifyItemRangeChanged(i, 1, null);
                return;
            }
        }
    }

    public final void setFooterState(boolean loadingMore, boolean error) {
        boolean wasLoading = this.showProgress;
        boolean hasFooter = false;
        // Returns early when neither resulting flag would change. For example, `(false, true)`
        // while retry is already showing does nothing, and `(true, true)` while loading also does
        // nothing because retry stays false.
        if (loadingMore == wasLoading && (error && !loadingMore) == showRetry) {
            return;
        }
        // Whether a footer existed is taken from the old flags before they are overwritten, since
        // the notification depends on the before and after states.
        boolean hadFooter = wasLoading || showRetry;
        this.showProgress = loadingMore;
        showRetry = error && !loadingMore;
        if (loadingMore || showRetry) {
            hasFooter = true;
        }
        // The footer sits at servers.size(). It is changed when it stays present, removed when it
        // goes away, and inserted when it appears.
        if (hadFooter && hasFooter) {
            // For example, going from the spinner to retry keeps the footer, so that row is
            // changed. Going from the spinner to nothing removes it.
            notifyItemRangeChanged(servers.size(), 1, null);
        } else if (hadFooter) {
            notifyItemRangeRemoved(servers.size(), 1);
        } else if (hasFooter) {
            notifyItemRangeInserted(servers.size(), 1);
        }
    }
}
