/*
 * Builds a full-screen sheet in code that shows the account's devices, plan counters and reset/buy
 * actions, themed once for light or dark mode. Showing the dialog calls refresh, which marks a
 * fetch in flight, stamps it with a new generation value and hands a device-list job to the
 * account backend with a result handler. renderContent rebuilds the scrolling content from the
 * summary field. The refreshing, loading, summary and generation fields are shared state:
 * updateButtons and hasUnconfirmedDevices read them for the spinner and button states, and onStop
 * raises generation so an outstanding fetch's token stops matching.
 */
package app.ui;

import ui.ConnectionsActivity;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks.MainViewModel;
import androidx.core.view.WindowInsetsControllerCompat;

import app.account.AccountCore;
import app.account.DeviceListJob;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialog listing the account's devices, with the plan status, a reset action and a buy action.
 */
public final class DevicesDialog extends Dialog {

    /** Accent colour of the refresh icon, "Done", info icons, the current device and the buy row. */
    private static final int ACCENT = 0xFFCC7030;
    /** Warning/destructive red. */
    public final int errorColor;

    /**
     * In refresh, its owner's target is cast to NthbeActivity to reach the view model, so the host
     * must come from that activity.
     */
    public final ErrorCallback host;
    public final Runnable buyAction;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read once from the night-mode bits at construction; every colour field below is derived from
     * it and fixed for the life of this dialog.
     */
    public final boolean dark;
    public final int backgroundColor;
    public final int cardColor;
    public final int textColor;
    public final int secondaryTextColor;

    public final DateFormat dateFormat;
    public final LinearLayout contentLayout;
    public final SwipeRefreshLayout swipeRefresh;
    public final TextView statusText;
    public final ImageButton refreshButton;
    /**
     * Stays null until a load delivers one; while null, renderContent shows only the loading line
     * and hasUnconfirmedDevices returns false.
     */
    public NthbeDevices summary;
    /**
     * Only read here, by hasUnconfirmedDevices, where true keeps the reset row disabled.
     */
    public boolean loading;
    /**
     * Set by refresh before the backend call. While true it blocks another refresh, shows the
     * swipe spinner and dims the refresh button; onStop clears it.
     */
    public boolean refreshing;
    /** Bumped on every fetch and on stop; each fetch carries its value. */
    public int generation;
    public AlertDialog alertDialog;
    /**
     * Null whenever the action card is not built, which is before any summary exists, and
     * updateButtons checks for that.
     */
    public LinearLayout resetButton;

    public DevicesDialog(Context context, ErrorCallback host, ActionRunnable buyAction) {
        super(context);
        this.host = host;
        this.buyAction = buyAction;

        // Night mode is decided by masking uiMode with UI_MODE_NIGHT_MASK and comparing to
        // UI_MODE_NIGHT_YES; any other value, including undefined, gives the light palette.
        boolean isDark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        this.dark = isDark;
        this.backgroundColor = isDark ? 0xFF0E0F11 : 0xFFF2F2F7;
        this.cardColor = isDark ? 0xFF252629 : 0xFFFFFFFF;
        this.textColor = isDark ? 0xFFFFFFFF : 0xFF1C1C1E;
        this.secondaryTextColor = isDark ? 0xFFADADAD : 0xFF636369;
        this.errorColor = isDark ? 0xFFFF453A : 0xFFFF3B30;

        // Medium date style in the configuration's first locale formats both the renewal date and
        // each device's last-seen date.
        this.dateFormat = DateFormat.getDateInstance(
                DateFormat.MEDIUM, context.getResources().getConfiguration().getLocales().get(0));

        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = createColumn();
        layout.setTag("devices-page");

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dp(28));
        layout.setBackground(background);
        // Clipping to the 28dp rounded outline keeps children from drawing over the page's
        // corners.
        layout.setClipToOutline(true);

        /* Header. */
        FrameLayout header = new FrameLayout(context);
        TextView headerTitle = createText(context.getString(R.string.devices_title), 17f, textColor, 600);
        headerTitle.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        // 80dp side margins keep the centred title clear of the 56dp refresh button on the left
        // and the 80dp-wide Done label on the right.
        titleParams.leftMargin = titleParams.rightMargin = dp(80);
        header.addView(headerTitle, titleParams);

