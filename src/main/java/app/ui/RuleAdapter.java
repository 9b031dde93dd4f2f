/*
 * Supplies rows for a list of rule lines: the item count, row creation, binding, partial refresh
 * and stable ids all read the current items list. Each row's view tree is built once per holder
 * and styled through the screen's helpers. Each bind then writes one rule's keyword, destination
 * badge, detail text, argument and enabled state into that tree and attaches fresh click
 * listeners. A payload equal to the adapter's own token limits a refresh to the detail text, which
 * is built from the formatter map and the rule's key.
 */
package app.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.D_2;
import androidx.recyclerview.widget.M_2;
import androidx.recyclerview.widget.a0_2;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Backs the routing-rule list: binds each rule's keyword, destination, argument and enabled flag onto a
 * row and wires the row's click and long-click listeners.
 */
public final class RuleAdapter extends D_2 {
    public final MainScreen screen;
    /**
     * Starts empty, so the count is zero until a list is assigned; every element is cast to
     * RuleLine when read, so other element types fail at bind time.
     */
    public List items = Collections.emptyList();
    /**
     * Looked up by rule key to supply the numeric argument of each row's detail text.
     */
    public LongMap formatter = LongMap.EMPTY;
    /**
     * Compared by identity in the payload overload, so only this exact object triggers the
     * text-only refresh; an equal-looking object does not.
     */
    public final Object partialUpdateToken = new Object();

    public RuleAdapter(MainScreen screen) {
        this.screen = screen;
        g();
    }

    @Override
    public final int a() {
        return items.size();
    }

