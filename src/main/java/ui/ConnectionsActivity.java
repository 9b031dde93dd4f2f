/*
 * Builds the activity's whole interface in code and redraws it from each AppState the view model
 * pushes. render turns a state into a screen key, and only when that key changes does it drop the
 * body's view and build a new one through buildScreen, buildPage and the page builders. Those
 * builders store the adapters and views they create in fields. updateLists feeds those fields on
 * every state, so lists and counters follow the state without losing scroll positions. Colours are
 * picked once from the night-mode setting at construction, and the rest are shared helpers for
 * text formatting, views, drawables and layout parameters that the listeners and adapters of
 * app.ui call back into.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ServerLogoLoader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.UpdateCheckJob;
import app.callbacks.DiagnosticsExportTask;
import app.dispatch.TaggedDispatcher;
import app.callbacks.ClampedLimitConsumer;
import app.callbacks.MainViewModel;
import app.ui.AccountClickListener;
import app.ui.ActionClickListener;
import app.ui.ActionRunnable;
import app.ui.ButtonGroupClickListener;
import app.ui.CallbackTextWatcher;
import app.ui.CheckChangeListener;
import app.ui.ErrorCallback;
import app.ui.ToggleStateUpdater;
import app.ui.ClickAction;
import app.ui.ConnectionAdapter;
import app.ui.ConnectionClickListener;
import app.ui.DialogOptionListener;
import app.ui.DomainSelectionConsumer;
import app.ui.IconDrawable;
import app.ui.IconType;
import app.ui.LongClickConsumer;
import app.ui.MainClickListener;
import app.ui.PeerListAdapter;
import app.ui.RefreshHandler;
import app.ui.RouteListAdapter;
import app.ui.RunnableClickListener;
import app.ui.ScrollPositionListener;
import app.ui.ServerDialogClickListener;
import app.ui.ServerListAdapter;
import app.ui.ServerListScrollListener;
import app.ui.StringSetter;
import app.ui.TabSelectListener;
import app.ui.ToggleListener;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import app.vpn.task.DispatchTask;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlan;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan;

import emoji.support.TaskRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The root view of NthbeActivity, built in code: it renders the state the view model pushes
 * (consent, loading, sign-in form, device limit, recovery, busy, the nine pages and the notice
 * and prompt overlays) and holds the shared helpers that the page builders of app.ui call.
 */
public final class ConnectionsActivity extends FrameLayout {
    /**
     * Static colours are the same in light and dark mode; the mode-dependent ones are the instance
     * fields set in the constructor.
     */
    public static final int ACTIVE_COLOR = 0xFFCC7030;
    public static final int COLOR_CONNECTED = 0xFF30D158;
    public static final int COLOR_NEGOTIATING = 0xFFFF9F0A;
    public static final int COLOR_SECONDARY = 0xFF8E8E93;
    public static final int COLOR_HINT = 0xFFAEAEB2;
    public static final int COLOR_PROXY = 0xFF0A84FF;
    public static final int COLOR_REJECT = 0xFFFF453A;
    public static final int COLOR_DEVICE = 0xFFBF5AF2;
    public static final int COLOR_UNKNOWN = 0xFF8E8E93;
    public static final int ICON_COLOR = 0xFFCC7030;
    public static final int ERROR_COLOR = 0xFFFF3B30;
    public static final int STATUS_TEXT_COLOR = 0xFFFF9F0A;
    public static final int colorOk = 0xFF30D158;
    public static final int colorWarn = 0xFFFF9F0A;
    public static final int colorDanger = 0xFFFF453A;
    public static final int colorText = 0xFF8E8E93;
    /** Style token of button(int, int): the filled accent button. */
    public static final int primaryStyle = 1;

    /**
     * Its target is cast to NthbeActivity to reach the view model, as the capture page's load-more
     * button and the plans page's load-more row do; several listeners and callbacks also receive
     * it.
     */
    public final TaggedDispatcher dispatcher;
    /**
     * render uses it to post the update dialog task to the main looper rather than running the
     * task inside render.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once in the constructor, so the colours below stay fixed for this view's life; showing
     * a changed night mode takes a new instance.
     */
    public final boolean dark;
    public final int textColor;
    public final int colorBody;
    public final int cardColor;
    public final int backgroundColor;
    public final int colorBorder;
    public final int accentColor = ACTIVE_COLOR;
    public final int iconFill;
    public final int iconTint;

    /**
     * The state of the last render call; dismiss, showGeoIpEditor, buildDialogContent and the
     * capture filter button read it later.
     */
    public AppState state;
    /**
     * The previous rendered state: while null it forces render to build a screen, and its
     * lastMessage tells a new error from a repeated one.
     */
    public AppState lastRendered;
    public Dialog devicesDialog;
    public Dialog activeDialog;
    public Dialog pendingDialog;
    public Dialog updateDialog;
    public Map loadedEntries = new TreeMap();
    public boolean entriesLoaded;
    public boolean loading;
    public Object cachedPlans;
    public long selectedServerId = -1L;
    /**
     * toggleEnabled, selectedValue and selectedCountry are working copies for the GeoIP form:
     * showGeoIpEditor fills them from the state, the form's controls change them, and Save submits
     * them.
     */
    public boolean toggleEnabled;
    public boolean signUpMode;
    public boolean refreshPending;
    /**
     * Set back to 0 by prepareList so that the next page starts at its top; the row pages hand
     * this view to ScrollPositionListener.
     */
    public int scrollY;
    public int selectedValue;
    /**
     * Shown by buildForm below the fields; render sets it when a state carries a new lastMessage.
     */
    public String errorMessage = "";
    /**
     * These inputs are passed to the form fields as their initial text, so what was typed survives
     * a rebuilt form.
     */
    public String usernameInput = "";
    public String passwordInput = "";
    public String passwordConfirmInput = "";
    public String selectedCountry = "";
    public Screen backTarget = Screen.OVERVIEW;
    public View statusRow;
    public View detailRow;
    /**
     * updateLists copies this into statusView; an empty text hides the view.
     */
    public String statusText = "";
    public TextView statusView;

    /** The view of the screen rendered last and the key it was built for. */
    public final FrameLayout body;
    /**
     * screenKey never returns an empty string, so setting this to "" makes the next render rebuild
     * the screen.
     */
    public String shownKey = "";
    public PopupMenu menu;
    /**
     * The lastError the user closed; noticeOf hides a notice only while it equals this, so a
     * different error shows again.
     */
    public String dismissedNotice;
    /**
     * These adapters and views are non-null only while their page is the one built; buildPage
     * clears them all, and the page builder then sets the ones its page uses.
     */
    public ServerListAdapter serverAdapter;
    public ConnectionAdapter connectionAdapter;
    public RouteListAdapter routeAdapter;
    public PeerListAdapter peerAdapter;
    /** The capture page's load-more button, shown while the engine holds more records. */
    public Button loadMore;
    /** The traffic page's column, whose rows follow each state's reading. */
    public LinearLayout trafficColumn;
    /**
     * Created by the first bindIcon call that has a URL.
     */
    public ServerLogoLoader iconLoader;

    public ConnectionsActivity(NthbeActivity activity, TaggedDispatcher dispatcher) {
        super(activity);
        this.dispatcher = dispatcher;
        this.dark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Each mode-dependent colour has a dark and a light value, chosen here once.
        this.textColor = dark ? 0xFFFFFFFF : 0xFF1C1C1E;
        this.colorBody = dark ? 0xFFADADAD : 0xFF636369;
        this.cardColor = dark ? 0xFF252629 : 0xFFFFFFFF;
        this.backgroundColor = dark ? 0xFF0E0F11 : 0xFFF2F2F7;
        this.colorBorder = dark ? 0xFF36373A : 0xFFDEDEE2;
        this.iconFill = dark ? 0xFF1C1D20 : 0xFFF7F7FA;
        this.iconTint = dark ? 0xFFADADAD : 0xFF636369;
        setBackgroundColor(backgroundColor);
        // body holds one screen view at a time; render and showMessage replace its children.
        body = new FrameLayout(activity);
        addView(body, new FrameLayout.LayoutParams(-1, -1));
        // The loading message shows until the first render, and since lastRendered is still null
        // then, that render builds a screen whatever the key.
        showMessage(text(R.string.loading), true);
    }