        refreshButton = new ImageButton(context);
        refreshButton.setImageDrawable(new IconDrawable(context, IconType.REFRESH, ACCENT));
        refreshButton.setContentDescription(context.getString(R.string.refresh));
        refreshButton.setTag("devices-refresh");
        refreshButton.setPadding(dp(16), dp(16), dp(16), dp(16));
        refreshButton.setBackgroundColor(Color.TRANSPARENT);
        // The header button and the pull-to-refresh gesture below both call refresh(false), so
        // both go through the same in-flight guard.
        refreshButton.setOnClickListener(v -> refresh(false));
        header.addView(refreshButton, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START | Gravity.CENTER_VERTICAL));

        TextView done = createText(context.getString(R.string.done), 16f, ACCENT, 600);
        done.setGravity(Gravity.CENTER);
        done.setTag("devices-done");
        done.setOnClickListener(v -> dismiss());
        header.addView(done, new FrameLayout.LayoutParams(dp(80), -1, Gravity.END));
        header.setMinimumHeight(dp(56));
        layout.addView(header, new LinearLayout.LayoutParams(-1, dp(56)));

        swipeRefresh = new SwipeRefreshLayout(context);
        swipeRefresh.setColorSchemeColors(ACCENT);
        swipeRefresh.setProgressBackgroundColorSchemeColor(cardColor);
        swipeRefresh.setOnRefreshListener(() -> refresh(false));

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the content column to at least the visible height, so short
        // content still fills the area under the swipe layout.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout = createColumn();
        contentLayout.setPadding(dp(20), dp(24), dp(20), dp(32));
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2));
        swipeRefresh.addView(scrollView);
        // Height 0 with weight 1 gives the swipe area all the height left under the 56dp header.
        layout.addView(swipeRefresh, new LinearLayout.LayoutParams(-1, 0, 1));

        // A single status view is reused. The constructor does not attach it; renderContent places
        // it each time, so showStatus can update it wherever it currently sits.
        statusText = createText("", 13f, secondaryTextColor, 400);
        statusText.setTag("devices-status");
        // A polite live region makes screen readers announce loading and error text when it
        // changes.
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        setContentView(layout);
    }

    @Override
    public final void show() {
        // super.show must come first: refresh returns early unless isShowing is true, and the
        // window settings below apply to the shown window.
        super.show();
        Window window = getWindow();
        if (window != null) {
            // Full-width, full-height window with a transparent background, so only the rounded
            // page background is visible.
            window.setLayout(-1, -1);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            /* Keep status/nav bars filled with the page color. */
            window.setStatusBarColor(backgroundColor);
            window.setNavigationBarColor(backgroundColor);
            window.getDecorView();
            WindowInsetsControllerCompat appearance = new WindowInsetsControllerCompat(window, window.getDecorView());
            // Light status-bar and navigation-bar icons are asked for only in light mode, so they
            // stay readable on the page colour.
            appearance.setAppearanceLightStatusBars(!dark);
            window.getDecorView();
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(!dark);
        }
        refresh(false);
    }

    @Override
    public final void onStop() {
        // Raising generation makes the token held by any fetch still in flight stale.
        generation++;
        // Cleared here so the refresh from the next show is not blocked by a fetch abandoned at
        // stop.
        refreshing = false;
        swipeRefresh.setRefreshing(false);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    public final void refresh(boolean forceSync) {
        // A fetch is started only when the dialog is visible and none is in flight; a forced sync
        // also needs something resettable, e.g. only the current device listed means no sync.
        if (!isShowing() || refreshing || (forceSync && !hasUnconfirmedDevices())) {
            return;
        }
        refreshing = true;
        // Pre-increment: with generation at 4, both the token and the field become 5, and any
        // later fetch or stop moves the field past this token.
        int token = ++generation;
        /* With a list already on screen it stays visible under the status line. */
        if (summary == null) {
            // Without a summary, the whole content is rebuilt into the loading state. With one,
            // the list stays and only the status line changes, reading syncing for a forced sync
            // and loading otherwise.
            renderContent();
        } else {
            showStatus(false, getContext().getString(forceSync ? R.string.syncing : R.string.loading));
        }
        // Run now so the spinner shows and the refresh button dims to 0.4; the reset row also
        // disables because hasUnconfirmedDevices returns false while refreshing.
        updateButtons();

        androidx.appcompat.widget.AccountResultHandler onLoaded = new androidx.appcompat.widget.AccountResultHandler(this, token, forceSync, 2);
        MainViewModel accountSession = ((NthbeActivity) host.owner.target).viewModel;
        // The view model's current requestSeq is captured and bundled with the result handler into
        // the request callback.
        int requestToken = accountSession.requestSeq;
        androidx.appcompat.widget.AccountRequestCallback callback =
                new androidx.appcompat.widget.AccountRequestCallback(accountSession, requestToken, onLoaded, 3);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) accountSession.backendHolder.target;
        DeviceListJob task = new DeviceListJob(backend, forceSync, callback);
        // The job runs against the backend's shared account; the same callback goes to both the
        // job and the executor.
        AccountCore.execute(backend.sharedAccount, task, callback);
    }

    /* True when a summary is loaded, nothing is in flight, something is available
       (periodAvailable or extraAvailable) and at least one device is not the current one. */
    public final boolean hasUnconfirmedDevices() {
        NthbeDevices current = summary;
        if (current == null || refreshing || loading) {
            return false;
        }
        // A reset needs a free monthly reset or a bought credit. For example, freeLeft 0 with
        // credits 0 returns false, while freeLeft 0 with credits 2 goes on to the device check.
        if (current.freeLeft <= 0 && current.credits <= 0) {
            return false;
        }
        // The first device that is not the current one returns true; a list holding only the
        // current device returns false.
        for (NthbeDevices.Device device : current.rows) {
            if (!device.current) {
                return true;
            }
        }
        return false;
    }

    /* ── Rendering ───────────────────────────────────────────────────────────────── */

    public final void renderContent() {
        // removeAllViews also detaches statusText, so it can be re-added below. Nulling
        // resetButton keeps updateButtons off a row that is no longer shown.
        contentLayout.removeAllViews();
        resetButton = null;
        NthbeDevices current = summary;
        if (current == null) {
            contentLayout.addView(statusText, topMarginParams(0));
            showStatus(false, getContext().getString(R.string.loading));
            updateButtons();
            return;
        }

        /* ── Status card ─────────────────────────────────────────────────────────────── */
        int deviceCount = current.rows.size();
        String text;
        // With a positive limit the count reads against it, e.g. 2 devices and maximum 5 give
        // count_of_limit(2, 5); with maximum 0 it is just "2".
        if (current.maximum > 0) {
            text = getContext().getString(R.string.count_of_limit, deviceCount, current.maximum);
        } else {
            text = String.valueOf(deviceCount);
        }
        String tier = getContext().getString(R.string.count_of_limit, current.freeLeft, current.freePerMonth);
        // monthEnd is in seconds and is multiplied by 1000 for Date. A value of 0 or less shows
        // the free-reset tier without a renewal date.
        String renewal = current.monthEnd > 0L
                ? getContext().getString(R.string.devices_renews,
                        tier, dateFormat.format(new Date(current.monthEnd * 1000L)))
                : tier;
        LinearLayout statusRow = createInfoRow(R.string.devices_count, text, IconType.PHONE_FORWARD);
        LinearLayout tierRow = createInfoRow(R.string.devices_monthly_resets, renewal, IconType.CALENDAR);
        LinearLayout extraRow = createInfoRow(R.string.devices_extra_resets, String.valueOf(current.credits), IconType.BAG);
        contentLayout.addView(createCard(statusRow, tierRow, extraRow), topMarginParams(0));

        contentLayout.addView(statusText, topMarginParams(8));
        // Placed under the status card but hidden until showStatus makes it visible.
        statusText.setVisibility(View.GONE);

        /* Device list: current device first. */
        String headerText = getContext().getString(R.string.devices_list_header);
        TextView header = createText(headerText, 13f, secondaryTextColor, 400);
        header.setPadding(dp(16), 0, dp(16), dp(8));
        contentLayout.addView(header, topMarginParams(24));

        List<View> listRows = new ArrayList<>();
        // Two passes, current devices first, keep the backend order within each group. For
        // example, rows A, B(current), C render as B, A, C.
        for (boolean activeFirst : new boolean[] {true, false}) {
            for (NthbeDevices.Device device : current.rows) {
                if (device.current != activeFirst) {
                    continue;
                }
                /* Locale.ROOT so the platform comparisons below don't depend on the user's locale. */
                String kind = (device.brand == null ? "" : device.brand).toLowerCase(Locale.ROOT);
                // mac maps to a laptop icon and android to an Android phone; every other brand,
                // including ios and empty, gets the generic phone.
                IconType icon = kind.equals("mac")
                        ? IconType.LAPTOP
                        : kind.equals("android") ? IconType.ANDROID_PHONE : IconType.PHONE;
                LinearLayout row = createIconRow(device.current ? ACCENT : secondaryTextColor, icon);
                LinearLayout labels = createColumn();
                // A null or whitespace-only name falls back to the unnamed string.
                String name = device.name == null || device.name.trim().isEmpty()
                        ? getContext().getString(R.string.devices_unnamed)
                        : device.name;
                labels.addView(createText(name, 14f, textColor, 400));
                /* Current-device mark + platform + last-seen date. */
                List<String> detailParts = new ArrayList<>();
                if (device.current) {
                    detailParts.add(getContext().getString(R.string.this_device));
                }
                // Known brands get display labels. An unknown brand is shown as its lowercased raw
                // value, and an empty or null brand adds no label.
                String platformLabel = kind.equals("ios") ? "iPhone / iPad"
                        : kind.equals("mac") ? "Mac"
                        : kind.equals("android") ? "Android" : kind;
                if (!platformLabel.isEmpty()) {
                    detailParts.add(platformLabel);
                }
                // created is in seconds; it is shown as a last-seen date only when positive.
                if (device.created > 0) {
                    detailParts.add(getContext().getString(
                            R.string.devices_last_seen,
                            dateFormat.format(new Date(device.created * 1000L))));
                }
                if (!detailParts.isEmpty()) {
                    // Parts are joined with a middle dot, e.g. this-device label · Mac · last-seen
                    // date.
                    labels.addView(createText(TextUtils.join(" · ", detailParts), 13f, secondaryTextColor, 400),
                            topMarginParams(3));
                }
                row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                row.setTag(device.current ? "devices-current" : "devices-other");
                listRows.add(row);
            }
        }
        // With no devices, a single placeholder info row with an empty value keeps the card from
        // being empty.
        if (listRows.isEmpty()) {
            listRows.add(createInfoRow(R.string.devices_none, "", IconType.PHONE));
        }
        View list = createCard(listRows.toArray(new View[0]));
        list.setTag("devices-list");
        contentLayout.addView(list, topMarginParams(0));

        /* ── Reset & buy actions ─────────────────────────────────────────────────────── */
        resetButton = createActionRow(R.string.reset_devices, IconType.RESET, errorColor,
                () -> refresh(true));
        // The reset row above calls refresh(true), which the guard in refresh drops unless
        // hasUnconfirmedDevices holds.
        resetButton.setTag("devices-reset");
        View buyButton = createActionRow(R.string.devices_buy, IconType.CART, ACCENT,
                buyAction);
        buyButton.setTag("devices-buy");
        contentLayout.addView(createCard(resetButton, buyButton), topMarginParams(28));

        // The footer hint is formatted with the monthly free-reset allowance.
        TextView resetHint = createText(getContext().getString(R.string.devices_reset_hint, Integer.valueOf(current.freePerMonth)), 12f, secondaryTextColor, 400);
        resetHint.setPadding(dp(16), 0, dp(16), 0);
        resetHint.setTag("devices-footer");
        contentLayout.addView(resetHint, topMarginParams(8));

        // Runs after resetButton exists, so the reset row gets its enabled state and alpha on this
        // build.
        updateButtons();
    }

    public final LinearLayout createIconRow(int tint, IconType icon) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setMinimumHeight(dp(52));
        ImageView iconView = new ImageView(getContext());
        /* Decorative: the label text beside every icon carries the meaning. */
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        iconView.setImageDrawable(new IconDrawable(getContext(), icon, tint));
        // The 16dp row padding, 24dp icon and 14dp end margin add to 54dp, which is the inset
        // createCard gives dividers so they start under the text.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(26));
        iconParams.setMarginEnd(dp(14));
        row.addView(iconView, iconParams);
        return row;
    }

    public final LinearLayout createActionRow(int title, IconType icon, int color, Runnable action) {
        LinearLayout row = createIconRow(color, icon);
        row.addView(createText(getContext().getString(title), 14f, color, 600), new LinearLayout.LayoutParams(0, -2, 1));
        // buyAction and the reset lambda are run as given on each tap; there is no debounce.
        row.setOnClickListener(v -> action.run());
        return row;
    }

    public final LinearLayout createInfoRow(int title, String value, IconType icon) {
        LinearLayout row = createIconRow(ACCENT, icon);
        TextView titleText = createText(getContext().getString(title), 14f, textColor, 400);
        // At a font scale of 1.3 or more the title and the value are stacked. In that layout the
        // whole value is shown, newlines included.
        if (getContext().getResources().getConfiguration().fontScale >= 1.3f) {
            /* Large text: stack the value under the title. */
            LinearLayout stack = createColumn();
            stack.addView(titleText);
            if (!value.isEmpty()) {
                stack.addView(createText(value, 13f, secondaryTextColor, 400), topMarginParams(4));
            }
            row.addView(stack, new LinearLayout.LayoutParams(0, -2, 1));
            return row;
        }
        /* Value's first line sits right of the title; a second line goes right-aligned below. */
        ViewGroup textStack = createColumn();
        LinearLayout labelRow = new LinearLayout(getContext());
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        labelRow.addView(titleText, new LinearLayout.LayoutParams(0, -2, 1));
        // A limit of 2 splits only at the first newline, e.g. "a\nb\nc" gives "a" and "b\nc". An
        // empty value gives null, so no value views are added.
        String[] valueLines = value.isEmpty() ? null : value.split("\n", 2);
        if (valueLines != null) {
            TextView valueText = createText(valueLines[0], 13f, secondaryTextColor, 400);
            valueText.setGravity(Gravity.END);
            valueText.setPadding(dp(10), 0, 0, 0);
            labelRow.addView(valueText, new LinearLayout.LayoutParams(-2, -2));
        }
        textStack.addView(labelRow, new LinearLayout.LayoutParams(-1, -2));
        if (valueLines != null && valueLines.length > 1) {
            TextView renewal = createText(valueLines[1], 13f, secondaryTextColor, 400);
            renewal.setTag("devices-renewal-date");
            renewal.setGravity(Gravity.END);
            textStack.addView(renewal, topMarginParams(3));
        }
        row.addView(textStack, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    public final TextView createText(String value, float size, int color, int weight) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        // The weight, such as 400 or 600, is turned into a typeface by
        // ConnectionsActivity.typeface. Dropping font padding keeps the rows tight.
        text.setTypeface(ConnectionsActivity.typeface(weight));
        text.setIncludeFontPadding(false);
        return text;
    }

    /* ── Helpers ──────────────────────────────────────────────────────────────────── */

    public final void showStatus(boolean isError, String message) {
        statusText.setText(message);
        // Errors use errorColor; loading and syncing messages use the secondary text colour.
        statusText.setTextColor(isError ? errorColor : secondaryTextColor);
        statusText.setVisibility(View.VISIBLE);
    }

    public final void updateButtons() {
        swipeRefresh.setRefreshing(refreshing);
        refreshButton.setEnabled(!refreshing);
        refreshButton.setAlpha(refreshing ? 0.4f : 1f);
        if (resetButton != null) {
            // The reset row's enabled state and alpha follow the same check, so it dims to 0.4
            // whenever no reset is possible.
            resetButton.setEnabled(hasUnconfirmedDevices());
            resetButton.setAlpha(hasUnconfirmedDevices() ? 1f : 0.4f);
        }
    }

    public final int dp(float value) {
        // Converts dp to pixels and rounds. For example, at density 2.75, dp(16) = round(44.0) =
        // 44 px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout createCard(View... rows) {
        LinearLayout card = createColumn();
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(cardColor);
        cardBackground.setCornerRadius(dp(10));
        card.setBackground(cardBackground);
        card.setClipToOutline(true);
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                View divider = new View(getContext());
                /* Inset divider between rows. */
                divider.setBackgroundColor(dark ? 0xFF36373A : 0xFFDEDEE2);
                // The hairline is at least 1 px. For example, at density 0.75, dp(0.5f) rounds
                // 0.375 to 0, and the max lifts it to 1.
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f)));
                dividerParams.setMarginStart(dp(54));
                card.addView(divider, dividerParams);
            }
            card.addView(rows[i], new LinearLayout.LayoutParams(-1, -2));
        }
        return card;
    }

    public final LinearLayout.LayoutParams topMarginParams(int topMargin) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the top margin is converted
        // from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topMargin);
        return params;
    }

}