    @Override
    public final a0_2 f(int parent) {
        MainScreen screen = this.screen;
        // The tree is a card column holding a padded row, whose weighted label column sits beside
        // the switch, followed by an inset divider.
        LinearLayout content = screen.column();
        content.setBackgroundColor(screen.cardBackground);
        content.setLayoutParams(new M_2(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout text = screen.row();
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(screen.dp(18), screen.dp(11), screen.dp(16), screen.dp(11));

        LinearLayout eitherConflicts = screen.column();
        LinearLayout listenerReachability = screen.row();
        listenerReachability.setGravity(Gravity.CENTER_VERTICAL);
        TextView index = screen.label("", 10, MainScreen.mutedTextColor, 600);
        index.setTypeface(MainScreen.typeface(600));
        index.setMaxLines(1);
        listenerReachability.addView(index, MainScreen.wrapContentParams());
        int accent = screen.primaryTextColor;
        TextView destination = screen.label("", 10, accent, 700);
        destination.setGravity(Gravity.CENTER);
        destination.setMinWidth(screen.dp(54));
        destination.setPadding(screen.dp(6), 0, screen.dp(6), 0);
        LinearLayout.LayoutParams outbound =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, screen.dp(20));
        outbound.leftMargin = screen.dp(8);
        listenerReachability.addView(destination, outbound);
        eitherConflicts.addView(listenerReachability, MainScreen.matchWidthParams());

        TextView server = screen.label("", 15, accent, 600);
        server.setMaxLines(1);
        server.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams serverParams = MainScreen.matchWidthParams();
        serverParams.topMargin = screen.dp(5);
        eitherConflicts.addView(server, serverParams);

        TextView address = screen.caption("", 11, screen.secondaryTextColor, false);
        address.setMaxLines(1);
        address.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams addressParams = MainScreen.matchWidthParams();
        addressParams.topMargin = screen.dp(4);
        eitherConflicts.addView(address, addressParams);

        // Zero width with weight 1 lets the label column take whatever width the switch leaves, so
        // long text ellipsizes instead of pushing the switch off the row.
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textParams.rightMargin = screen.dp(12);
        text.addView(eitherConflicts, textParams);

        // The switch only displays state: it takes no clicks or focus and is hidden from
        // accessibility, so taps reach the row and screen readers use the content description that
        // bindRow sets.
        Switch enabledSwitch = new Switch(screen.getContext());
        enabledSwitch.setShowText(false);
        enabledSwitch.setClickable(false);
        enabledSwitch.setFocusable(false);
        enabledSwitch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        screen.styleSwitch(enabledSwitch);
        text.addView(enabledSwitch, MainScreen.wrapContentParams());

        content.addView(text, MainScreen.matchWidthParams());

        View divider = screen.divider();
        // Half a dp can round to zero pixels on low-density screens, so the thickness is clamped
        // to at least one pixel; the 18dp left inset matches the text row's left padding.
        LinearLayout.LayoutParams dividerParams = MainScreen.dividerParams(Math.max(1, screen.dp(0.5f)));
        dividerParams.leftMargin = screen.dp(18);
        content.addView(divider, dividerParams);
        // The holder keeps direct references to the views that bindRow fills, so binding needs no
        // view lookups.
        return new RuleViewHolder(content, text, index, destination, address, server, enabledSwitch);
    }

    @Override
    public final void d(a0_2 genericHolder, int position) {
        bindRow((RuleViewHolder) genericHolder, position);
    }

    /** A lone partial-update payload refreshes only the detail text; anything else rebinds the whole row. */
    @Override
    public final void e(a0_2 genericHolder, int position, List payloads) {
        RuleViewHolder holder = (RuleViewHolder) genericHolder;
        // Several payloads, an empty list or any other object fall through to a full bind.
        if (payloads.size() == 1 && payloads.get(0) == partialUpdateToken) {
            RuleLine line = (RuleLine) items.get(position);
            String staleStatus = formatDetail(line);
            holder.detailView.setText(staleStatus);
            return;
        }
        bindRow(holder, position);
    }

    /** Uses the rule's line number as the stable item id. */
    @Override
    public final long b(int position) {
        RuleLine line = (RuleLine) items.get(position);
        // Two rules sharing a line number would also share an id.
        return line.lineNumber;
    }

    /** Builds the row's detail text. */
    public final String formatDetail(RuleLine line) {
        MainScreen screen = this.screen;
        String toggle = screen.localizedString(2131624212);
        // Whatever the formatter returns for this key is passed as the second format argument.
        long remaining = formatter.getValue(line.key);
        // The third argument is an empty string unless the rule is marked custom.
        String state = line.custom ? screen.localizedString(2131624213) : "";
        return screen.getResources().getString(2131624397, toggle, remaining, state);
    }

    /** Binds the rule at the given position to the row. */
    public final void bindRow(final RuleViewHolder holder, final int line) {
        final RuleLine rule = (RuleLine) items.get(line);
        holder.enabledDivider.setText(rule.getKeyword());
        // With no comma there is no destination; otherwise the text after the last comma is
        // trimmed and upper-cased with the root locale, so raw "KEY,value, direct" gives "DIRECT".
        String destination =
                rule.firstComma < 0 ? "" : rule.raw.substring(rule.lastComma + 1).trim().toUpperCase(Locale.ROOT);
        MainScreen screen = this.screen;
        // DIRECT and REJECT get their own localized labels, DEVICE or DEVICE:... is shown as
        // written, and anything else, including an empty destination, gets one shared label.
        String localized = "DIRECT".equals(destination)
                ? screen.localizedString(R.string.nthbe_prefs_app_policy_direct)
                : "REJECT".equals(destination)
                ? screen.localizedString(2131624370)
                : ("DEVICE".equals(destination) || destination.startsWith("DEVICE:"))
                ? destination
                : screen.localizedString(2131624358);
        // The label is upper-cased with the first configured locale so it follows the user's
        // language rules, while the matching above uses Locale.ROOT.
        String label =
                localized.toUpperCase(
                        screen.getResources().getConfiguration().getLocales().get(0));
        holder.badgeView.setText(label);
        int directTone = Color.rgb(56, 143, 79);
        int rejectTone = Color.rgb(168, 56, 56);
        int proxyTone = Color.rgb(64, 99, 184);
        // The badge colour tracks the raw destination: green for DIRECT, red for REJECT, blue for
        // all others, including DEVICE.
        holder.badgeView.setBackground(
                screen.roundedBackground(
                        "DIRECT".equals(destination)
                                ? directTone
                                : "REJECT".equals(destination) ? rejectTone : proxyTone,
                        0,
                        5));
        holder.detailView.setText(formatDetail(rule));
        holder.valueView.setText(rule.getArgument());
        boolean active = rule.enabled;
        holder.enabledSwitch.setChecked(active);
        // Disabled rules stay visible but are dimmed to 48% opacity.
        float alpha = active ? 1f : 0.48f;
        holder.row.setAlpha(alpha);
        String detail = rule.getKeyword() + ", " + rule.getArgument();
        holder.a.setContentDescription(detail);
        // Listeners are recreated on each bind so they capture the rule now at this position, not
        // the one the recycled holder showed before.
        holder.a.setOnClickListener(new RowClickListener(this, rule, holder, 3));
        holder.a.setOnLongClickListener(new ItemLongClickListener(this, rule, 1));
    }
}
