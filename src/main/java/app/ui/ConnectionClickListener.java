/*
 * Routes every click on the connections screen through one switch on an integer action code,
 * casting host and data to whatever that case expects. Simple cases open a link, pick a server or
 * open the server editor. The rest build dialogs: a reset confirmation, a country picker, an
 * app-rule selector fed by a background loader thread, a route and status filter popup, a
 * confirmation before an outbound mode switch, a full-screen session detail sheet and a
 * confirmation before forgetting a peer. The reset, mode and forget confirmations hand their
 * positive button to DialogClickListener with action codes 4, 0 and 2, so the codes in both
 * classes must stay in step.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.LocaleList;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.account.AppTask;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.Endpoint;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;

import app.callbacks.MainViewModel;
import app.callbacks.StateApplier;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

/**
 * One listener type serves every click on the connections screen; action decides the behavior and
 * what host and data must be. Actions 0–8 need a ConnectionsActivity host, 9 a ConnectionAdapter
 * and any other value a PeerListAdapter. A mismatched pairing only fails, with a
 * ClassCastException, when the view is clicked.
 */
public final class ConnectionClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and read only by the switch in onClick, so one instance always
     * performs the same behavior.
     */
    public final int action;
    /**
     * Held as Object so one listener type can serve three host kinds; each case casts it on click.
     */
    public final Object host;
    /**
     * Per-action payload, such as a ConnectionLink, Screen, String, Dialog, Button,
     * AppRoutingConfig, AppState, ConnectionFilter, OutboundMode, SessionSnapshot or Endpoint,
     * cast inside the matching case.
     */
    public final Object data;

    /**
     * Arguments come in the order host, action, data, unlike DialogClickListener, whose
     * constructor takes host, data, action.
     */
    public ConnectionClickListener(Object host, int action, Object data) {
        this.action = action;
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        // Each case ends with return. The default branch takes every code not listed, negative
        // ones included, and treats the host as a PeerListAdapter.
        switch (this.action) {
            case 0:
                TaggedDispatcher linkDispatcher = ((ConnectionsActivity) this.host).dispatcher;
                String url = ((ConnectionLink) this.data).url;
                // Builds an ACTION_VIEW intent for the link's URL and starts it from the activity
                // held by the host's dispatcher, not from the clicked view.
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                ((NthbeActivity) linkDispatcher.target).startActivity(viewIntent);
                return;
            case 1:
                ConnectionsActivity host3 = (ConnectionsActivity) this.host;
                host3.prepareList();
                host3.dispatcher.selectServer((Screen) this.data);
                return;
            // Case 9 creates listeners with this action for its add-rule button, passing the
            // chosen domain or address as data.
            case 2:
                ((ConnectionsActivity) this.host).showServerEditor(null, (String) this.data);
                return;
            case 3:
                ConnectionsActivity confirmHost = (ConnectionsActivity) this.host;
                AlertDialog.Builder resetBuilder = new AlertDialog.Builder(confirmHost.getContext());
                resetBuilder.setTitle(R.string.reset_app_title);
                resetBuilder.setMessage(R.string.reset_app_message);
                resetBuilder.setNegativeButton(R.string.cancel, null);
                // The confirm button is handed to DialogClickListener action 4, with this
                // listener's Dialog as its data. Action 4 checks that dialog for null before
                // dismissing it, so a null Dialog here is accepted.
                resetBuilder.setPositiveButton(R.string.reset_app_confirm, new DialogClickListener(confirmHost, (Dialog) this.data, 4));
                resetBuilder.show();
                return;
            case 4:
                final ConnectionsActivity host4 = (ConnectionsActivity) this.host;
                // Country codes are sorted by a LocaleNameComparator built from a collator for the
                // first locale in the current configuration, so the list order follows that
                // locale.
                String[] countryCodes = Locale.getISOCountries();
                LocaleList localeList = host4.getResources().getConfiguration().getLocales();
                Locale locale = localeList.get(0);
                Collator collator = Collator.getInstance(locale);
                Arrays.sort(countryCodes, new LocaleNameComparator(collator, locale));
                // displayNames is filled in the same index order as the sorted countryCodes. Both
                // arrays, plus the button, go to ChoiceClickListener.
                String[] displayNames = new String[countryCodes.length];
                // Stays -1 when no code equals the host's selectedCountry, including when it is
                // null, since equals(null) is false. The single-choice list then opens with
                // nothing checked.
                int selectedIndex = -1;
                for (int countryIndex = 0; countryIndex < countryCodes.length; countryIndex++) {
                    displayNames[countryIndex] = host4.displayCountry(countryCodes[countryIndex]);
                    if (countryCodes[countryIndex].equals(host4.selectedCountry)) {
                        selectedIndex = countryIndex;
                    }
                }
                AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(host4.getContext());
                pickerBuilder.setTitle(R.string.country_picker_title);
                ChoiceClickListener choiceListener = new ChoiceClickListener(host4, countryCodes, (Button) this.data, displayNames);
                // single-choice list of countries with the current one checked
                pickerBuilder.setSingleChoiceItems(displayNames, selectedIndex, choiceListener);
                pickerBuilder.setNegativeButton(android.R.string.cancel, null);
                pickerBuilder.show();
                return;
            case 5:
                final ConnectionsActivity host5 = (ConnectionsActivity) this.host;
                final AppRoutingConfig selection = (AppRoutingConfig) this.data;
                // Copies the configured packages into a sorted, duplicate-free set. The checkboxes
                // edit this copy, and only the Save button passes it on together with the original
                // config, so Cancel leaves selection.apps untouched.
                final TreeSet<String> selectedPackages = new TreeSet<>(selection.apps);
                LinearLayout contentLayout = host5.newColumn();
                contentLayout.setPadding(host5.dp(20.0f), host5.dp(8.0f), host5.dp(20.0f), 0);
                // The ONLY mode gets its own hint. Every other routing mode uses the "except"
                // hint.
                int title = selection.mode == AppRoutingMode.ONLY ? R.string.app_rules_hint_only : R.string.app_rules_hint_except;
                contentLayout.addView(host5.subtitleText(host5.text(title), 12.0f, host5.colorBody, false), ConnectionsActivity.wrapParams());
                final EditText searchEdit = new EditText(host5.getContext());
                searchEdit.setHint(R.string.app_search_hint);
                searchEdit.setSingleLine(true);
                searchEdit.setTextColor(host5.textColor);
                searchEdit.setHintTextColor(host5.colorBody);
                LinearLayout.LayoutParams searchParams = ConnectionsActivity.wrapParams();
                searchParams.topMargin = host5.dp(8.0f);
                contentLayout.addView(searchEdit, searchParams);
                final TextView statusText = host5.subtitleText(host5.text(R.string.apps_loading), 13.0f, host5.colorBody, false);
                LinearLayout.LayoutParams statusParams = ConnectionsActivity.wrapParams();
                statusParams.topMargin = host5.dp(8.0f);
                contentLayout.addView(statusText, statusParams);
                final LinearLayout appListLayout = host5.newColumn();
                ScrollView appListScroll = new ScrollView(host5.getContext());
                appListScroll.addView(appListLayout, ConnectionsActivity.wrapParams());
                // Width -1 is MATCH_PARENT. The fixed 360dp height keeps a long app list scrolling
                // inside the dialog instead of growing it.
                contentLayout.addView(appListScroll, new LinearLayout.LayoutParams(-1, host5.dp(360.0f)));
                // Starts empty and is shared by the loader thread and renderList, which both
                // receive the same list object.
                final ArrayList items = new ArrayList<>();
                // renderList, an AppTask with action 2 over the list layout, search field, items
                // and selection, runs again on every search text change through the
                // CallbackTextWatcher added next.
                final AppTask renderList = new AppTask(host5, appListLayout, searchEdit, items, selectedPackages, 2);
                searchEdit.addTextChangedListener(new CallbackTextWatcher(0, renderList));
                final Context appContext = host5.getContext().getApplicationContext();
                // The loader gets the application context rather than the dialog's, plus the
                // shared items, selection, status text and renderList. It runs on its own named
                // thread so the click returns at once.
                new Thread(new DataLoadRunnable(host5, appContext, items, selectedPackages, statusText, renderList, 0), "nthbe-app-list").start();
                // Renders once right away, while the loader thread may still be running, so the
                // first pass draws from whatever items holds at that moment.
                renderList.run();
                AlertDialog.Builder pickerDialog = new AlertDialog.Builder(host5.getContext());
                pickerDialog.setTitle(R.string.app_rules_title);
                pickerDialog.setView(contentLayout);
                pickerDialog.setNegativeButton(R.string.cancel, null);
                pickerDialog.setPositiveButton(R.string.save, new SelectionClickListener(host5, selection, selectedPackages));
                pickerDialog.show();
                return;
            case 6:
                ConnectionsActivity host6 = (ConnectionsActivity) this.host;
                PopupMenu popupMenu = new PopupMenu(host6.getContext(), view);
                Menu filterMenu = popupMenu.getMenu().addSubMenu(R.string.capture_route);
                // The route submenu lists exactly these five actions in this order. Item ids are
                // ordinal + 100, so a route with ordinal 2 gets id 102 and sort order 2.
                RouteAction[] filters = {RouteAction.ALL, RouteAction.DIRECT, RouteAction.PROXY, RouteAction.DEVICE, RouteAction.REJECT};
                AppState state = (AppState) this.data;
                for (RouteAction filter : filters) {
                    // Each route item is checked when it equals the state's current routeAction,
                    // and each gets its own MenuItemClickListener holding that filter and the
                    // state.
                    filterMenu.add(1, filter.ordinal() + 100, filter.ordinal(), host6.filterLabel(filter)).setCheckable(true).setChecked(filter == state.routeAction).setOnMenuItemClickListener(new MenuItemClickListener(host6, filter, state));
                }
                // Makes group 1 exclusive: only one route item can show as checked.
                filterMenu.setGroupCheckable(1, true, true);
                Menu statusMenu = popupMenu.getMenu().addSubMenu(R.string.capture_protocol);
                for (StatusFilter status : StatusFilter.values()) {
                    // Status ids are ordinal + 200. ALL shows a localized label, and every other
                    // status shows its raw enum name.
                    statusMenu.add(2, status.ordinal() + 200, status.ordinal(), status == StatusFilter.ALL ? host6.text(R.string.capture_status_all) : status.name()).setCheckable(true).setChecked(status == state.protocol).setOnMenuItemClickListener(new MenuItemClickListener(host6, state, status));
                }
                statusMenu.setGroupCheckable(2, true, true);
                // The show-all entry sits outside both submenus in group 0, with id 300 and sort
                // order 2.
                popupMenu.getMenu().add(0, 300, 2, R.string.capture_show_all).setOnMenuItemClickListener(new ShowAllMenuListener(host6));
                popupMenu.show();
                return;
            case 7:
                NthbeActivity host7 = (NthbeActivity) ((ConnectionsActivity) this.host).dispatcher.target;
                MainViewModel state2 = host7.viewModel;
                ConnectionFilter group = (ConnectionFilter) this.data;
                // Picking the filter that is already active does nothing. A different one is
                // posted to the main thread as StateApplier action 10, followed by a refresh
                // scheduled with zero delay.
                if (state2.currentState().connectionFilter != group) {
                    state2.postToMain(new StateApplier(10, group));
                    state2.scheduleRefresh(0L);
                    return;
                }
                return;
            case 8:
                ConnectionsActivity host8 = (ConnectionsActivity) this.host;
                // No dialog opens while the host has no state yet, or when the clicked mode is
                // already the active one.
                if (host8.state == null || host8.state.outboundMode == ((OutboundMode) this.data)) {
                    return;
                }
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(host8.getContext());
                confirmBuilder.setTitle(R.string.mode_confirm_title);
                OutboundMode mode = (OutboundMode) this.data;
                // DIRECT, GLOBAL and APP_RULES have their own descriptions, and any other mode
                // falls through to the rule-mode text. The restart note is always appended after a
                // blank line.
                String description = mode == OutboundMode.DIRECT ? host8.text(R.string.mode_direct_description) : mode == OutboundMode.GLOBAL ? host8.text(R.string.mode_global_description) : mode == OutboundMode.APP_RULES ? host8.text(R.string.mode_app_rules_description) : host8.text(R.string.mode_rule_description);
                String message = description + "\n\n" + host8.text(R.string.mode_restart_note);
                confirmBuilder.setMessage(message);
                confirmBuilder.setNegativeButton(R.string.cancel, null);
                // Confirming passes the mode to DialogClickListener action 0, which queues the
                // actual switch.
                confirmBuilder.setPositiveButton(R.string.mode_confirm_switch, new DialogClickListener(host8, mode, 0));
                confirmBuilder.show();
                return;
            case 9:
                final ConnectionsActivity host9 = ((ConnectionAdapter) this.host).host;
                // A plain Dialog, not an AlertDialog, so the sheet can be given a full-screen
                // window after show().
                final Dialog dialog = new Dialog(host9.getContext());
                final LinearLayout content = host9.newColumn();
                int sheetColor = host9.cardColor;
                content.setBackgroundColor(sheetColor);
                LinearLayout toolbar = host9.newRow();
                // Gravity 16 is CENTER_VERTICAL, and the 17 used below is CENTER.
                toolbar.setGravity(16);
                toolbar.setPadding(host9.dp(18.0f), host9.dp(10.0f), host9.dp(18.0f), host9.dp(10.0f));
                TextView backButton = host9.subtitleText("‹", 36.0f, ConnectionsActivity.ICON_COLOR, false);
                backButton.setGravity(17);
                backButton.setOnClickListener(new DialogDismissListener2(dialog, 1));
                toolbar.addView(backButton, new LinearLayout.LayoutParams(host9.dp(44.0f), host9.dp(44.0f)));
                TextView title2 = host9.label(host9.text(R.string.capture_detail_title), 17.0f, host9.textColor, 600);
                title2.setGravity(17);
                toolbar.addView(title2, new LinearLayout.LayoutParams(0, host9.dp(44.0f), 1.0f));
                // An empty 44dp view matching the back button's width, so the weighted title
                // between them stays centered.
                View spacer = new View(host9.getContext());
                toolbar.addView(spacer, new LinearLayout.LayoutParams(host9.dp(44.0f), host9.dp(44.0f)));
                content.addView(toolbar, ConnectionsActivity.wrapParams());
                ScrollView scroll = host9.scrollView();
                LinearLayout sectionLayout = host9.createSection();
                final SessionSnapshot snapshot = (SessionSnapshot) this.data;
                String[] values = new String[3];
                values[0] = snapshot.domain;
                values[1] = snapshot.destinationAddress;
                values[2] = snapshot.targetAddress;
                // first usable domain, destination or target address becomes the quick-rule target
                String candidate;
                int index = 0;
                while (true) {
                    if (index >= values.length) {
                        candidate = "";
                        break;
                    }
                    candidate = values[index].trim();
                    // Blank values, "-" and "unknown" are skipped. For example, with domain
                    // "unknown", destination "-" and target "host", index reaches 2 and "host" is
                    // chosen. If all three are skipped, the loop leaves candidate as "".
                    if (!candidate.isEmpty() && !"-".equals(candidate) && !"unknown".equals(candidate)) {
                        break;
                    }
                    index++;
                }
                final View target = host9.createActionButton(R.string.capture_add_rule, ConnectionsActivity.ICON_COLOR);
                target.setTag("capture-add-rule");
                // Disabled when no usable value was found. Its click then never reaches case 2
                // with an empty target.
                target.setEnabled(!candidate.isEmpty());
                target.setOnClickListener(new ConnectionClickListener(host9, 2, candidate));
                LinearLayout.LayoutParams verticalParams = ConnectionsActivity.dividerParams(host9.dp(44.0f));
                verticalParams.topMargin = host9.dp(12.0f);
                sectionLayout.addView(target, verticalParams);
                String host2 = snapshot.domain.trim();
                // A blank domain after trimming falls back to the target address.
                String hostLabel = host2.isEmpty() ? snapshot.targetAddress : host2;
                final String status2 = host9.statusText(snapshot);
                final int[] titles = {R.string.capture_status, R.string.capture_route, R.string.capture_protocol, R.string.capture_host, R.string.capture_app};
                // An empty app label is shown as "-".
                String appLabel = snapshot.appLabel.isEmpty() ? "-" : snapshot.appLabel;
                String[] values4 = {status2, host9.routeText(snapshot), snapshot.protocol, hostLabel, appLabel};
                host9.addRows(sectionLayout, R.string.capture_overview, titles, values4);
                final int[] titles2 = {R.string.capture_source, R.string.capture_destination, R.string.capture_address};
                // Source joins address and port, destination joins the destination and target
                // addresses through joinNonEmpty, and the address row shows "-" when the
                // destination address is empty.
                host9.addRows(sectionLayout, R.string.capture_endpoint, titles2, new String[]{ConnectionsActivity.joinNonEmpty(snapshot.sourceAddress, String.valueOf(snapshot.sourcePort)), ConnectionsActivity.joinNonEmpty(snapshot.destinationAddress, snapshot.targetAddress), snapshot.destinationAddress.isEmpty() ? "-" : snapshot.destinationAddress});
                String transport;
                // Two outcome reasons get localized labels; any other reason shows the outcome, or
                // "-" when that is empty.
                if (snapshot.reason == 9) {
                    transport = host9.text(R.string.capture_transport_stream);
                } else if (snapshot.reason == 10) {
                    transport = host9.text(R.string.capture_transport_datagram);
                } else {
                    transport = snapshot.outcome.isEmpty() ? "-" : snapshot.outcome;
                }
                // The inbound row is always "TUN " plus the protocol, and the policy row is
                // "generation / ruleIndex".
                host9.addRows(sectionLayout, R.string.capture_session, new int[]{R.string.capture_inbound, R.string.capture_outcome, R.string.capture_policy}, new String[]{"TUN " + snapshot.protocol, transport, snapshot.policyGeneration + " / " + snapshot.ruleIndex});
                // The total row formats the sum of download and upload bytes.
                host9.addRows(sectionLayout, R.string.capture_traffic, new int[]{R.string.capture_download, R.string.capture_upload, R.string.capture_total}, new String[]{host9.formatBytes(snapshot.downloadBytes), host9.formatBytes(snapshot.uploadBytes), host9.formatBytes(snapshot.downloadBytes + snapshot.uploadBytes)});
                AppState appState = host9.state;
                TrafficSnapshot out = appState == null ? null : appState.traffic;
                // An active session ends at the last traffic sample's time when a sample exists,
                // otherwise now. A closed session ends at closedAtNanos, which is also shown as its
                // close time.
                long elapsed = snapshot.active ? out == null ? SystemClock.elapsedRealtimeNanos() : out.sampledAtNanos : snapshot.closedAtNanos;
                // Duration uses its own end point. An active session measures to now even when a
                // traffic sample exists, while the ended row above may show the sample time.
                long age = snapshot.active ? SystemClock.elapsedRealtimeNanos() : snapshot.closedAtNanos;
                final int[] titles3 = {R.string.capture_started, R.string.capture_ended, R.string.capture_closed, R.string.capture_duration};
                String startTime = ConnectionsActivity.formatTime(snapshot.openedAtNanos);
                String endTime = ConnectionsActivity.formatTime(elapsed);
                String closed = snapshot.active ? "-" : ConnectionsActivity.formatTime(snapshot.closedAtNanos);
                // Negative spans clamp to 0. Nanoseconds are divided by 1e9 and printed with two
                // decimals in Locale.ROOT, so 1,500,000,000 ns shows as "1.50 s" with a dot in
                // every locale.
                host9.addRows(sectionLayout, R.string.capture_timing, titles3, new String[]{startTime, endTime, closed, String.format(Locale.ROOT, "%.2f s", Double.valueOf(Math.max(0L, age - snapshot.openedAtNanos) / 1.0E9d))});
                final TextView footer = host9.subtitleText(host9.text(R.string.capture_detail_footer), 12.0f, host9.colorBody, false);
                footer.setGravity(17);
                footer.setPadding(host9.dp(12.0f), host9.dp(20.0f), host9.dp(12.0f), host9.dp(20.0f));
                sectionLayout.addView(footer, ConnectionsActivity.wrapParams());
                host9.finishSection(sectionLayout);
                scroll.addView(sectionLayout, ConnectionsActivity.wrapParams());
                content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                dialog.setContentView(content);
                dialog.show();
                // getWindow() may return null. Otherwise the window is sized MATCH_PARENT both
                // ways, its background is made transparent, and the status and navigation bars
                // take the sheet color.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(-1, -1);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().setStatusBarColor(sheetColor);
                    dialog.getWindow().setNavigationBarColor(sheetColor);
                    return;
                }
                return;
            default:
                // In the default case the host is a PeerListAdapter, and the activity comes from
                // its screen field.
                ConnectionsActivity host10 = ((PeerListAdapter) this.host).screen;
                AlertDialog.Builder confirmBuilder2 = new AlertDialog.Builder(host10.getContext());
                Resources resources = host10.getResources();
                Endpoint peer2 = (Endpoint) this.data;
                // An empty name falls back to the peer's device, the same way DialogClickListener
                // action 2 builds its label.
                String peerLabel = peer2.name.isEmpty() ? peer2.device : peer2.name;
                confirmBuilder2.setTitle(resources.getString(R.string.mesh_forget_title, peerLabel));
                confirmBuilder2.setMessage(R.string.mesh_forget_message);
                confirmBuilder2.setNegativeButton(R.string.not_now, null);
                // Confirming hands the peer to DialogClickListener action 2.
                confirmBuilder2.setPositiveButton(R.string.mesh_forget, new DialogClickListener(host10, peer2, 2));
                confirmBuilder2.show();
                return;
        }
    }
}
