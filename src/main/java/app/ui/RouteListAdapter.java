/*
 * RecyclerView adapter showing one row per rule line: an action badge, a keyword, a subtitle with
 * the rule's count from sortMode, the rule argument, and a switch mirroring the enabled flag.
 * bindRow fills a whole row and attaches click and long-click listeners; a bind whose only payload
 * is changePayload re-renders just the subtitle through formatSubtitle. Row ids come from each
 * rule's line number, with stable ids on.
 */
package app.ui;

import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.R;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class RouteListAdapter extends RecyclerView.Adapter<RouteRowHolder> {
    public final ConnectionsActivity screen;
    public List<RuleLine> routes = Collections.emptyList();
    public LongMap sortMode = LongMap.EMPTY;
    /**
     * Sentinel compared by identity: a notify carrying this exact object redraws only the
     * subtitle.
     */
    public final Object changePayload = new Object();

    public RouteListAdapter(ConnectionsActivity activity) {
        this.screen = activity;
        setHasStableIds(true);
    }

    @Override
    public final RouteRowHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        ConnectionsActivity s = this.screen;
        LinearLayout layout =
                s.newColumn();
        layout.setBackgroundColor(s.backgroundColor);
        layout.setLayoutParams(
                new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));

        LinearLayout row = s.newRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(s.dp(18), s.dp(11), s.dp(16), s.dp(11));

        ViewGroup halo = s.newColumn();
        LinearLayout badgeRow = s.newRow();
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView dirBadge =
                s.label(
                        "",
                        10,
                        ConnectionsActivity.COLOR_SECONDARY,
                        600);
        dirBadge.setTypeface(ConnectionsActivity.typeface(600));
        dirBadge.setMaxLines(1);
        badgeRow.addView(dirBadge, ConnectionsActivity.trailingParams());

        TextView deviceName = s.label("", 10, s.textColor, 700);
        deviceName.setGravity(Gravity.CENTER);
        deviceName.setMinWidth(s.dp(54));
        deviceName.setPadding(s.dp(6), 0, s.dp(6), 0);
        LinearLayout.LayoutParams deviceBadgeLp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, s.dp(20));
        deviceBadgeLp.leftMargin = s.dp(8);
        badgeRow.addView(deviceName, deviceBadgeLp);
        halo.addView(badgeRow, ConnectionsActivity.wrapParams());

        TextView primary = s.label("", 15, s.textColor, 600);
        primary.setMaxLines(1);
        primary.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams primaryLp = ConnectionsActivity.wrapParams();
        primaryLp.topMargin = s.dp(5);
        halo.addView(primary, primaryLp);

        TextView secondary = s.subtitleText("", 11, s.colorBody, false);
        secondary.setMaxLines(1);
        secondary.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams secondaryLp = ConnectionsActivity.wrapParams();
        secondaryLp.topMargin = s.dp(4);
        halo.addView(secondary, secondaryLp);

        LinearLayout.LayoutParams haloLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        haloLp.rightMargin = s.dp(12);
        row.addView(halo, haloLp);

        // The switch takes no clicks or focus and is skipped by accessibility, so touches go to
        // the row and its listener from bindRow, and the row's description is what is spoken.
        Switch switchBtn = new Switch(s.getContext());
        switchBtn.setShowText(false);
        switchBtn.setClickable(false);
        switchBtn.setFocusable(false);
        switchBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        s.styleSwitch(switchBtn);
        LinearLayout.LayoutParams switchLp = ConnectionsActivity.trailingParams();
        row.addView(switchBtn, switchLp);

        layout.addView(row, ConnectionsActivity.wrapParams());

        View divider = s.newDivider();
        LinearLayout.LayoutParams dividerLp =
                ConnectionsActivity.dividerParams(Math.max(1, s.dp(0.5F)));
        dividerLp.leftMargin = s.dp(18);
        layout.addView(divider, dividerLp);

        return new RouteRowHolder(layout, row, dirBadge, deviceName, secondary, primary, switchBtn);
    }

    @Override
    public final void onBindViewHolder(RouteRowHolder holder, int position) {
        bindRow(holder, position);
    }

    @Override
    public final void onBindViewHolder(
            RouteRowHolder holder, int position, List<Object> payloads) {
        RouteRowHolder h = holder;
        // The short path needs exactly one payload, the changePayload object itself; zero, several
        // or other payloads trigger a full rebind.
        if (payloads.size() == 1 && payloads.get(0) == changePayload) {
            RuleLine item = routes.get(position);
            String sub = formatSubtitle(item);
            h.detailView.setText(sub);
        } else {
            bindRow(h, position);
        }
    }

    @Override
    public final int getItemCount() {
        return routes.size();
    }

    @Override
    public final long getItemId(int position) {
        // Line numbers serve as stable ids, so two rules sharing a line number would share an id.
        return routes.get(position).lineNumber;
    }

    public final void bindRow(RouteRowHolder holder, int position) {
        RuleLine item = routes.get(position);
        String title = item.getKeyword();
        holder.name.setText(title);

        // The action is the text after the last comma, trimmed and upper-cased with Locale.ROOT;
        // for example "KEYWORD,foo, direct" gives "DIRECT". A rule with no comma gets an empty
        // action.
        String action =
                item.firstComma < 0
                        ? ""
                        :
                        item.raw
                                .substring(item.lastComma + 1)
                                .trim()
                                .toUpperCase(Locale.ROOT);

        ConnectionsActivity ctx = this.screen;
        // DIRECT and REJECT show localized labels, DEVICE or DEVICE:… show the raw action, and
        // anything else, including an empty action, shows the default policy label. The result is
        // upper-cased in the first configured locale.
        String label =
                ("DIRECT".equals(action)
                                ? ctx.text(R.string.nthbe_prefs_app_policy_direct)
                                : "REJECT".equals(action)
                                        ? ctx.text(R.string.nthbe_prefs_app_policy_reject)
                                        : !"DEVICE".equals(action)
                                                        && !action.startsWith("DEVICE:")
                                                ? ctx.text(
                                                        R.string
                                                                .nthbe_prefs_app_policy_default)
                                                : action)
                        .toUpperCase(
                                ctx.getResources().getConfiguration().getLocales().get(0));
        holder.badge.setText(label);
        // One fill color each for DIRECT and REJECT, and a third shared by every other action.
        holder.badge.setBackground(
                ctx.roundedBackground(
                        "DIRECT".equals(action)
                                ? Color.rgb(0x38, 0x8F, 0x4F)
                                : "REJECT".equals(action)
                                        ? Color.rgb(0xA8, 0x38, 0x38)
                                        : Color.rgb(0x40, 0x63, 0xB8),
                        0,
                        5));
        holder.detailView.setText(formatSubtitle(item));
        holder.addressView.setText(item.getArgument());
        boolean enabled = item.enabled;
        holder.switchBtn.setChecked(enabled);
        // Disabled rules dim the whole row to 48% opacity instead of being hidden.
        float alpha = enabled ? 1.0F : 0.48F;
        holder.layout.setAlpha(alpha);

        String contentDesc = item.getKeyword() + ", " + item.getArgument();
        holder.itemView.setContentDescription(contentDesc);

        // Both listeners are replaced on every full bind so a recycled holder never acts on a
        // previous rule.
        holder.itemView.setOnClickListener(new ActionClickListener(this, item, holder, 3));

        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, item, 1));
    }

    /**
     * Shared by the full bind and the changePayload path, so the subtitle is the one part of a row
     * that can change without a full rebind.
     */
    public final String formatSubtitle(RuleLine engine) {
        ConnectionsActivity s = this.screen;
        String template = s.text(R.string.nthbe_route_rule_prefix);
        // The count is the rule's hits, looked up by its key in sortMode (the rule hit counts).
        // The status text appears only for a custom rule.
        long age = sortMode.getValue(engine.key);
        String status =
                engine.custom
                        ? s.text(R.string.nthbe_status_enabled)
                        : "";

        // Formats the prefix text, the count and the status text into the detail resource string;
        // a non-custom rule passes an empty status.
        return s.getResources().getString(R.string.nthbe_route_rule_detail_format, template, age, status);
    }
}
