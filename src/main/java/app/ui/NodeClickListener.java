/*
 * Handles clicks for many home-screen controls with one class: the integer action chosen at
 * construction selects a branch of onClick, owner is cast to the screen or list adapter that
 * created the listener, and argument is cast to the value that branch needs. Branches open a link,
 * switch screens, fill a rule query, or build pickers, popup menus, confirmation dialogs and a
 * full-screen detail view. The confirmation dialogs pass their buttons to other listener classes
 * that apply the change. The detail branch creates a new instance with action 2 for its add-rule
 * button.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbe.android.nthbe.domain.Endpoint;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import app.actions.HomeViewModel;
import app.actions.StateConsumer;
import app.icons.DeferredAction;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Every field is final, so each instance always runs the same branch with the same argument.
 */
public final class NodeClickListener implements View.OnClickListener {
    /**
     * Cast to MainScreen for actions 0 to 8, to NodeListAdapter for 9, and to PeerListAdapter for
     * any other value; a mismatched type throws ClassCastException on the click.
     */
    public final Object owner;
    /**
     * Payload for the branch: Credentials, Screen, String, Dialog, Button, AppRoutingConfig,
     * AppState, ConnectionFilter, OutboundMode, SessionSnapshot or Endpoint, depending on action.
     */
    public final Object argument;
    /**
     * Values 0 to 9 have their own branches; any other value, negatives included, reaches the
     * endpoint confirmation branch.
     */
    public final int action;