    /* ── State ─────────────────────────────────────────────────────────────────────── */

    /**
     * Shows the given state. The screen is rebuilt when what it shows changes (another page or
     * form); otherwise only the lists and texts of the shown page are refreshed.
     */
    public final void render(AppState appState) {
        // Stored first because the builders and the posted dialog task may read state.
        this.state = appState;
        // A new error message of the state (lastMessage) is shown on the form until the next one.
        String error = appState.lastMessage;
        // Only a message that differs from the previous state's counts as new; the same text in
        // consecutive states neither sets errorMessage again nor forces a rebuild, and a null
        // message leaves the old one in place.
        if (error != null && (lastRendered == null || !error.equals(lastRendered.lastMessage))) {
            errorMessage = error;
            // Clearing shownKey forces the rebuild that puts the message onto the form.
            shownKey = "";
        }
        String key = screenKey(appState);
        // A new key means a different screen, so the old view is dropped; the same key keeps the
        // built view and its scroll positions.
        if (!key.equals(shownKey) || lastRendered == null) {
            shownKey = key;
            body.removeAllViews();
            body.addView(buildScreen(appState, key), new FrameLayout.LayoutParams(-1, -1));
        }
        // Runs after any rebuild, so adapters just created by the builders get their data in the
        // same call.
        updateLists(appState);
        // A found update that is to be prompted (appUpdatePrompt) gets its dialog (DispatchTask 21).
        if (appState.appUpdatePrompt && appState.updateInfo != null) mainHandler.post(new DispatchTask(this, 21, appState.updateInfo));
        // Set last so that the comparisons above saw the state before this one.
        lastRendered = appState;
    }

    /**
     * The order of the checks is their priority: consent before loading, loading before the device
     * limit, and so on; a page key is only reached with a profile, so page builders read s.profile
     * without a null check.
     */
    public final String screenKey(AppState s) {
        // AppState's names: running = consent required, autoStart = account loading, hasError =
        // device limit, notified = recovery pending, profile = the session, loading = busy.
        if (s.running) return "consent";
        if (s.autoStart) return "loading";
        if (s.hasError) return "limit";
        if (s.notified) return "recovery";
        // Without a profile, the sign-up flag picks between the two forms. Below, an overview that
        // is not busy and has no notice gives "page:OVERVIEW::" followed by its status; the notice
        // text is itself part of the key, so dismissing or changing it rebuilds the page.
        if (s.profile == null) return signUpMode ? "signup" : "signin";
        // The overview's connect control shows the VPN state, the settings page whether
        // notifications are on (visible), the policy page the per-app routing its rows act on and
        // the mesh page's switch the mesh setting, so a change of one builds the page again.
        return "page:" + s.screen + (s.loading ? ":busy" : "") + ":" + noticeOf(s)
                + (s.screen == Screen.OVERVIEW ? ":" + s.status : s.screen == Screen.SETTINGS ? ":" + s.visible : "")
                + (s.screen == Screen.CAPTURE ? ":" + s.connectionFilter : "")
                + (s.screen == Screen.POLICY ? ":" + s.policy.mode + s.policy.apps : s.screen == Screen.MESH ? ":" + s.platform.enabled : "");
    }

    public final View buildScreen(AppState s, String key) {
        // Every key screenKey can return is handled here, and all "page:" keys fall to the
        // default.
        switch (key) {
            case "consent":
                return buildMessage(R.string.screen_consent_title, R.string.screen_consent_message,
                        R.string.screen_consent_accept, new MainClickListener(this, 3),
                        R.string.screen_privacy_policy, new MainClickListener(this, 2));
            case "loading":
                return buildProgress(text(R.string.loading));
            case "limit":
                return buildMessage(R.string.reset_devices, R.string.reset_devices_message,
                        R.string.reset_devices_confirm, new MainClickListener(this, 19),
                        R.string.screen_sign_in, new MainClickListener(this, 15));
            case "recovery":
                // Recovery passes no second listener, so buildMessage adds no second button and
                // never reads the 0 title.
                return buildMessage(R.string.screen_recovery_title, R.string.screen_recovery_message,
                        R.string.retry, new MainClickListener(this, 5), 0, null);
            case "signin":
            case "signup":
                // Both form keys build the same form, which differs only in the confirm field and
                // the button texts.
                return buildForm(key.equals("signup"));
            default:
                return buildPage(s);
        }
    }

    /** Lists are fed on every state; the page views keep their scroll positions. */
    public final void updateLists(AppState s) {
        // Adapters receive new lists by field assignment followed by a full notifyDataSetChanged.
        if (serverAdapter != null) {
            serverAdapter.servers = s.routes;
            serverAdapter.notifyDataSetChanged();
            serverAdapter.setFooterState(s.locked, s.online);
        }
        if (connectionAdapter != null) {
            // A state without traffic shows an empty list rather than keeping the previous one.
            connectionAdapter.items = s.traffic == null ? Collections.emptyList() : s.traffic.entries;
            connectionAdapter.notifyDataSetChanged();
        }
        if (loadMore != null) {
            // More records are held (more) and the page is full, up to the engine's 256.
            boolean more = s.traffic != null && s.traffic.more && s.traffic.entries.size() >= s.limit && s.limit < 256;
            // With limit 100, 100 records held and more set, the button shows; with 80 records
            // against limit 100, or at limit 256, it hides.
            loadMore.setVisibility(more ? VISIBLE : GONE);
        }
        if (routeAdapter != null) {
            // The rules are filtered by the rule search on every state, so both typing and new
            // rules narrow the list; counters sets the adapter's sort mode.
            routeAdapter.routes = rulesMatching(s.summary.rules, s.note);
            routeAdapter.sortMode = s.counters;
            routeAdapter.notifyDataSetChanged();
        }
        if (peerAdapter != null) {
            List<MeshPeer> peers = new ArrayList<>();
            // Only MeshPeer items of the mesh list are shown; any other item is skipped.
            for (Object item : s.platform.meshes) {
                if (item instanceof MeshPeer) peers.add((MeshPeer) item);
            }
            peerAdapter.peers = peers;
            peerAdapter.recent = s.routedApps;
            peerAdapter.notifyDataSetChanged();
        }
        if (statusView != null) {
            statusView.setText(statusText);
            // Hidden while statusText is empty, so that no blank line takes space.
            statusView.setVisibility(statusText.isEmpty() ? GONE : VISIBLE);
        }
        if (trafficColumn != null) {
            // The runtime snapshot holds the upload total in uploadBytes and the download total in
            // downloadBytes; the rate holds upload and download per second.
            long upload = s.traffic == null ? 0L : s.traffic.uploadBytes;
            long download = s.traffic == null ? 0L : s.traffic.downloadBytes;
            // The traffic rows are rebuilt from scratch on each state rather than updated in
            // place.
            trafficColumn.removeAllViews();
            addRows(trafficColumn, R.string.capture_traffic,
                    new int[]{R.string.capture_download, R.string.capture_upload, R.string.capture_total},
                    new String[]{formatBytes(download), formatBytes(upload), formatBytes(download + upload)});
            addRows(trafficColumn, R.string.screen_rates,
                    new int[]{R.string.capture_download, R.string.capture_upload},
                    new String[]{formatBytes(s.rate.downloadBytesPerSecond) + "/s", formatBytes(s.rate.uploadBytesPerSecond) + "/s"});
        }
    }

