/*
 * Adapts a list of server entries into list rows for a host screen: status banner headers, server
 * rows grouped into rounded cards, and an optional pagination footer holding a spinner or a retry
 * button. The item count, id and view-type methods all treat any position at or past items.size()
 * as the single footer, whose presence depends on the loading and showError flags. The creation
 * method builds one shared row layout for headers and servers, plus a separate footer layout. The
 * binding method restyles that shared layout per row kind, so every visual property a header
 * changes is set again for server rows.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbekit.TextJoiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ServersAdapter extends androidx.recyclerview.widget.D_2 {

    /**
     * Screen supplying the context, theme colours, dp conversion, localized strings, icons, logo
     * loading and the id of the server under test.
     */
    public final MainScreen host;
    /**
     * Raw list whose elements are cast to the server row type; entries are either headers or
     * servers, and it never contains the footer.
     */
    public List items;
    /**
     * Fixed at construction, so the checkmark always marks the same server id for this adapter
     * instance.
     */
    public final long selectedId;
    /** Shows the spinner footer row at the end of the list while the next page is being fetched. */
    public boolean loading;
    /** Shows the retry footer row at the end of the list after a page load failed. */
    public boolean showError;

    public ServersAdapter(MainScreen host, List items, long selectedId) {
        this.host = host; this.items = items; this.selectedId = selectedId;
        g();
    }

    /**
     * Item count: one row per list entry plus exactly one extra footer position when either flag
     * is set, e.g. 5 items while loading gives 6.
     */
    @Override public final int a() { return items.size() + ((loading || showError) ? 1 : 0); }

    /**
     * Toggles the pagination footer row: a spinner while {@code isLoading}, a retry button when
     * {@code isError} and not loading. Only the footer position is notified.
     */
    public final void setFooterState(boolean isLoading, boolean isError) {
        // Visibility is captured before the flags change so the right insert, remove or update
        // notice can be chosen below.
        boolean wasVisible = loading || showError;
        // The error flag is stored only when not loading, so a call with both true is compared and
        // stored as loading without the error.
        if (isLoading == loading && (isError && !isLoading) == showError) return; // no change
        loading = isLoading; showError = isError && !isLoading;
        // The footer always sits at index items.size(), just after the last list entry.
        int count = items.size();
        boolean nowVisible = loading || showError;
        if (wasVisible && nowVisible)        a.c(count, null);   // still the footer row → update in place
        else if (wasVisible && !nowVisible)  a.e(count);         // remove footer
        else if (!wasVisible && nowVisible)  a.d(count, 1);      // add footer
    }
    /**
     * Header rows use type 1, server rows type 0.
     */
    private static final int TYPE_HEADER = 1;

    /** Stable ids: the server id for rows, a position-based id for headers, Long.MAX_VALUE for the footer. */
    @Override public final long b(int p) {
        // The footer gets one constant id because at most one footer row exists.
        if (p >= items.size()) return Long.MAX_VALUE;
        NthbeServer it = (NthbeServer) items.get(p);
        // Adding Long.MIN_VALUE puts header ids in the negative range, e.g. a header at position 3
        // gets Long.MIN_VALUE + 3, so they stay apart from non-negative server ids.
        return it.isHeader() ? (long) p + Long.MIN_VALUE : it.id;
    }
    private static final int TYPE_FOOTER = 2;

    /**
     * Positions past the list are the footer; otherwise the row kind decides between header and
     * server.
     */
    @Override public final int c(int p) {
        if (p >= items.size()) return TYPE_FOOTER;
        return ((NthbeServer) items.get(p)).isHeader() ? TYPE_HEADER : 0;
    }

    @Override
    public final void d(androidx.recyclerview.widget.a0_2 vh, int idx) {
        ItemViewHolder holder = (ItemViewHolder) vh;
        @SuppressWarnings("unchecked") List<NthbeServer> data = items;
        int count = data.size();
        // Footer holders carry only the spinner and, in the badgeText slot, the retry label, so
        // only those two views are touched here.
        if (idx >= count) {                                      // footer row (spinner or retry)
            holder.spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
            holder.badgeText.setVisibility(showError ? View.VISIBLE : View.GONE);
            return;
        }
        NthbeServer row = data.get(idx);
        ViewGroup.MarginLayoutParams wrap2 = (androidx.recyclerview.widget.M_2) holder.a.getLayoutParams();

        if (row.isHeader()) {                                    // ── status banner ──
            wrap2.bottomMargin = host.dp(10.0F);
            holder.a.setLayoutParams(wrap2);
            holder.divider.setVisibility(View.GONE);
            // Status 2 maps to the success colour, 4 to error, 3 to warning, and anything else to
            // the accent colour.
            int stroke = row.status == 2 ? MainScreen.successColor
                    : (row.status == 4 ? MainScreen.errorColor
                    : (row.status == 3 ? MainScreen.warningColor : MainScreen.accentColor));
            int tint = MainScreen.withAlpha(stroke, 35);
            holder.a.setBackground(host.roundedRect(tint, stroke, 10.0F));
            holder.badge.setBackground(null);
            // Header rows narrow the badge to 28dp; server rows reset it to 50dp, which matters
            // because both kinds share one row layout.
            holder.badge.getLayoutParams().width = host.dp(28.0F);
            holder.logo.setVisibility(View.GONE);
            holder.badgeText.setText("");
            // Only status 2 gets the check-circle icon; every other status shows the warning icon.
            holder.badgeText.setCompoundDrawablesWithIntrinsicBounds(
                    host.iconDrawable(stroke, row.status == 2 ? IconType.CHECK_CIRCLE : IconType.WARNING),
                    null, null, null);
            holder.badgeText.setTextColor(stroke);
            holder.title.setTextSize(15.0F); holder.title.setTypeface(MainScreen.typeface(400));
            // An empty message falls back to the row name.
            holder.title.setText(row.message.isEmpty() ? row.name : row.message);
            holder.title.setMaxLines(Integer.MAX_VALUE);
            holder.subtitle.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.GONE);
            holder.trailing.setText("");
            // The external-link icon appears only when the header has a link, and only then is the
            // banner enabled and clickable.
            holder.trailing.setCompoundDrawablesWithIntrinsicBounds(
                    row.link.isEmpty() ? null : host.iconDrawable(stroke, IconType.EXTERNAL), null, null, null);
            boolean canAction = !row.link.isEmpty();
            holder.a.setEnabled(canAction);
            holder.row.setAlpha(1.0F);
            // Headers pass 0 and server rows pass 1 to the same listener type.
            holder.a.setOnClickListener(canAction ? new RuleRowClickListener(this, row, 0) : null);
            return;
        }

        // Consecutive server rows form one card: only the outer corners of each group are rounded.
        boolean topRound = (idx - 1 < 0 || idx - 1 >= items.size()
                || ((NthbeServer) items.get(idx - 1)).isHeader());
        boolean bottomRound = (idx + 1 < 0 || idx + 1 >= items.size()
                || ((NthbeServer) items.get(idx + 1)).isHeader());
        wrap2.bottomMargin = bottomRound ? host.dp(12.0F) : 0;
        holder.a.setLayoutParams(wrap2);
        GradientDrawable card = new GradientDrawable();
        card.setColor(host.cardColor);
        float r6 = host.dp(10.0F);
        // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so the first four values shape the top and the last four the bottom.
        card.setCornerRadii(new float[]{
                topRound ? r6 : 0, topRound ? r6 : 0, topRound ? r6 : 0, topRound ? r6 : 0,
                bottomRound ? r6 : 0, bottomRound ? r6 : 0, bottomRound ? r6 : 0, bottomRound ? r6 : 0});
        holder.a.setBackground(card);
        // Dividers separate rows inside a card only; the last row of a group has none.
        holder.divider.setVisibility(bottomRound ? View.GONE : View.VISIBLE);

        boolean isSelected = row.id == selectedId;
        // While a server is being tested its spinner replaces the selection checkmark.
        boolean isTesting = row.id == host.testingServerId;

        // Logo badge slot.
        holder.badge.getLayoutParams().width = host.dp(50.0F);
        int frame = host.surfaceColor;
        holder.badge.setBackground(host.roundedRect(frame, MainScreen.withAlpha(host.textColor, 36), 6.0F));
        holder.badge.setClipToOutline(true);
        holder.badgeText.setText(MainScreen.badgeLabel(row.region));
        holder.badgeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.badgeText.setTextColor(MainScreen.accentColor);
        host.loadLogo(holder.logo, row.logo, holder.badgeText);

        holder.title.setTextSize(17.0F); holder.title.setTypeface(MainScreen.typeface(600));
        holder.title.setText(row.name);
        holder.title.setMaxLines(2);

        String okFmt = host.localized(2131624418);
        String notOk = host.localized(2131624479);
        // Subtitle parts in order: trimmed region (empty when null), the formatted metric only
        // when it is non-negative, then the unavailable label.
        ArrayList<String> metaParts = new ArrayList<>(3);
        metaParts.add(row.region == null ? "" : row.region.trim());
        if (row.metric >= 0L) metaParts.add(String.format(Locale.ROOT, okFmt, Math.max(0L, row.metric)));
        if (!row.available) metaParts.add(notOk);
        String meta = TextJoiner.join(metaParts);
        // The subtitle is hidden when the joined text is empty.
        holder.subtitle.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
        holder.subtitle.setText(meta);
        holder.spinner.setVisibility(isTesting ? View.VISIBLE : View.GONE);
        holder.trailing.setText("");
        holder.trailing.setCompoundDrawablesWithIntrinsicBounds(
                (isSelected && !isTesting) ? host.iconDrawable(MainScreen.accentColor, IconType.CHECK) : null,
                null, null, null);

        // Unavailable servers are disabled and dimmed to 48 percent opacity, but still get a click
        // listener.
        holder.a.setEnabled(row.available);
        holder.row.setAlpha(row.available ? 1.0F : 0.48F);

        // Selected rows append the localized selected word to the accessibility text.
        holder.a.setContentDescription(row.name + (isSelected ? ", " + host.localized(R.string.selected) : ""));
        holder.a.setOnClickListener(new RuleRowClickListener(this, row, 1));
    }

    @Override
    public final androidx.recyclerview.widget.a0_2 f(int type) {
        MainScreen host = this.host;
        // The footer uses its own 56dp-high frame in which the spinner and retry label overlap at
        // the center; binding shows one of them at a time.
        if (type == TYPE_FOOTER) {                               // ── pagination footer ──
            android.widget.FrameLayout box = new android.widget.FrameLayout(host.getContext());
            box.setTag("servers-pagination-footer");
            box.setLayoutParams(new androidx.recyclerview.widget.M_2(
                    ViewGroup.LayoutParams.MATCH_PARENT, host.dp(56.0F)));
            // Spinner, visible while the next page is loading.
            android.widget.ProgressBar spin = new android.widget.ProgressBar(host.getContext());
            spin.setIndeterminateTintList(ColorStateList.valueOf(MainScreen.accentColor));
            spin.setContentDescription(host.localized(2131624210));
            box.addView(spin, new android.widget.FrameLayout.LayoutParams(host.dp(22.0F), host.dp(22.0F),
                    android.view.Gravity.CENTER));
            // Retry button, visible after a failed page load.
            TextView t = host.weightedLabel(host.localized(2131624380), 17.0F, MainScreen.accentColor, 500);
            t.setTag("servers-pagination-retry");
            t.setGravity(android.view.Gravity.CENTER);
            t.setMinHeight(host.dp(44.0F));
            t.setPadding(host.dp(12.0F), 0, host.dp(12.0F), 0);
            t.setCompoundDrawables(host.sizedIcon(IconType.REFRESH, MainScreen.accentColor, 18.0F), null, null, null);
            t.setCompoundDrawablePadding(host.dp(7.0F));
            // Retry clicks go to a listener built with code 2 and this adapter.
            t.setOnClickListener(new FieldSetupClickListener(2, this));
            box.addView(t, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER));
            // Only the root, the retry label (passed in the badgeText slot) and the spinner are
            // supplied; the other holder slots are null.
            return new ItemViewHolder(box, null, null, null, t, null, null, null, null, spin);
        }
        LinearLayout root = host.verticalLayout();
        root.setLayoutParams(new androidx.recyclerview.widget.M_2(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = host.horizontalLayout();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(16.0F), host.dp(12.0F), host.dp(14.0F), host.dp(12.0F));
        // Header rows get a 58dp minimum height, server rows 62dp.
        row.setMinimumHeight(host.dp(type == TYPE_HEADER ? 58.0F : 62.0F));
        root.addView(row, MainScreen.matchWrap());
        View divider = host.dividerView();
        divider.setBackgroundColor(MainScreen.withAlpha(host.textColor, 31));
        // The max keeps the hairline divider at least 1 pixel high on low-density screens where
        // 0.5dp rounds below that.
        LinearLayout.LayoutParams vlp2 = MainScreen.matchWithHeight(Math.max(1, host.dp(0.5F)));
        // The 80dp inset equals 16dp row padding plus the 50dp badge plus the 14dp text margin, so
        // the divider starts under the title text.
        vlp2.leftMargin = host.dp(80.0F);
        root.addView(divider, vlp2);
        TextView badgeText = host.weightedLabel("", 13.0F, MainScreen.accentColor, 600);
        badgeText.setGravity(Gravity.CENTER);
        badgeText.setTypeface(MainScreen.badgeTypeface(600));
        // The badge stacks a text label under the logo image so the region label can show when no
        // logo is drawn.
        android.widget.FrameLayout badge = new android.widget.FrameLayout(host.getContext());
        badge.addView(badgeText, MainScreen.fillParams());
        ImageView logo = new ImageView(host.getContext());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(host.dp(3.0F), host.dp(3.0F), host.dp(3.0F), host.dp(3.0F));
        badge.addView(logo, MainScreen.fillParams());
        row.addView(badge, new LinearLayout.LayoutParams(host.dp(50.0F), host.dp(38.0F)));
        LinearLayout tc = host.verticalLayout();
        tc.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = host.weightedLabel("", 17.0F, host.textColor, 600);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        tc.addView(title, MainScreen.matchWrap());
        TextView subtitle = host.label("", 13.0F, host.secondaryTextColor, false);
        subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams alp = MainScreen.matchWrap();
        alp.topMargin = host.dp(3.0F);
        tc.addView(subtitle, alp);
        // Zero width with weight 1 lets the text column take all space left between the badge and
        // the trailing slot.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        tlp.leftMargin = host.dp(14.0F);
        row.addView(tc, tlp);
        // The 28dp trailing slot overlays the checkmark label and a 20dp test spinner, which
        // starts hidden.
        android.widget.FrameLayout slot = new android.widget.FrameLayout(host.getContext());
        TextView trailing = host.label("", 21.0F, MainScreen.accentColor, true);
        trailing.setGravity(Gravity.CENTER); slot.addView(trailing, MainScreen.fillParams());
        android.widget.ProgressBar spinner = new android.widget.ProgressBar(host.getContext());
        spinner.setIndeterminateTintList(ColorStateList.valueOf(host.secondaryTextColor));
        spinner.setVisibility(View.GONE);
        slot.addView(spinner, new android.widget.FrameLayout.LayoutParams(
                host.dp(20.0F), host.dp(20.0F), Gravity.CENTER));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(host.dp(28.0F), host.dp(28.0F));
        nlp.leftMargin = host.dp(8.0F);
        row.addView(slot, nlp);
        return new ItemViewHolder(root, row, divider, badge, badgeText, logo, title, subtitle, trailing, spinner);
    }
}