    /**
     * Parameter order is (owner, action, argument), which differs from the field order.
     */
    public NodeClickListener(Object owner, int action, Object argument) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void onClick(View view) {
        int opCode = this.action;
        if (opCode == 0) { // opens the link
            MainScreen homeActivity = (MainScreen) this.owner;
            String license = ((Credentials) this.argument).url;
            // The url string is parsed unchanged; startActivity throws ActivityNotFoundException
            // if no installed app handles the VIEW intent.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(license));
            ((NthbeActivity) homeActivity.controller.target).startActivity(intent);
        } else if (opCode == 1) { // screen selection button
            MainScreen homeActivity = (MainScreen) this.owner;
            // The current dialog is closed first, then the controller is asked to show the chosen
            // Screen.
            homeActivity.dismiss();
            homeActivity.controller.navigate((Screen) this.argument);
        } else if (opCode == 2) { // fill capture rule query
            MainScreen homeActivity = (MainScreen) this.owner;
            String query = (String) this.argument;
            homeActivity.setQuery(null, query);
        } else if (opCode == 3) { // confirmation before resetting
            MainScreen homeActivity = (MainScreen) this.owner;
            // Reset only happens through the confirm button, which hands the Dialog from argument
            // to DialogClickListener with code 4; Cancel does nothing more.
            androidx.appcompat.app.g builder = new androidx.appcompat.app.g(homeActivity.getContext());
            builder.g(2131624502);
            builder.d(2131624501);
            builder.e(R.string.cancel);
            builder.f(2131624499, new DialogClickListener(homeActivity, (Dialog) this.argument, 4));
            builder.h();
        } else if (opCode == 4) { // region choice
            MainScreen homeActivity = (MainScreen) this.owner;
            java.text.Collator collator;
            String[] codes = java.util.Locale.getISOCountries();
            int selected = -1;
            android.os.LocaleList localeList = homeActivity.getResources().getConfiguration().getLocales();
            Locale locale = localeList.get(0);
            // A collator for the first configured locale sorts the codes by that language's rules
            // rather than by the raw code strings.
            collator = Collator.getInstance(locale);
            java.util.Arrays.sort(codes, new CountryComparator(collator, locale));
            String[] countryNames = new String[codes.length];
            // Names are built in the sorted order, so index i in countryNames and codes refers to
            // the same country; selected stays -1 when no code equals regionCode.
            for (int i = 0; i < codes.length; i++) {
                countryNames[i] = homeActivity.countryName(codes[i]);
                if (codes[i].equals(homeActivity.regionCode))
                    selected = i;
            }
            androidx.appcompat.app.g builder = new androidx.appcompat.app.g(homeActivity.getContext());
            builder.g(R.string.country_picker_title);
            androidx.appcompat.app.c_2 params = (androidx.appcompat.app.c_2) builder.b;
            // The names, a listener holding both arrays and the Button, the matching index and
            // true are written straight into the builder's parameter object.
            params.o = countryNames;
            params.q = new ChoiceClickListener2(homeActivity, codes, (Button) this.argument, countryNames);
            params.t = selected;
            params.s = true;
            builder.e(android.R.string.cancel);
            builder.h();
        } else if (opCode == 5) { // app rules editor
            MainScreen homeActivity = (MainScreen) this.owner;
            AppRoutingConfig config = (AppRoutingConfig) this.argument;
            // The TreeSet constructor copies config.packages, so edits stay local; only the Save
            // button's RuleSaveListener2 reads this set.
            TreeSet selected = new TreeSet(config.packages);
            LinearLayout content = homeActivity.createColumn();
            content.setPadding(homeActivity.dp(20), homeActivity.dp(8), homeActivity.dp(20), 0);
            int labelColor = homeActivity.mutedColor;
            // ONLY mode gets its own hint text; every other effective mode gets the except text.
            TextView mode = homeActivity.makeText(homeActivity.text(config.effectiveMode() == AppRoutingMode.ONLY
                    ? R.string.app_rules_hint_only : R.string.app_rules_hint_except), 12, labelColor, false);
            content.addView(mode, MainScreen.matchParent());

            EditText search = new EditText(homeActivity.getContext());
            search.setHint(R.string.app_search_hint);
            search.setSingleLine(true);
            search.setTextColor(homeActivity.textColor);
            search.setHintTextColor(labelColor);
            LinearLayout.LayoutParams searchParams = MainScreen.matchParent();
            searchParams.topMargin = homeActivity.dp(8);
            content.addView(search, searchParams);

            String hint = homeActivity.text(2131624209);
            TextView helper = homeActivity.makeText(hint, 13, labelColor, false);
            LinearLayout.LayoutParams helperParams = MainScreen.matchParent();
            helperParams.topMargin = homeActivity.dp(8);
            content.addView(helper, helperParams);

            LinearLayout list = homeActivity.createColumn();
            ScrollView scroll = new ScrollView(homeActivity.getContext());
            scroll.addView(list, MainScreen.matchParent());
            // Width -1 is MATCH_PARENT; the list is capped at a fixed 360dp height and scrolls
            // inside it.
            content.addView(scroll, new LinearLayout.LayoutParams(-1, homeActivity.dp(360)));

            ArrayList allApps = new ArrayList();
            // allApps starts empty and the same list, set and renderApps instance are given to the
            // text watcher and the loader thread.
            DeferredAction renderApps = new DeferredAction(homeActivity, list, search, allApps, selected, 2);
            search.addTextChangedListener(new CallbackTextWatcher(0, renderApps));

            // installed apps are loaded off the main thread
            Context appContext = homeActivity.getContext().getApplicationContext();
            // The loader gets the application context instead of the dialog's. It starts before
            // the first renderApps.run(), so that first render may still see allApps empty.
            Thread loader = new Thread(new ListLoadTask(homeActivity, appContext, allApps, selected, helper,
                    renderApps, 0), "nthbe-app-list");
            loader.start();
            renderApps.run();

            androidx.appcompat.app.g builder = new androidx.appcompat.app.g(homeActivity.getContext());
            builder.g(R.string.app_rules_title);
            ((androidx.appcompat.app.c_2) builder.b).r = content;
            builder.e(R.string.cancel);
            // Save builds a new config from the edited set; Cancel has no listener, so the
            // original config stays as it was.
            builder.f(2131624410, new RuleSaveListener2(homeActivity, config, selected));
            builder.h();
        } else if (opCode == 6) { // route and protocol filter menu
            MainScreen homeActivity = (MainScreen) this.owner;
            // The popup is anchored to the tapped view.
            PopupMenu popup = new PopupMenu(homeActivity.getContext(), view);
            Menu routeItems = popup.getMenu().addSubMenu(2131624381);
            RouteAction[] routes = {
                    RouteAction.ALL,
                    RouteAction.DIRECT,
                    RouteAction.PROXY,
                    RouteAction.DEVICE,
                    RouteAction.REJECT,
            };
            for (RouteAction route : routes) {
                // Ids are offset by group: routes from 100, protocols from 200, show-all at 300,
                // so they stay distinct while each enum has fewer than 100 constants.
                int id = 100 + route.ordinal();
                MenuItem item = routeItems.add(1, id, route.ordinal(), homeActivity.routeLabel(route))
                        .setCheckable(true);
                // Only the route equal to AppState.routing is checked; setGroupCheckable with
                // exclusive true below makes group 1 behave as a radio set.
                item.setChecked(route == ((AppState) this.argument).routing);
                item.setOnMenuItemClickListener(new MenuItemClickListener(homeActivity, route, (AppState) this.argument));
            }
            routeItems.setGroupCheckable(1, true, true);

            Menu protocolItems = popup.getMenu().addSubMenu(2131624357);
            // Every StatusFilter constant is listed; ALL shows a localized label and the others
            // show their raw enum name.
            StatusFilter[] protocols = StatusFilter.values();
            for (StatusFilter protocol : protocols) {
                int id = 200 + protocol.ordinal();
                String label = protocol == StatusFilter.ALL
                        ? homeActivity.text(R.string.capture_status_all)
                        : protocol.name();
                protocolItems.add(2, id, protocol.ordinal(), label)
                        .setCheckable(true)
                        .setChecked(protocol == ((AppState) this.argument).protocol)
                        .setOnMenuItemClickListener(new MenuItemClickListener(homeActivity, (AppState) this.argument, protocol));
            }
            protocolItems.setGroupCheckable(2, true, true);
            // Show-all is in group 0 with order 2, outside both checkable groups.
            popup.getMenu().add(0, 300, 2, R.string.capture_show_all)
                    .setOnMenuItemClickListener(new AllMenuItemClickListener(homeActivity));
            popup.show();
        } else if (opCode == 7) { // connection filter
            NthbeActivity nthbeActivity = (NthbeActivity) ((MainScreen) this.owner).controller.target;
            HomeViewModel vpnService = nthbeActivity.viewModel;
            ConnectionFilter filter = vpnService.currentState().connectionFilter;
            ConnectionFilter wanted = (ConnectionFilter) this.argument;
            // Tapping the active filter does nothing; otherwise a code 9 state update is posted to
            // the main thread, then a refresh is scheduled with zero delay.
            if (filter != wanted) {
                vpnService.postToMain(new StateConsumer(9, wanted));
                vpnService.scheduleRefresh(0L);
            }
        } else if (opCode == 8) { // traffic mode switch
            MainScreen activity = (MainScreen) this.owner;
            AppState state = activity.state;
            // No dialog when state is null or the tapped mode is already active; reference
            // equality is enough for enum constants.
            if (!(state == null || state.outboundMode == this.argument)) {
                androidx.appcompat.app.g builder = new androidx.appcompat.app.g(activity.getContext());
                builder.g(R.string.mode_confirm_title);
                OutboundMode mode = (OutboundMode) this.argument;
                String dialogType;
                // DIRECT, GLOBAL and APP_RULES each get a description; any other mode gets the
                // fallback string, and a shared note follows after a blank line.
                if (mode == OutboundMode.DIRECT) {
                    dialogType = activity.text(R.string.mode_direct_description);
                } else if (mode == OutboundMode.GLOBAL) {
                    dialogType = activity.text(2131624188);
                } else if (mode == OutboundMode.APP_RULES) {
                    dialogType = activity.text(R.string.mode_app_rules_description);
                } else {
                    dialogType = activity.text(2131624403);
                }
                String message = dialogType + "\n\n" + activity.text(2131624322);
                ((androidx.appcompat.app.c_2) builder.b).f = message; // Setting the dialog message
                builder.e(R.string.cancel);
                // The mode switch happens only on confirm, which passes the mode to
                // DialogClickListener with code 0.
                builder.f(2131624457, new DialogClickListener(activity, mode, (int) 0));
                builder.h();
            }
        } else if (opCode == 9) { // capture detail
            // Here owner is the node list adapter, and its screen field supplies the host screen.
            MainScreen activity = ((NodeListAdapter) this.owner).screen;
            Dialog dialog = new Dialog(activity.getContext());
            LinearLayout content = activity.createColumn();
            content.setBackgroundColor(activity.background);

            LinearLayout barView = activity.createRow();
            int accent = MainScreen.accentColor;
            // 16 is Gravity.CENTER_VERTICAL; the 17 used below is Gravity.CENTER.
            barView.setGravity(16);
            barView.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));