    /** The rule search (AppState.note): lines whose text or section holds it, ignoring case. */
    public static List<RuleLine> rulesMatching(List rules, String search) {
        // A null or blank search matches every rule. The query is trimmed and lower-cased once,
        // then compared against the lower-cased raw line, key and section, so " Ads " finds a rule
        // whose raw text holds "ADS".
        String query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<RuleLine> matching = new ArrayList<>();
        for (Object item : rules) {
            // Each element must be a RuleLine; any other object fails the cast.
            RuleLine rule = (RuleLine) item;
            if (query.isEmpty() || rule.raw.toLowerCase(Locale.ROOT).contains(query)
                    || rule.key.toLowerCase(Locale.ROOT).contains(query)
                    || rule.section.toLowerCase(Locale.ROOT).contains(query)) matching.add(rule);
        }
        return matching;
    }

    public final String noticeOf(AppState s) {
        // lastError is the notice, and it reads as none when null or when it equals the one the
        // user dismissed; the result is part of the page key.
        String notice = s.lastError;
        return notice == null || notice.equals(dismissedNotice) ? "" : notice;
    }

    /** Why the connect button cannot start the tunnel: no active plan, or no server picked. */
    public static NthbeTunnelPlan.StartBlock blockingReason(AppState s) {
        // The first argument is always true here; with no profile, both other arguments are false.
        return NthbeTunnelPlan.startBlock(true, s.profile != null && s.profile.enabled,
                s.profile != null && s.profile.kind != null);
    }

    /* ── Screens ───────────────────────────────────────────────────────────────────── */

    public final View buildProgress(String message) {
        // Also used with an empty message as buildPage's busy overlay.
        LinearLayout column = newColumn();
        column.setGravity(Gravity.CENTER);
        column.addView(new ProgressBar(getContext()), trailingParams());
        TextView label = subtitleText(message, 14, colorBody, false);
        label.setGravity(Gravity.CENTER);
        column.addView(label, wrapParams());
        return column;
    }

    public final void showMessage(String message, boolean progress) {
        // Replaces the body without touching shownKey or lastRendered; at construction
        // lastRendered is null, so the first render replaces this message.
        body.removeAllViews();
        body.addView(progress ? buildProgress(message) : subtitleText(message, 14, colorBody, false),
                new FrameLayout.LayoutParams(-1, -1));
    }