            TextView back = activity.makeText("\u2039", 36, accent, false);
            back.setGravity(17);
            back.setOnClickListener(new DialogDismissListener(dialog, 1));
            barView.addView(back, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));

            TextView title = activity.makeTextWeighted(activity.text(R.string.capture_detail_title), 17, activity.textColor, 600);
            title.setGravity(17);
            // Width 0 with weight 1 makes the title fill the gap between the 44dp back button and
            // the equally wide spacer, which keeps it centered.
            barView.addView(title, new LinearLayout.LayoutParams(0, activity.dp(44), 1.0F));

            View spacer = new View(activity.getContext());
            barView.addView(spacer, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
            content.addView(barView, MainScreen.matchParent());

            ScrollView scroll = activity.createScroll();
            LinearLayout list = activity.createContent();
            SessionSnapshot entry = (SessionSnapshot) this.argument;

            // first usable value becomes the rule query
            String[] candidates = {entry.appName, entry.host, entry.address};
            // Example: appName " - " trims to "-" and is skipped, so host "cdn" is used. If all
            // three are empty, "-" or "unknown", the query stays empty and the add-rule button is
            // disabled.
            String selectedApp = "";
            for (String candidate : candidates) {
                String normalized = candidate.trim();
                if (!(normalized.isEmpty() || "-".equals(normalized) || "unknown".equals(normalized))) {
                    selectedApp = normalized;
                    break;
                }
            }

            View addRule = activity.makeRowButton(R.string.capture_add_rule, accent);
            addRule.setTag("capture-add-rule");
            addRule.setEnabled(!selectedApp.isEmpty());
            // Tapping runs action 2 of this class, which passes selectedApp to setQuery.
            addRule.setOnClickListener(new NodeClickListener(activity, 2, selectedApp));
            LinearLayout.LayoutParams addRuleParams = MainScreen.fixedRow(activity.dp(44));
            addRuleParams.topMargin = activity.dp(12);
            list.addView(addRule, addRuleParams);

            // Blank appName falls back to the address.
            String appName = entry.appName.trim().isEmpty() ? entry.address : entry.appName.trim();
            String appValue = activity.describeApp(entry);
            int[] overviewLabels = {2131624432, 2131624381, 2131624357, 2131624191, 2131624356};
            String routeValue = activity.describeHost(entry);
            String processValue = entry.note.isEmpty() ? "-" : entry.note;
            // Label and value arrays are built with the same length, five in this section.
            activity.addRows(list, 2131624324, overviewLabels, new String[]{
                    appValue, routeValue, entry.protocol, appName, processValue
            });

            int[] endpointLabels = {2131624211, R.string.capture_destination, 2131624379};
            String transport = entry.method;
            activity.addRows(list, 2131624301, endpointLabels, new String[]{
                    MainScreen.joinValues(entry.sourceHost, transport),
                    MainScreen.joinValues(entry.destinationHost, entry.address),
                    entry.host.isEmpty() ? "-" : entry.host
            });

            String stateValue;
            int state = entry.state;
            // States 9 and 10 have fixed labels; any other state shows the record's own outcome,
            // or "-" when empty.
            if (state == 9) {
                stateValue = activity.text(R.string.capture_transport_stream);
            } else if (state == 10) {
                stateValue = activity.text(2131624299);
            } else {
                stateValue = entry.outcome.isEmpty() ? "-" : entry.outcome;
            }
            int[] sessionLabels = {2131624428, 2131624215, R.string.capture_policy};
            activity.addRows(list, 2131624335, sessionLabels, new String[]{
                    "TUN " + entry.protocol,
                    stateValue,
                    entry.rxCount + " / " + entry.txCount
            });

            int[] trafficLabels = {2131624485, R.string.capture_upload, 2131624466};
            // The total row formats the sum of download and upload bytes.
            activity.addRows(list, 2131624474, trafficLabels, new String[]{
                    activity.formatBytes(entry.downloadBytes),
                    activity.formatBytes(entry.uploadBytes),
                    activity.formatBytes(entry.downloadBytes + entry.uploadBytes)
            });

            AppState appState = activity.state;
            TrafficSnapshot traffic = appState == null ? null : appState.traffic;
            long startNanos = entry.startNanos;
            // For a live record with a snapshot, the snapshot time (sampledAtNanos) is shown in the
            // end-time row.
            long endedNanos = entry.live
                    ? traffic == null ? SystemClock.elapsedRealtimeNanos() : traffic.sampledAtNanos
                    : startNanos;
            // Live duration always uses the current elapsed-realtime clock, even when a traffic
            // snapshot exists.
            long durationEnd = entry.live
                    ? SystemClock.elapsedRealtimeNanos()
                    : startNanos;

            int[] timingLabels = {2131624430, 2131624483, R.string.capture_closed, R.string.capture_duration};
            // Math.max clamps a negative span to 0, and nanoseconds are divided by 1e9; e.g.
            // 2,500,000,000 ns shows as "2.50 s", with Locale.ROOT keeping the dot as decimal
            // separator.
            String[] timingValues = {
                    MainScreen.formatTime(entry.startTime),
                    MainScreen.formatTime(endedNanos),
                    entry.live ? "-" : MainScreen.formatTime(startNanos),
                    String.format(Locale.ROOT, "%.2f s",
                            ((double) Math.max(0L, durationEnd - entry.startTime) / 1.0E9D))
            };
            activity.addRows(list, 2131624463, timingLabels, timingValues);

            TextView help = activity.makeText(activity.text(R.string.capture_detail_footer), 12,
                    activity.mutedColor, false);
            help.setGravity(17);
            help.setPadding(activity.dp(12), activity.dp(20), activity.dp(12), activity.dp(20));
            list.addView(help, MainScreen.matchParent());
            // Styling is applied after every row and the footer have been added.
            activity.styleSection(list);

            scroll.addView(list, MainScreen.matchParent());
            // Height 0 with weight 1 lets the scroll area take all space below the bar.
            content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            dialog.setContentView(content);
            dialog.show();

            // Layout is set after show(); getWindow can return null, hence the check, and -1 for
            // both sizes makes the dialog full screen.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(-1, -1);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                int color = activity.background;
                window.setStatusBarColor(color);
                window.setNavigationBarColor(color);
            }
        } else { // endpoint confirmation
            // Every action outside 0 to 9 ends here, and owner must be a PeerListAdapter.
            MainScreen activity = ((PeerListAdapter) this.owner).host;

            androidx.appcompat.app.g dialog = new androidx.appcompat.app.g(activity.getContext());

            // Uses the name, or the device when the name is empty.
            String format = activity.getResources().getString(2131624294,
                    ((Endpoint) this.argument).name.isEmpty()
                            ? ((Endpoint) this.argument).device
                            : ((Endpoint) this.argument).name);
            ((androidx.appcompat.app.c_2) dialog.b).d = format;
            dialog.d(2131624293);
            dialog.e(2131624270);
            // The confirm button passes the Endpoint to DialogClickListener with code 2.
            dialog.f(2131624291, new DialogClickListener(activity, (Endpoint) this.argument, 2));
            dialog.h();
        }
    }
}