    public final View buildMessage(int title, int message, int action, View.OnClickListener onAction,
            int second, View.OnClickListener onSecond) {
        LinearLayout column = newColumn();
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(28), dp(24), dp(28), dp(24));
        column.addView(label(text(title), 22, textColor, 600), wrapParams());
        TextView messageView = subtitleText(text(message), 15, colorBody, false);
        LinearLayout.LayoutParams messageParams = wrapParams();
        messageParams.topMargin = dp(12);
        column.addView(messageView, messageParams);
        column.addView(actionButton(action, onAction, true), buttonParams());
        // The second button appears only when a listener is given; only then is its title read.
        if (onSecond != null) column.addView(actionButton(second, onSecond, false), buttonParams());
        return column;
    }

    /** The sign-in or register form; each field writes its text back through StringSetter. */
    public final View buildForm(boolean signUp) {
        LinearLayout column = newColumn();
        column.setPadding(dp(28), dp(48), dp(28), dp(24));
        column.addView(label(text(signUp ? R.string.screen_register : R.string.screen_sign_in), 26, textColor, 700), wrapParams());
        column.addView(formField(R.string.screen_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, usernameInput, 1), buttonParams());
        column.addView(formField(R.string.screen_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, passwordInput, 2), buttonParams());
        if (signUp) {
            column.addView(formField(R.string.screen_password_confirm, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, passwordConfirmInput, 3), buttonParams());
        }
        // The error line is added only when errorMessage holds text, and it stays on later
        // rebuilds until render sets a newer message.
        if (!errorMessage.isEmpty()) {
            column.addView(subtitleText(errorMessage, 13, ERROR_COLOR, false), buttonParams());
        }
        column.addView(actionButton(signUp ? R.string.screen_register : R.string.screen_sign_in, new MainClickListener(this, 18), true), buttonParams());
        column.addView(actionButton(signUp ? R.string.screen_have_account : R.string.screen_no_account,
                new MainClickListener(this, signUp ? 15 : 16), false), buttonParams());
        column.addView(actionButton(R.string.screen_privacy_policy, new MainClickListener(this, 21), false), buttonParams());
        // Wrapped in a ScrollView so that the form can scroll when it is taller than the screen.
        ScrollView scroll = scrollView();
        scroll.addView(column, wrapParams());
        return scroll;
    }

    public final EditText formField(int hint, int inputType, String value, int kind) {
        EditText field = editText(hint, inputType);
        // The text is set before the watcher is added, so the prefill does not pass back through
        // StringSetter; only the user's edits do.
        field.setText(value);
        field.addTextChangedListener(new CallbackTextWatcher(kind, new StringSetter(this, kind)));
        return field;
    }

    /** A signed-in page: a tab bar over the page of state.screen, with the notice and busy overlays. */
    public final View buildPage(AppState s) {
        // Clearing every adapter and view field first means updateLists only touches views of the
        // page being built; buildPageContent or buildRows then sets the ones this page uses.
        serverAdapter = null;
        connectionAdapter = null;
        routeAdapter = null;
        peerAdapter = null;
        loadMore = null;
        statusView = null;
        trafficColumn = null;
        LinearLayout root = newColumn();
        HorizontalScrollView tabScroll = new HorizontalScrollView(getContext());
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = newRow();
        tabs.setPadding(dp(8), dp(8), dp(8), dp(8));
        int[] titles = {R.string.screen_page_overview, R.string.screen_page_servers, R.string.screen_page_policy,
                R.string.screen_page_rules, R.string.screen_page_traffic, R.string.screen_page_capture,
                R.string.screen_page_mesh, R.string.screen_page_plans, R.string.screen_page_settings};
        // Tabs pair titles with Screen.values() by index and stop at the shorter of the two
        // arrays, so the title order must follow the enum's declaration order.
        Screen[] targets = Screen.values();
        for (int i = 0; i < targets.length && i < titles.length; i++) {
            Button tab = button(titles[i], 0);
            boolean selected = targets[i] == s.screen;
            // The selected tab is filled with the accent and given white text; the others stay
            // transparent.
            tab.setBackground(roundedBackground(selected ? ACTIVE_COLOR : Color.TRANSPARENT, Color.TRANSPARENT, 8));
            tab.setTextColor(selected ? Color.WHITE : textColor);
            // Each tab carries its target screen to ConnectionClickListener kind 1.
            tab.setOnClickListener(new ConnectionClickListener(this, 1, targets[i]));
            tabs.addView(tab, trailingParams());
        }
        tabScroll.addView(tabs);
        root.addView(tabScroll, wrapParams());
        String notice = noticeOf(s);
        // The banner shows only when noticeOf finds an undismissed notice; its close button goes
        // to MainClickListener 12.
        if (!notice.isEmpty()) {
            LinearLayout banner = newRow();
            banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.setPadding(dp(16), dp(10), dp(8), dp(10));
            // The fill is the accent at alpha 35 of 255, with an accent border.
            banner.setBackground(roundedBackground(withAlpha(ACTIVE_COLOR, 35), ACTIVE_COLOR, 10));
            banner.addView(subtitleText(notice, 14, textColor, false), new LinearLayout.LayoutParams(0, -2, 1));
            ImageButton close = iconButton(IconType.CLOSE, R.string.close, textColor);
            close.setOnClickListener(new MainClickListener(this, 12));
            banner.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout.LayoutParams bannerParams = wrapParams();
            bannerParams.setMargins(dp(12), 0, dp(12), dp(8));
            root.addView(banner, bannerParams);
        }
        FrameLayout pageFrame = new FrameLayout(getContext());
        pageFrame.addView(buildPageContent(s), new FrameLayout.LayoutParams(-1, -1));
        // While busy, a translucent overlay at alpha 200 covers the page, and being clickable it
        // takes the taps that would otherwise reach the page beneath.
        if (s.loading) {
            View busy = buildProgress("");
            busy.setBackgroundColor(withAlpha(backgroundColor, 200));
            busy.setClickable(true);
            pageFrame.addView(busy, new FrameLayout.LayoutParams(-1, -1));
        }
        // Height 0 with weight 1 gives the page all the height left below the tabs and the banner.
        root.addView(pageFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    public final View buildPageContent(AppState s) {
        switch (s.screen) {
            case SERVERS: {
                // The current server's id goes to the adapter, or -1 when the profile has no kind.
                serverAdapter = new ServerListAdapter(this, s.routes, s.profile.kind == null ? -1L : s.profile.kind.getId());
                // Servers get pull-to-refresh kind 2 and the paging scroll listener.
                return list(serverAdapter, 2, true);
            }
            case RULES: {
                LinearLayout column = newColumn();
                LinearLayout actions = newRow();
                actions.addView(actionButton(R.string.screen_add_rule, new MainClickListener(this, 6), false), trailingParams());
                actions.addView(actionButton(R.string.final_rule_title, new RunnableClickListener(new ClickAction(this, 1), 0), false), trailingParams());
                // The GeoIP button opens showGeoIpEditor directly, which reads the state field at
                // tap time.
                actions.addView(actionButton(R.string.geoip_title, v -> showGeoIpEditor(), false), trailingParams());
                column.addView(actions, wrapParams());
                // The search field starts with the stored rule search (note) and reports with kind
                // 1.
                column.addView(searchField(R.string.screen_search_rules, s.note, 1), buttonParams());
                routeAdapter = new RouteListAdapter(this);
                // A refreshKind of -1 leaves the rules list without pull-to-refresh.
                column.addView(list(routeAdapter, -1, false), new LinearLayout.LayoutParams(-1, 0, 1));
                return column;
            }
            case CAPTURE: {
                LinearLayout column = newColumn();
                LinearLayout actions = newRow();
                actions.setGravity(Gravity.CENTER_VERTICAL);
                Switch capture = new Switch(getContext());
                capture.setText(R.string.screen_capture_enabled);
                // The capture switch shows s.pending, and a change goes to ToggleListener 0.
                capture.setChecked(s.pending);
                styleSwitch(capture);
                capture.setOnCheckedChangeListener(new ToggleListener(this, 0));
                actions.addView(capture, new LinearLayout.LayoutParams(0, -2, 1));
                actions.addView(actionButton(R.string.screen_filter,
                        v -> new ConnectionClickListener(this, 6, state).onClick(v), false), trailingParams());
                actions.addView(actionButton(R.string.screen_export, new MainClickListener(this, 14), false), trailingParams());
                column.addView(actions, wrapParams());
                // The filter menu reads the state shown when it opens. The capture mode: recent,
                // active or DNS records (ConnectionClickListener 7).
                LinearLayout modes = newRow();
                int[] modeTitles = {R.string.capture_mode_recent, R.string.capture_mode_active, R.string.capture_mode_dns};
                for (ConnectionFilter mode : ConnectionFilter.values()) {
                    // Titles are picked by the filter's ordinal, so ConnectionFilter must keep
                    // three values in the order recent, active, DNS.
                    Button tab = button(modeTitles[mode.ordinal()], 0);
                    boolean selected = mode == s.connectionFilter;
                    tab.setBackground(roundedBackground(selected ? ACTIVE_COLOR : Color.TRANSPARENT, Color.TRANSPARENT, 8));
                    tab.setTextColor(selected ? Color.WHITE : colorBody);
                    tab.setOnClickListener(new ConnectionClickListener(this, 7, mode));
                    modes.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
                }
                column.addView(modes, wrapParams());
                // The capture search starts with s.query and reports with kind 0.
                column.addView(searchField(R.string.screen_search_capture, s.query, 0), buttonParams());
                connectionAdapter = new ConnectionAdapter(this);
                column.addView(list(connectionAdapter, -1, false), new LinearLayout.LayoutParams(-1, 0, 1));
                // At tap time this reads the limit from the view model's current state, posts a
                // ClampedLimitConsumer built from it, then asks for a refresh with no delay.
                loadMore = actionButton(R.string.screen_load_more, v -> {
                    MainViewModel model = ((NthbeActivity) dispatcher.target).viewModel;
                    model.postToMain(new ClampedLimitConsumer(model.currentState().limit));
                    model.scheduleRefresh(0L);
                }, false);
                // Starts hidden; updateLists shows it when more records are held and the page is
                // full.
                loadMore.setVisibility(GONE);
                column.addView(loadMore, buttonParams());
                return column;
            }
            case MESH: {
                LinearLayout column = newColumn();
                LinearLayout actions = newRow();
                actions.setGravity(Gravity.CENTER_VERTICAL);
                Switch mesh = new Switch(getContext());
                mesh.setText(R.string.screen_page_mesh);
                // The switch mirrors platform.enabled, which is part of the MESH key, so a change
                // of the setting rebuilds the page with the switch in its new position.
                mesh.setChecked(s.platform.enabled);
                styleSwitch(mesh);
                mesh.setOnCheckedChangeListener(new ToggleListener(this, 1));
                actions.addView(mesh, new LinearLayout.LayoutParams(0, -2, 1));
                actions.addView(actionButton(R.string.mesh_device_name, new MainClickListener(this, 8), false), trailingParams());
                actions.addView(actionButton(R.string.mesh_refresh, new MainClickListener(this, 7), false), trailingParams());
                column.addView(actions, wrapParams());
                peerAdapter = new PeerListAdapter(this);
                column.addView(list(peerAdapter, -1, false), new LinearLayout.LayoutParams(-1, 0, 1));
                return column;
            }
            case SETTINGS:
                // The settings page is the same list as the more dialog, built with page true and
                // no dialog, so it has no close button.
                return buildDialogContent(true, null);
            default:
                return buildRows(s);
        }
    }

    /** A page's search field: its text goes to ErrorCallback (kind 0 the capture, 1 the rules). */
    public final EditText searchField(int hint, String text, int kind) {
        EditText field = editText(hint, InputType.TYPE_CLASS_TEXT);
        field.setSingleLine(true);
        // As in formField, the text is set before the watcher is attached, so the initial text is
        // not reported.
        field.setText(text);
        // The watcher gets kind + 1, so it sees 1 for the capture search and 2 for the rules
        // search, while ErrorCallback gets the plain kind.
        field.addTextChangedListener(new CallbackTextWatcher(kind + 1, new ErrorCallback(dispatcher, kind)));
        return field;
    }

    /** A RecyclerView for the page lists; refreshKind gives it pull-to-refresh (RefreshHandler). */
    public final View list(RecyclerView.Adapter adapter, int refreshKind, boolean paged) {
        RecyclerView recycler = new RecyclerView(getContext());
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(manager);
        recycler.setPadding(dp(12), 0, dp(12), dp(12));
        // With clip-to-padding off, rows scroll through the bottom padding instead of being cut at
        // it.
        recycler.setClipToPadding(false);
        recycler.setAdapter(adapter);
        // Only paged lists get ServerListScrollListener, which also receives the layout manager.
        if (paged) recycler.addOnScrollListener(new ServerListScrollListener(this, manager));
        // A negative refreshKind returns the bare list; otherwise the list is wrapped in a
        // SwipeRefreshLayout whose handler gets the layout and the kind.
        if (refreshKind < 0) return recycler;
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(getContext());
        refresh.addView(recycler, new ViewGroup.LayoutParams(-1, -1));
        refresh.setOnRefreshListener(new RefreshHandler(this, refresh, refreshKind));
        return refresh;
    }

    /** OVERVIEW, POLICY, TRAFFIC and PLANS: scrolling cards of rows. */
    public final View buildRows(AppState s) {
        LinearLayout column = newColumn();
        column.setPadding(dp(16), dp(8), dp(16), dp(24));
        switch (s.screen) {
            case OVERVIEW: {
                // statusView is created here so that updateLists can change its text without a
                // rebuild.
                statusView = subtitleText(statusText, 13, STATUS_TEXT_COLOR, false);
                statusView.setVisibility(statusText.isEmpty() ? GONE : VISIBLE);
                column.addView(statusView, wrapParams());
                column.addView(actionButton(R.string.screen_menu, new RunnableClickListener(new ClickAction(this, 11), 0), false), trailingParams());
                boolean running = s.status == ConnectionState.RUNNING;
                boolean connecting = s.status == ConnectionState.CONNECTING;
                // RUNNING shows disconnect, CONNECTING shows connecting, and any other status
                // shows connect; status is part of the overview key, so the label changes through
                // a rebuild.
                Button connect = button(running ? R.string.screen_disconnect : connecting
                        ? R.string.screen_connecting : R.string.screen_connect, primaryStyle);
                connect.setOnClickListener(new MainClickListener(this, 17));
                connect.setMinHeight(dp(56));
                column.addView(connect, buttonParams());
                // The server row shows the chosen kind's name or nothing, and the devices row
                // shows the profile name.
                column.addView(createSection(
                        row(R.string.screen_page_servers, s.profile.kind == null ? "" : s.profile.kind.getName(), new MainClickListener(this, 22)),
                        row(R.string.line_dialog_title, "", new MainClickListener(this, 9)),
                        row(R.string.screen_page_plans, "", new MainClickListener(this, 25)),
                        row(R.string.devices_title, s.profile.name, new MainClickListener(this, 24))), buttonParams());
                break;
            }
            case POLICY: {
                OutboundMode[] modes = OutboundMode.values();
                AppRoutingMode[] appModes = {AppRoutingMode.ONLY, AppRoutingMode.EXCEPT};
                // One slot per outbound mode, one for the app-rules header, two for the per-app
                // modes and one per picked app: with 3 apps, that is the mode count plus 6.
                View[] rows = new View[modes.length + 1 + appModes.length + s.policy.apps.size()];
                for (int i = 0; i < modes.length; i++) {
                    // The current mode's row carries the "current" text; the others carry an empty
                    // value.
                    rows[i] = row(modeTitle(modes[i]), modes[i] == s.outboundMode ? text(R.string.line_current) : "",
                            new ConnectionClickListener(this, 8, modes[i]));
                }
                rows[modes.length] = row(R.string.app_rules_title, "", new ConnectionClickListener(this, 5, s.policy));
                // The per-app routing: its mode (only the picked apps, or all but them) and the
                // picked apps, each removed by a tap.
                for (int i = 0; i < appModes.length; i++) {
                    // Per-app mode rows start right after the modes and the header.
                    rows[modes.length + 1 + i] = row(appModes[i] == AppRoutingMode.ONLY ? R.string.app_rules_hint_only
                            : R.string.app_rules_hint_except, appModes[i] == s.policy.mode ? text(R.string.line_current) : "",
                            new ActionClickListener(this, s.policy, appModes[i], 1));
                }
                for (int i = 0; i < s.policy.apps.size(); i++) {
                    String app = (String) s.policy.apps.get(i);
                    // App rows have no title, so the remove text fills the row from its start; a
                    // tap passes the app to ActionClickListener.
                    rows[modes.length + 1 + appModes.length + i] = row(0,
                            getResources().getString(R.string.app_rules_remove, app), new ActionClickListener(this, s.policy, app));
                }
                column.addView(createSection(rows), wrapParams());
                break;
            }
            case TRAFFIC: {
                // Its rows are written by updateLists, on this state and each one after it.
                trafficColumn = column;
                break;
            }
            default: {
                // The plans read so far, each opening its own checkout (AccountClickListener); Load
                // more asks for the next page until the last one came (expanded).
                List plans = s.entries;
                // Load more is offered once plans have been checked and not all of them have been
                // read (expanded).
                boolean more = s.checked && !s.expanded;
                // Rows are the plans, then load more if offered, then buy last: with 3 plans and
                // more, that is 5 slots, with load more at 3 and buy at 4; without more, buy takes
                // the slot right after the plans.
                View[] rows = new View[plans.size() + (more ? 2 : 1)];
                for (int i = 0; i < plans.size(); i++) {
                    NthbePlan plan = (NthbePlan) plans.get(i);
                    // Each plan row shows name and price joined, or whichever one is present, or
                    // "-".
                    rows[i] = row(0, joinNonEmpty(plan.name, plan.price), new AccountClickListener(this, plan, 0));
                }
                if (more) rows[plans.size()] = row(R.string.screen_load_more, "",
                        v -> ((NthbeActivity) dispatcher.target).viewModel.fetchPlans(false));
                rows[rows.length - 1] = row(R.string.screen_buy, "", new MainClickListener(this, 20));
                column.addView(createSection(rows), wrapParams());
                break;
            }
        }
        ScrollView scroll = scrollView();
        scroll.addView(column, wrapParams());
        // Each row page reports its scroll to ScrollPositionListener.
        scroll.setOnScrollChangeListener(new ScrollPositionListener(this));
        return scroll;
    }

    public final int modeTitle(OutboundMode mode) {
        // Any mode other than DIRECT, GLOBAL and APP_RULES gets the rule description.
        return mode == OutboundMode.DIRECT ? R.string.mode_direct_description : mode == OutboundMode.GLOBAL
                ? R.string.mode_global_description : mode == OutboundMode.APP_RULES
                ? R.string.mode_app_rules_description : R.string.mode_rule_description;
    }

    /**
     * The settings list, as the SETTINGS page (page true) or as the full-screen "more" dialog,
     * which gets a close row.
     */
    public final View buildDialogContent(boolean page, Dialog dialog) {
        LinearLayout column = newColumn();
        // The background is set here because the same view also fills a full-screen dialog.
        column.setBackgroundColor(backgroundColor);
        column.setPadding(dp(16), dp(8), dp(16), dp(24));
        // ClickAction codes of the settings rows; 8 (this list as a dialog), 11 (the menu) and
        // the page switches 12, 13 and 14 are reached from the menu and the tabs.
        int[] actions = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10};
        int[] titles = {R.string.screen_page_rules, R.string.final_rule_title, R.string.devices_title,
                R.string.screen_page_plans, R.string.screen_restore_purchases, R.string.language_title,
                R.string.screen_check_update, R.string.feedback_title, R.string.share_diagnostics,
                R.string.redeem_title};
        View[] rows = new View[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Each row runs its ClickAction through RunnableClickListener with argument 0.
            rows[i] = row(titles[i], "", new RunnableClickListener(new ClickAction(this, actions[i]), 0));
        }
        column.addView(createSection(rows), wrapParams());
        // The appearance picker gets the three labels, the current row from appearanceIndex and
        // the stored values -1, 1 and 2 in the same order. The notifications row reads on only
        // when a state exists and its visible flag is set. Sign out asks for confirmation first,
        // and the reset row receives the dialog, which is null on the page.
        column.addView(createSection(
                row(R.string.settings_module_title, "", new RunnableClickListener(new DiagnosticsExportTask(this,
                        new CharSequence[]{text(R.string.language_system), text(R.string.screen_light), text(R.string.screen_dark)},
                        appearanceIndex(), new int[]{-1, 1, 2}), 0)),
                // ActionRunnable: 1 resets the service recovery store, 2 opens the notification settings.
                row(R.string.settings_notifications, text(state != null && state.visible ? R.string.settings_on
                        : R.string.settings_off), new RunnableClickListener(new ActionRunnable(dispatcher, 2), 0)),
                row(R.string.settings_reset_recovery, "", new RunnableClickListener(new ActionRunnable(dispatcher, 1), 0)),
                row(R.string.screen_sign_out, "", v -> confirm(R.string.screen_sign_out, new DialogOptionListener(this, 3))),
                row(R.string.reset_app_title, "", new ConnectionClickListener(this, 3, dialog))), buttonParams());
        // Only the dialog form gets a close button, since the page form passes no dialog.
        if (!page && dialog != null) {
            column.addView(actionButton(R.string.close, v -> dialog.dismiss(), false), buttonParams());
        }
        ScrollView scroll = scrollView();
        scroll.addView(column, wrapParams());
        return scroll;
    }

    /** The row of the stored appearance (system -1, light 1, dark 2) in the appearance picker. */
    public final int appearanceIndex() {
        // The stored value defaults to -1 when absent; 1 and 2 map to their own rows, while -1 and
        // any other value fall to row 0, the system entry.
        int mode = getContext().getSharedPreferences("nthbe_ui", 0).getInt("appearance", -1);
        return mode == 1 ? 1 : mode == 2 ? 2 : 0;
    }

    /**
     * Cancel has no listener and just closes the dialog; OK calls onYes.
     */
    public final void confirm(int title, android.content.DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(getContext()).setTitle(title).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, onYes).show();
    }

    /** The overflow menu of the pages. */
    public final void showMoreOptions() {
        // Closing any open menu first keeps at most one PopupMenu on screen and in the menu field.
        closeMenu();
        menu = new PopupMenu(getContext(), body);
        // Item ids 0 to 3 double as their order in the menu.
        menu.getMenu().add(0, 0, 0, R.string.screen_page_settings);
        menu.getMenu().add(0, 1, 1, R.string.devices_title);
        menu.getMenu().add(0, 2, 2, R.string.screen_page_plans);
        menu.getMenu().add(0, 3, 3, R.string.screen_more);
        menu.setOnMenuItemClickListener(item -> {
            // Item 3 runs ClickAction 8; ids 0, 1 and 2 map to MainClickListener codes 0, 24 and
            // 25, clicked with body as the view.
            if (item.getItemId() == 3) {
                new ClickAction(this, 8).run();
            } else {
                new MainClickListener(this, item.getItemId() == 0 ? 0 : item.getItemId() == 1 ? 24 : 25).onClick(body);
            }
            return true;
        });
        menu.show();
    }

    public final void closeMenu() {
        // The field is cleared so that a second call does nothing.
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
    }

    public final void openAccount() {
        // ClickAction 2 is the same code the settings list's devices row runs.
        new ClickAction(this, 2).run();
    }

    /** Hides the notice; with clear the same notice stays hidden on later states. */
    public final void dismiss(boolean clear) {
        // With no state yet, there is nothing to redraw.
        if (state == null) return;
        // Remembering lastError makes noticeOf return "", and because the notice text is part of
        // the page key, the render below rebuilds the page without its banner.
        if (clear) dismissedNotice = state.lastError;
        render(state);
    }

    /** Before a page switch: the next page starts at its top. */
    public final void prepareList() {
        scrollY = 0;
        closeMenu();
    }

    /** The plan prompt; expired tells an ended plan from a missing one. */
    public final void showSubscriptionPrompt(boolean expired) {
        // A prompt that is already showing is kept, and no second one is stacked on it.
        if (pendingDialog != null && pendingDialog.isShowing()) return;
        pendingDialog = new AlertDialog.Builder(getContext())
                .setTitle(expired ? R.string.screen_plan_expired : R.string.screen_plan_needed)
                .setMessage(R.string.screen_plan_message)
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.screen_page_plans, new DialogOptionListener(this, 0))
                .show();
    }

    /**
     * The rule editor: a type tab group (IP range, keyword, domain), the value field and its error
     * line. draft is the rule being edited, or null for a new one; value prefills the field.
     */
    public final void showServerEditor(RuleLine draft, String value) {
        Dialog dialog = new Dialog(getContext());
        LinearLayout column = newColumn();
        column.setBackgroundColor(cardColor);
        column.setPadding(dp(20), dp(20), dp(20), dp(16));
        column.addView(label(text(draft == null ? R.string.screen_add_rule : R.string.screen_edit_rule), 18, textColor, 600), wrapParams());
        String keyword = draft == null ? "" : draft.getKeyword();
        // type and picked are one-element arrays so that the tab listeners can write the choice
        // that save later reads. A keyword starting with IP-CIDR gives tab 0, DOMAIN-KEYWORD gives
        // tab 2, and anything else, including a new rule's empty keyword, gives tab 1 (domain).
        int[] type = {keyword.startsWith("IP-CIDR") ? 0 : keyword.equals("DOMAIN-KEYWORD") ? 2 : 1};
        // The action is the text after the last comma, taken only when that comma comes after the
        // first one: "DOMAIN,a,DIRECT" gives DIRECT; a line with one comma gives "".
        String action = draft == null || draft.lastComma <= draft.firstComma ? "" : draft.raw.substring(draft.lastComma + 1).trim();
        // DIRECT selects 0 and REJECT selects 2; anything else, including "", selects 1 (PROXY).
        int[] picked = {action.equalsIgnoreCase("DIRECT") ? 0 : action.equalsIgnoreCase("REJECT") ? 2 : 1};
        EditText field = editText(R.string.rule_label_domain, InputType.TYPE_CLASS_TEXT);
        // A new rule starts with the passed value, and an existing one with its argument.
        field.setText(draft == null ? value : draft.getArgument());
        TextView fieldLabel = subtitleText(text(R.string.rule_label_domain), 12, colorBody, false);
        LinearLayout tabs = newRow();
        int[] tabTitles = {R.string.rule_label_ip, R.string.rule_label_domain, R.string.rule_label_keyword};
        for (int i = 0; i < tabTitles.length; i++) {
            Button tab = button(tabTitles[i], 0);
            // Each type tab shares the type array, the field and its label with a TaskRunner.
            tab.setOnClickListener(new TabSelectListener(this, type, i, tabs, new TaskRunner(type, field, fieldLabel, 8)));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Clicking the starting tab runs its listener once, as a tap would, so the initial type is
        // applied before the dialog shows.
        tabs.getChildAt(type[0]).performClick();
        column.addView(tabs, buttonParams());
        // The rule's action, as NthbeKitHelper.buildRule numbers it: 0 DIRECT, 1 PROXY, 2 REJECT.
        LinearLayout actions = newRow();
        int[] actionTitles = {R.string.nthbe_prefs_app_policy_direct, R.string.nthbe_prefs_app_policy_default,
                R.string.nthbe_prefs_app_policy_reject};
        for (int i = 0; i < actionTitles.length; i++) {
            Button tab = button(actionTitles[i], 0);
            tab.setOnClickListener(new TabSelectListener(this, picked, i, actions, null));
            actions.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The same click applies the starting action choice.
        actions.getChildAt(picked[0]).performClick();
        column.addView(actions, buttonParams());
        column.addView(fieldLabel, buttonParams());
        column.addView(field, wrapParams());
        // The error line starts empty and hidden.
        TextView error = subtitleText("", 12, ERROR_COLOR, false);
        error.setVisibility(GONE);
        column.addView(error, wrapParams());
        Button save = button(R.string.save, primaryStyle);
        // Save receives the choices, the field, the error line, the dialog and the draft that
        // tells an edit from an addition.
        save.setOnClickListener(new ServerDialogClickListener(this, type, field, picked, error, dialog, draft));
        column.addView(save, buttonParams());
        dialog.setContentView(column);
        dialog.show();
    }

    /**
     * The GeoIP form: on/off (CheckChangeListener into toggleEnabled), the country
     * (ConnectionClickListener 4 into selectedCountry) and the action (ButtonGroupClickListener
     * into selectedValue: 1 DIRECT, 3 PROXY, 2 REJECT); Save submits them (MainClickListener 10).
     */
    public final void showGeoIpEditor() {
        // Without a state there is no region to edit.
        if (state == null) return;
        com.evvivo.nthbe.android.nthbe.domain.Region region = state.summary.region;
        toggleEnabled = region.enabled;
        int comma = region.countries.indexOf(',');
        // Only the first country of a comma-separated list is edited: "DE,FR" gives "DE", and a
        // list without commas is taken whole.
        selectedCountry = comma < 0 ? region.countries : region.countries.substring(0, comma);
        selectedValue = region.action;
        LinearLayout column = newColumn();
        column.setPadding(dp(20), dp(8), dp(20), 0);
        Switch enabled = new Switch(getContext());
        enabled.setText(R.string.geoip_enabled);
        enabled.setChecked(toggleEnabled);
        styleSwitch(enabled);
        column.addView(enabled, wrapParams());
        Button country = button(R.string.geoip_country, 0);
        // The button shows the flag and name of the country, or its plain title when none is set.
        country.setText(selectedCountry.isEmpty() ? text(R.string.geoip_country) : displayCountry(selectedCountry));
        country.setOnClickListener(new ConnectionClickListener(this, 4, country));
        column.addView(country, buttonParams());
        LinearLayout actions = newRow();
        // values and titles pair by index, so the buttons run DIRECT, PROXY, REJECT while the
        // stored values are 1, 3, 2.
        int[] values = {1, 3, 2};
        int[] titles = {R.string.nthbe_prefs_app_policy_direct, R.string.nthbe_prefs_app_policy_default,
                R.string.nthbe_prefs_app_policy_reject};
        for (int i = 0; i < values.length; i++) {
            Button option = button(titles[i], 0);
            option.setOnClickListener(new ButtonGroupClickListener(this, values, i, actions));
            actions.addView(option, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The stored value picks its button: 3 the second, 2 the third, 1 or anything else the
        // first; clicking it runs ButtonGroupClickListener as a tap would.
        actions.getChildAt(selectedValue == 3 ? 1 : selectedValue == 2 ? 2 : 0).performClick();
        column.addView(actions, buttonParams());
        // The updater runs once right away so that the country and action controls start in line
        // with the switch, and again on each switch change.
        ToggleStateUpdater updater = new ToggleStateUpdater(this, country, true, actions);
        enabled.setOnCheckedChangeListener(new CheckChangeListener(this, updater));
        updater.run();
        // Cancel submits nothing, and the next open refills the working copies from the state;
        // Save submits through MainClickListener 10 with body as the view.
        new AlertDialog.Builder(getContext()).setTitle(R.string.geoip_title).setView(column)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> new MainClickListener(this, 10).onClick(body))
                .show();
    }

    /** A titled card of label/value rows (the capture detail sections and the traffic page). */
    public final void addRows(LinearLayout parent, int title, int[] labels, String[] values) {
        TextView header = headerTitle(title);
        parent.addView(header, buttonParams());
        View[] rows = new View[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Labels and values pair by index, so values needs at least as many entries; the rows
            // get no listener and hence no chevron.
            rows[i] = row(labels[i], values[i], null);
        }
        parent.addView(createSection(rows), wrapParams());
    }

    /** A row of the line chooser: title, detail, and a tap that hands id to the consumer. */
    public final View createChoiceRow(String title, String detail, EntryList index, long id, DomainSelectionConsumer consumer) {
        LinearLayout column = newColumn();
        column.setPadding(dp(24), dp(12), dp(24), dp(12));
        column.addView(label(title, 16, textColor, 500), wrapParams());
        if (!detail.isEmpty()) column.addView(subtitleText(detail, 13, colorBody, false), wrapParams());
        // An id of 0 is never dimmed; any other id is dimmed to 0.48 alpha when the index has no
        // entry for it. The row stays tappable either way.
        boolean unavailable = id != 0L && index.findById(id) == null;
        column.setAlpha(unavailable ? 0.48f : 1f);
        column.setOnClickListener(new LongClickConsumer(consumer, id));
        return column;
    }

    /** Network status rows: value text, green when ok. */
    public final void updateRow(View row, String value, boolean ok) {
        // Views that are not TextViews are left as they are.
        if (row instanceof TextView) {
            ((TextView) row).setText(value);
            ((TextView) row).setTextColor(ok ? COLOR_CONNECTED : colorBody);
        }
    }

    public final void scrollToView(ScrollView scroll, View child) {
        int[] scrollAt = new int[2];
        int[] childAt = new int[2];
        scroll.getLocationInWindow(scrollAt);
        child.getLocationInWindow(childAt);
        // bottom is the child's lower edge measured from the scroll view's top, plus 16 dp. At
        // density 1, a child 700 px down and 150 px tall in an 800 px scroll view gives 866, so
        // the view scrolls 66 px; a child already inside the view causes no scroll.
        int bottom = childAt[1] - scrollAt[1] + child.getHeight() + dp(16);
        if (bottom > scroll.getHeight()) scroll.smoothScrollBy(0, bottom - scroll.getHeight());
    }

    /** Installed apps by package name: {label, icon (none: the generic one), second line (the package)}. */
    public static TreeMap<String, Object[]> loadEntries(Context context) {
        TreeMap<String, Object[]> map = new TreeMap<>();
        PackageManager manager = context.getPackageManager();
        for (ApplicationInfo info : manager.getInstalledApplications(0)) {
            // The app's own package is left out.
            if (info.packageName.equals(context.getPackageName())) continue;
            String label = String.valueOf(info.loadLabel(manager));
            // The icon slot is left null and the second line repeats the package name; the TreeMap
            // keeps the entries sorted by package name.
            map.put(info.packageName, new Object[]{label, null, info.packageName});
        }
        return map;
    }

    /* ── Text ──────────────────────────────────────────────────────────────────────── */

    public final String text(int id) {
        return getResources().getString(id);
    }

    public final String displayCountry(String code) {
        // The name uses the resources' first locale; an unknown code gets an empty name, and the
        // code itself shows after the flag.
        String name = new Locale("", code).getDisplayCountry(getResources().getConfiguration().getLocales().get(0));
        return countryLabel(code) + " " + (name.isEmpty() ? code : name);
    }

    /** The flag of a two-letter country code, or "" for anything else. */
    public static String countryLabel(String code) {
        String country = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // Anything other than exactly two letters after trimming gives "".
        if (country.length() != 2 || !Character.isLetter(country.charAt(0)) || !Character.isLetter(country.charAt(1))) {
            return "";
        }
        // Each letter becomes its regional indicator symbol, counting from U+1F1E6 for A: "de"
        // becomes "DE", then U+1F1E9 and U+1F1EA.
        return new String(Character.toChars(0x1F1E6 + country.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + country.charAt(1) - 'A'));
    }

    public final String filterLabel(RouteAction kind) {
        // Only ALL gets a translated label; other actions show their enum name.
        return kind == RouteAction.ALL ? text(R.string.capture_status_all) : kind.name();
    }

    public final String formatBytes(long bytes) {
        // Below 1024, the count is shown as whole bytes.
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        // Divides by 1024 until the value is under 1024 or the unit is TB: 1536 gives "1.5 KB",
        // 1048576 gives "1.0 MB", and anything past 1024 TB stays in TB.
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /** An elapsedRealtime in ns as the wall-clock time it stands for. */
    public static String formatTime(long elapsedNanos) {
        // The age is elapsedRealtimeNanos minus the timestamp, turned into milliseconds and taken
        // from now: a timestamp 5 s old subtracts 5000 ms from the current time.
        long wall = System.currentTimeMillis() - (android.os.SystemClock.elapsedRealtimeNanos() - elapsedNanos) / 1000000L;
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(wall));
    }

    public final String statusText(SessionSnapshot snapshot) {
        return text(snapshot.active ? R.string.screen_active : R.string.capture_closed);
    }

    public final String routeText(SessionSnapshot snapshot) {
        // A snapshot without a route shows "-".
        return snapshot.route == null ? "-" : filterLabel(snapshot.route);
    }

    public final String detailText(SessionSnapshot snapshot) {
        // An empty app label falls back to the protocol.
        return snapshot.appLabel.isEmpty() ? snapshot.protocol : snapshot.appLabel;
    }

    public static String destinationText(String address, String hostname) {
        // The hostname is shown only when present and different from the address: hostname h with
        // address a gives "h (a)".
        return hostname == null || hostname.isEmpty() || hostname.equals(address) ? address : hostname + " (" + address + ")";
    }

    public static String joinNonEmpty(String first, String second) {
        boolean a = first != null && !first.isEmpty();
        boolean b = second != null && !second.isEmpty();
        // Joins with a middle dot when both are present, otherwise returns the one present,
        // otherwise "-".
        return a && b ? first + " · " + second : a ? first : b ? second : "-";
    }

    /* ── Views ─────────────────────────────────────────────────────────────────────── */

    public final int dp(float value) {
        // Rounds to the nearest pixel: 0.5 dp at density 1.5 is 0.75 px, which gives 1.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout newRow() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public final ScrollView scrollView() {
        ScrollView scroll = new ScrollView(getContext());
        // Fill-viewport stretches short content to the scroll view's full height.
        scroll.setFillViewport(true);
        return scroll;
    }

    public final View newDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(colorBorder);
        return divider;
    }

    /** A rounded card; finishSection puts dividers between the rows added to it. */
    public final LinearLayout createSection(View... rows) {
        LinearLayout card = newColumn();
        // Clipping to the outline makes the rows follow the card's rounded corners.
        card.setBackground(roundedBackground(cardColor, Color.TRANSPARENT, 10));
        card.setClipToOutline(true);
        for (View row : rows) {
            // Null rows are skipped, so dividers only go between rows actually added.
            if (row != null) card.addView(row, wrapParams());
        }
        finishSection(card);
        return card;
    }

    public final void finishSection(LinearLayout card) {
        // Walks from the last child down to index 1 and inserts a divider before each, going
        // backwards so that earlier children keep their indexes; three rows get two dividers, and
        // one row gets none.
        for (int i = card.getChildCount() - 1; i > 0; i--) {
            // The divider is half a dp tall but never under 1 px, and it starts 16 dp in.
            LinearLayout.LayoutParams params = dividerParams(Math.max(1, dp(0.5f)));
            params.setMarginStart(dp(16));
            card.addView(newDivider(), i, params);
        }
    }

    /** A card row: title with a value at the end; a listener makes it tappable. */
    public final View row(int title, String value, View.OnClickListener onClick) {
        LinearLayout row = newRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        // A title of 0 means no title view; the value then takes the row's weight and aligns to
        // the start instead of the end.
        if (title != 0) row.addView(label(text(title), 15, textColor, 400), new LinearLayout.LayoutParams(0, -2, 1));
        if (value != null && !value.isEmpty()) {
            TextView valueView = subtitleText(value, 14, colorBody, false);
            valueView.setGravity(title == 0 ? Gravity.START : Gravity.END);
            row.addView(valueView, title == 0 ? new LinearLayout.LayoutParams(0, -2, 1) : trailingParams());
        }
        // Only a tappable row gets the chevron.
        if (onClick != null) {
            row.setOnClickListener(onClick);
            ImageView chevron = new ImageView(getContext());
            chevron.setImageDrawable(iconDrawable(colorBody, IconType.CHEVRON));
            row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        }
        return row;
    }

    public final TextView subtitleText(String value, float size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // bold maps to weight 600, which typeface turns into the medium face, not bold.
        view.setTypeface(typeface(bold ? 600 : 400));
        return view;
    }

    public final TextView label(String value, float size, int color, int weight) {
        TextView view = subtitleText(value, size, color, false);
        // The typeface from subtitleText is replaced by the one for the given weight.
        view.setTypeface(typeface(weight));
        return view;
    }

    public final TextView headerTitle(int title) {
        // Header titles are upper-cased in the default locale.
        TextView view = label(text(title).toUpperCase(Locale.getDefault()), 12, colorBody, 500);
        view.setPadding(dp(16), dp(8), dp(16), dp(6));
        return view;
    }

    public final EditText editText(int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(textColor);
        field.setHintTextColor(COLOR_HINT);
        field.setTypeface(typeface(400));
        return field;
    }

    /** primaryStyle gives a filled accent button; any other style a plain text button. */
    public final Button button(int title, int style) {
        Button button = new Button(getContext());
        // All-caps is turned off so that titles keep their written case.
        button.setText(title);
        button.setAllCaps(false);
        button.setTypeface(typeface(600));
        // Only a style equal to primaryStyle gives the filled button; any other value gives the
        // plain one.
        boolean primary = style == primaryStyle;
        button.setTextColor(primary ? Color.WHITE : ACTIVE_COLOR);
        button.setBackground(roundedBackground(primary ? ACTIVE_COLOR : Color.TRANSPARENT, Color.TRANSPARENT, 12));
        return button;
    }

    public final Button actionButton(int title, View.OnClickListener onClick, boolean primary) {
        Button button = button(title, primary ? primaryStyle : 0);
        button.setOnClickListener(onClick);
        return button;
    }

    /** A bordered text button with the given text colour. */
    public final View createActionButton(int title, int color) {
        Button button = button(title, 0);
        // Text and border take the given colour, while the fill stays transparent.
        button.setTextColor(color);
        button.setBackground(roundedBackground(Color.TRANSPARENT, color, 10));
        return button;
    }

    public final ImageButton iconButton(IconType icon, int description, int color) {
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(new IconDrawable(getContext(), icon, color));
        button.setContentDescription(text(description));
        // A transparent background drops the default button frame around the icon.
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    public final void styleSwitch(Switch view) {
        view.setTextColor(textColor);
        view.setTypeface(typeface(400));
        // A 48 dp minimum height gives the switch a full-size touch row.
        view.setMinHeight(dp(48));
    }

    /* ── Drawables ─────────────────────────────────────────────────────────────────── */

    public final Drawable roundedBackground(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // A stroke is drawn only for a colour other than Color.TRANSPARENT (0), and it is at least
        // 1 px wide.
        if (stroke != Color.TRANSPARENT) drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    /** An icon at size dp with bounds set, for compound drawables. */
    public final IconDrawable tintedIcon(IconType icon, int color, float size) {
        IconDrawable drawable = new IconDrawable(getContext(), icon, color);
        // The bounds are set here because compound drawables are drawn at the bounds set on them.
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    public final Drawable iconDrawable(int color, IconType icon) {
        return new IconDrawable(getContext(), icon, color);
    }

    /**
     * A server row's logo: loaded from url by the icon loader, the flag text (fallback) showing
     * until it is there or when there is none.
     */
    public final void bindIcon(ImageView view, String url, TextView fallback) {
        // The tag records the url the view was last bound to.
        view.setTag(url);
        // With no url, the image is cleared, the flag text shows, and nothing is loaded.
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            fallback.setVisibility(VISIBLE);
            return;
        }
        if (iconLoader == null) iconLoader = new ServerLogoLoader(getContext());
        // The loader is asked for a 50 by 50 dp image, and UpdateCheckJob gets the url, the view
        // and the fallback.
        iconLoader.load(view, url, new UpdateCheckJob(url, view, fallback), dp(50), dp(50));
    }

    /** 700 and up bold, 500 and up medium, else regular. */
    public static Typeface typeface(int weight) {
        // For example, 600 gives the medium sans-serif face and 400 the default one.
        return weight >= 700 ? Typeface.DEFAULT_BOLD : weight >= 500
                ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT;
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and puts alpha into the top byte: alpha 35 gives a top byte of 0x23,
        // whatever the colour's own alpha was.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /* ── Layout parameters ─────────────────────────────────────────────────────────── */

    public static LinearLayout.LayoutParams wrapParams() {
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT, so this gives full width and the content's
        // height.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    public static LinearLayout.LayoutParams trailingParams() {
        // Both dimensions wrap the content.
        return new LinearLayout.LayoutParams(-2, -2);
    }

    public static LinearLayout.LayoutParams dividerParams(int height) {
        // Full width with a fixed pixel height, as used for dividers.
        return new LinearLayout.LayoutParams(-1, height);
    }

    public static FrameLayout.LayoutParams frameParams() {
        // Wraps the content and centres it within a FrameLayout.
        return new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
    }

    public static LinearLayout.LayoutParams checkParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        // Wraps the content and centres it vertically within a horizontal row.
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }

    public final LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = wrapParams();
        // A 12 dp top margin separates stacked controls.
        params.topMargin = dp(12);
        return params;
    }
}
