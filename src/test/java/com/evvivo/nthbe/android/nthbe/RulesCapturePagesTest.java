package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evvivo.nthbe.android.StartRunner.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.callbacks.MainViewModel;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.Region;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbekit.engine.ShadowVpnServiceBuilder;
import com.evvivo.nthbekit.service.PaidAccounts;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The RULES and CAPTURE pages of a signed-in account, from their controls on the main screen
 * through MainViewModel and the runtime bridge to the profile and the engine stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesCapturePagesTest {
    private NthbeActivity activity;
    private MainViewModel model;
    private ServiceController<NthbeNativeVpnService> service;

    @Before
    public void signIn() throws Exception {
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The account is created with server 101, the same id that is chosen at the end of setup.
        PaidAccounts.create("rules@example.org", "secret-1", 101, 30);
        activity = (NthbeActivity) StartRunner.launch();
        model = activity.viewModel;
        StartRunner.signIn(activity, this::settle, "rules@example.org", "secret-1");
        await(() -> shown(R.string.screen_connect));
        // The route list must be non-empty before a server row can be chosen, so the fetch is
        // forced and awaited first.
        model.fetchServers(true);
        await(() -> !state().routes.isEmpty());
        StartRunner.chooseServer(activity, this::settle, 101L);
    }

    @After
    public void forget() {
        if (service != null) service.destroy();
        NthbeNativeVpnService.instance = null;
        app.account.ConnectionStatus.setState(com.evvivo.nthbe.android.nthbe.domain.ConnectionState.STOPPED, false, false);
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
    }

    @Test
    public void rulesAreAddedReplacedSearchedAndSetTheFinalActionAndGeoIp() throws Exception {
        click(R.string.screen_page_rules);
        // The rules page acts only once the profile summary is active, so edits made earlier could
        // be lost.
        await(() -> state().summary.active);

        // A domain without a dot does not normalise: the editor stays open with the domain hint.
        click(R.string.screen_add_rule);
        Dialog editor = ShadowDialog.getLatestDialog();
        // "localhost" has no dot, so the editor refuses it and stays open with the domain hint.
        field(editor).setText("localhost");
        find(editor.getWindow().getDecorView(), activity.getString(R.string.save)).performClick();
        assertTrue(editor.isShowing());
        assertNotNull(find(editor.getWindow().getDecorView(), activity.getString(R.string.rule_error_domain)));
        // The domain is typed in mixed case; the await below expects it stored in lower case as a
        // DOMAIN-SUFFIX rule with the REJECT action picked here.
        field(editor).setText("Example.com");
        find(editor.getWindow().getDecorView(), activity.getString(R.string.nthbe_prefs_app_policy_reject)).performClick();
        find(editor.getWindow().getDecorView(), activity.getString(R.string.save)).performClick();
        assertFalse(editor.isShowing());
        await(() -> rules().contains("DOMAIN-SUFFIX,example.com,REJECT"));

        // Replace: the row's menu opens the editor on the rule, prefilled with its domain.
        row("example.com").performLongClick();
        // The long press opens the row's menu; its positive button opens the editor on that rule.
        // The neutral button deletes it, as used further down.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        editor = ShadowDialog.getLatestDialog();
        assertEquals("example.com", field(editor).getText().toString());
        field(editor).setText("example.org");
        find(editor.getWindow().getDecorView(), activity.getString(R.string.save)).performClick();
        await(() -> rules().contains("DOMAIN-SUFFIX,example.org,REJECT"));
        assertFalse(rules().contains("DOMAIN-SUFFIX,example.com,REJECT"));

        // Search: the list keeps the rules whose text holds the query.
        click(R.string.screen_add_rule);
        editor = ShadowDialog.getLatestDialog();
        // No action is tapped for this rule, and the search assert below finds it stored with
        // PROXY.
        field(editor).setText("shop.example.net");
        find(editor.getWindow().getDecorView(), activity.getString(R.string.save)).performClick();
        await(() -> rules().size() == 2);
        ((EditText) find(decor(), activity.getString(R.string.screen_search_rules))).setText("NET");
        settle();
        assertEquals("NET", state().note);
        assertEquals(1, activity.rootView.routeAdapter.getItemCount());
        assertEquals("DOMAIN-SUFFIX,shop.example.net,PROXY", activity.rootView.routeAdapter.routes.get(0).raw);

        // Edit a line: a tap on the row turns the rule off; the row menu's delete removes it.
        ((EditText) find(decor(), "NET")).setText("");
        settle();
        row("example.org").performClick();
        await(() -> !ruleNamed("DOMAIN-SUFFIX,example.org,REJECT").enabled);
        row("example.org").performLongClick();
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        await(() -> rules().size() == 1 && !rules().contains("DOMAIN-SUFFIX,example.org,REJECT"));

        // The final action: the picker's REJECT row.
        click(R.string.final_rule_title);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 2 of the final-action picker sets rulesFinalAction to 2; the same action value 2
        // comes back for REJECT in the GeoIP region below.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        await(() -> state().summary.rulesFinalAction == 2);

        // GeoIP: a country and an action are kept with the rule off; matching by country needs
        // the database, which this build does not bundle, so turning it on is refused.
        click(R.string.geoip_title);
        AlertDialog geoIp = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = geoIp.getWindow().getDecorView();
        find(form, activity.getString(R.string.nthbe_prefs_app_policy_direct)).performClick();
        // Tapping DIRECT in the GeoIP form sets selectedValue to 1. REJECT, tapped next, ends up
        // as action 2 in the saved region.
        assertEquals(1, activity.rootView.selectedValue);
        Switch enabled = (Switch) find(form, activity.getString(R.string.geoip_enabled));
        enabled.setChecked(true);
        find(form, activity.getString(R.string.nthbe_prefs_app_policy_reject)).performClick();
        View country = find(form, activity.rootView.displayCountry(activity.rootView.selectedCountry));
        country.performClick();
        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The country picker lists display names, so Japan's position is looked up by its display
        // text rather than fixed.
        int japan = java.util.Arrays.asList(adapterTexts(countries)).indexOf(activity.rootView.displayCountry("JP"));
        countries.performItemClick(null, japan, japan);
        assertEquals("JP", activity.rootView.selectedCountry);
        // The switch is turned off before saving, so the country and action are stored with
        // matching off: Region(false, "JP", 2).
        enabled.setChecked(false);
        geoIp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        await(() -> new Region(false, "JP", 2).equals(state().summary.region));

        click(R.string.geoip_title);
        form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Switch) find(form, activity.getString(R.string.geoip_enabled))).setChecked(true);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(new Region(false, "JP", 2), state().summary.region);
        // The failure is shown as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("GeoIP"));
    }

    @Test
    public void captureRecordsFilterSearchPageAndClearWhileTheTunnelCountsRuleHits() throws Exception {
        click(R.string.screen_page_rules);
        await(() -> state().summary.active);
        model.enqueue(model.backgroundExecutor, new app.callbacks.RuleEditSupplier(1, model, "IP-CIDR,192.0.2.0/24,DIRECT"), null, new app.callbacks.TunnelTask(model, 0));
        await(() -> rules().contains("IP-CIDR,192.0.2.0/24,DIRECT"));
        connect();

        // Recording on, then the apps' packets: a rule hit, a proxied TCP flow, a DNS query.
        click(R.string.screen_page_capture);
        ((Switch) find(decor(), activity.getString(R.string.screen_capture_enabled))).setChecked(true);
        settle();
        // pending turns true once recording is switched on and the settle has run.
        assertTrue(state().pending);
        write(ip(17, new byte[] {(byte) 192, 0, 2, 7}, udp(443, 100)));
        write(ip(6, new byte[] {(byte) 198, 51, 100, 9}, tcpSyn(80)));
        write(ip(17, new byte[] {10, 77, 0, 1}, dns("shop.example.org")));
        await(() -> entries().size() == 3);

        // Route filter DIRECT from the filter menu, then protocol TCP beside it, then all again.
        find(decor(), activity.getString(R.string.screen_filter)).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The rule's flow and the DNS query (the service's GEOIP,PRIVATE line takes the resolver's address).
        menu.getItem(0).getSubMenu().performIdentifierAction(RouteAction.DIRECT.ordinal() + 100, 0);
        await(() -> entries().size() == 2 && entries().stream().allMatch(entry -> entry.route == RouteAction.DIRECT));
        find(decor(), activity.getString(R.string.screen_filter)).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.getItem(1).getSubMenu().performIdentifierAction(StatusFilter.TCP.ordinal() + 200, 0);
        // The route and protocol filters combine: the only TCP flow is not DIRECT, so DIRECT plus
        // TCP leaves no records.
        await(() -> state().protocol == StatusFilter.TCP && entries().isEmpty());
        find(decor(), activity.getString(R.string.screen_filter)).performClick();
        // Id 300 is the top-level menu item that drops both filters, which is why three records
        // come back.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(300, 0);
        await(() -> entries().size() == 3);

        // Mode DNS shows the query alone; the search finds it by its name in RECENT mode too.
        click(R.string.capture_mode_dns);
        await(() -> state().connectionFilter == ConnectionFilter.DNS && entries().size() == 1);
        click(R.string.capture_mode_recent);
        await(() -> entries().size() == 3);
        ((EditText) find(decor(), activity.getString(R.string.screen_search_capture))).setText("example.org");
        // The IP flows have no domain, so only the DNS record's name holds "example.org".
        await(() -> entries().size() == 1 && "shop.example.org".equals(entries().get(0).domain));
        ((EditText) find(decor(), "example.org")).setText("");
        await(() -> entries().size() == 3);

        // The record detail; its quick rule opens the rule editor on the host.
        row("shop.example.org").performClick();
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(detail, activity.getString(R.string.capture_detail_title)));
        find(detail, activity.getString(R.string.capture_add_rule)).performClick();
        assertEquals("shop.example.org", field(ShadowDialog.getLatestDialog()).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Load more: past a full page of 100 records the button asks for the next 100.
        for (int port = 1000; port < 1100; port++) write(ip(17, new byte[] {(byte) 203, 0, 113, 5}, udp(port, 10)));
        await(() -> entries().size() == 100);
        assertEquals(View.VISIBLE, activity.rootView.loadMore.getVisibility());
        click(R.string.screen_load_more);
        // After one Load more the limit is 200. All 103 records fit, so the button is hidden
        // again.
        await(() -> entries().size() == 103);
        assertEquals(200, state().limit);
        assertEquals(View.GONE, activity.rootView.loadMore.getVisibility());

        // Hit counts on the rules page: one flow matched the rule.
        click(R.string.screen_page_rules);
        await(() -> state().counters.getValue("IP-CIDR,192.0.2.0/24,DIRECT") == 1);

        // Recording off clears what was captured.
        click(R.string.screen_page_capture);
        ((Switch) find(decor(), activity.getString(R.string.screen_capture_enabled))).setChecked(false);
        // Switching recording off clears pending and empties the entries while traffic stays
        // non-null, so the list is shown empty rather than gone.
        await(() -> !state().pending && state().traffic != null && entries().isEmpty());
    }

    @Test
    public void anEmptyCaptureHasNothingToExportAndACancelledExportSharesNothing() throws Exception {
        connect();
        click(R.string.screen_page_capture);
        ((Switch) find(decor(), activity.getString(R.string.screen_capture_enabled))).setChecked(true);
        await(() -> state().traffic != null);
        // Recording, but nothing recorded yet: nothing to export.
        click(R.string.screen_export);
        // The export button is tapped while recording is on but before any packet, so it has
        // nothing to export.
        assertEquals(activity.getString(R.string.capture_nothing_to_export), ShadowToast.getTextOfLatestToast());
        write(ip(17, new byte[] {(byte) 192, 0, 2, 7}, udp(443, 100)));
        await(() -> entries().size() == 1);
        // Activities started earlier are dropped, so the check below sees only what the export
        // might start.
        shadowOf(activity).clearNextStartedActivities();
        // performClick is used rather than click because the helper's settle would let the export
        // finish before the session hooks are released.
        find(decor(), activity.getString(R.string.screen_export)).performClick();
        // Leaving the session's work (as the view model does when it lets the exports go).
        model.releaseSessionHooks();
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theRecordDetailShowsTheRecordsProtocolInboundOutcomeAndPolicy() throws Exception {
        connect();
        record();
        write(ip(17, new byte[] {(byte) 192, 0, 2, 7}, udp(443, 100)));
        row("192.0.2.7").performClick();
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("UDP", detailValue(detail, R.string.capture_protocol));
        assertEquals("TUN UDP", detailValue(detail, R.string.capture_inbound));
        assertEquals("-", detailValue(detail, R.string.capture_outcome));
        // The policy value ends in " / -1" for a plain UDP flow that no custom rule matched.
        assertTrue(detailValue(detail, R.string.capture_policy).endsWith(" / -1"));
    }

    @Test
    public void aRecordWithoutADomainIsTitledByItsDestination() throws Exception {
        connect();
        record();
        write(ip(17, new byte[] {(byte) 192, 0, 2, 7}, udp(443, 100)));
        // The row's title, first in its top line.
        ViewGroup top = (ViewGroup) ((ViewGroup) row("192.0.2.7")).getChildAt(0);
        assertEquals("192.0.2.7", ((android.widget.TextView) top.getChildAt(0)).getText().toString());
    }

    @Test
    public void anActiveRecordsTimesRunOnTheProgramsClock() throws Exception {
        connect();
        record();
        write(ip(17, new byte[] {(byte) 192, 0, 2, 7}, udp(443, 100)));
        // Waits for the record's row to appear, so the settle that follows moves the main clock by
        // its 2000 ms while the record is open.
        row("192.0.2.7");
        settle();
        row("192.0.2.7").performClick();
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.text.DateFormat time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);
        assertFalse(time.parse(detailValue(detail, R.string.capture_started))
                .after(time.parse(detailValue(detail, R.string.capture_ended))));
        String duration = detailValue(detail, R.string.capture_duration);
        // The duration text has the form "<seconds> s". Because of the 2000 ms clock jump in
        // settle it reads at least 2.
        assertTrue(duration, Double.parseDouble(duration.replace(" s", "")) >= 2);
    }

    @Test
    public void aDnsQueryForANameOffTheMeshGoesByTheRules() throws Exception {
        click(R.string.screen_page_rules);
        await(() -> state().summary.active);
        click(R.string.screen_add_rule);
        Dialog editor = ShadowDialog.getLatestDialog();
        field(editor).setText("example.com");
        find(editor.getWindow().getDecorView(), activity.getString(R.string.nthbe_prefs_app_policy_reject)).performClick();
        find(editor.getWindow().getDecorView(), activity.getString(R.string.save)).performClick();
        await(() -> rules().contains("DOMAIN-SUFFIX,example.com,REJECT"));
        connect();
        record();
        // The query for shop.example.com falls under the DOMAIN-SUFFIX,example.com,REJECT rule
        // added above.
        write(ip(17, new byte[] {10, 77, 0, 1}, dns("shop.example.com")));
        // Rejected: listed so, and the app gets no answer.
        assertNotNull(find(row("shop.example.com"), RouteAction.REJECT.name()));
        java.nio.channels.SocketChannel kernel = ShadowVpnServiceBuilder.kernel();
        // A non-blocking read returns 0 when the engine has written nothing back, which shows the
        // query got no answer.
        kernel.configureBlocking(false);
        assertEquals(0, kernel.read(ByteBuffer.allocate(1500)));
        click(R.string.screen_page_rules);
        // The rule's row shows its detail text built with a count of 1 and the enabled status. It
        // is awaited because the hit count is read back from the engine.
        await(() -> find(decor(), activity.getString(R.string.nthbe_route_rule_detail_format,
                activity.getString(R.string.nthbe_route_rule_prefix), 1, activity.getString(R.string.nthbe_status_enabled))) != null);
    }

    @Test
    public void aMalformedPacketIsDroppedAndTheNextOneRead() throws Exception {
        connect();
        record();
        byte[] malformed = ip(17, new byte[] {(byte) 192, 0, 2, 8}, udp(443, 10));
        // A first byte of 0x55 carries IP version 5 in its high nibble, so this is not an IPv4
        // packet for the engine.
        malformed[0] = 0x55;
        write(malformed);
        settle();
        write(ip(17, new byte[] {(byte) 192, 0, 2, 7}, udp(443, 100)));
        // The valid packet written after the malformed one still becomes a row, so the reader went
        // on past the bad packet.
        assertNotNull(row("192.0.2.7"));
    }

    @Test
    public void theRulesPageListsTheServicesLinesBesideTheCustomOnes() throws Exception {
        click(R.string.screen_page_rules);
        await(() -> state().summary.active);
        // The service's line, not marked as the user's.
        assertNull(StartRunner.findContaining(row("service.example"), activity.getString(R.string.nthbe_status_enabled)));
    }

    // ---- the program's controls ---------------------------------------------------------------

    private void connect() {
        click(R.string.screen_page_overview);
        click(R.string.screen_connect);
        // The notification prompt is requested only on a connect that asks for it, so it may be
        // absent; when present it is refused, and connecting goes on.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            settle();
        }
        StartRunner.grantVpnConsent(activity);
        settle();
        // Keeps the controller so forget can destroy the service this test started.
        service = StartRunner.runStartedService(activity);
        await(() -> shown(R.string.screen_disconnect));
    }

    /** Recording on, on the capture page. */
    private void record() {
        click(R.string.screen_page_capture);
        ((Switch) find(decor(), activity.getString(R.string.screen_capture_enabled))).setChecked(true);
        settle();
    }

    /** The value beside a label in the record detail. */
    private String detailValue(View detail, int label) {
        // The label and its value are siblings in one row; the value is the row's second child.
        ViewGroup row = (ViewGroup) find(detail, activity.getString(label)).getParent();
        return ((android.widget.TextView) row.getChildAt(1)).getText().toString();
    }

    private AppState state() {
        return model.currentState();
    }

    /** The list row (a rule, a record) showing the text. */
    private View row(String value) {
        await(() -> find(decor(), value) != null);
        // The text may sit deep in the row, so the walk climbs parents until it reaches the view
        // that handles clicks. It fails with a NullPointerException if no ancestor has a listener.
        View row = find(decor(), value);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    private List<String> rules() {
        List<String> texts = new ArrayList<>();
        for (Object rule : state().summary.customRules) texts.add(((RuleLine) rule).raw);
        return texts;
    }

    private RuleLine ruleNamed(String raw) {
        for (Object rule : state().summary.customRules) if (((RuleLine) rule).raw.equals(raw)) return (RuleLine) rule;
        // Fails the test with the rule that was sought and the raw text of every custom rule
        // present.
        throw new AssertionError(raw + " in " + rules());
    }

    @SuppressWarnings("unchecked")
    private List<SessionSnapshot> entries() {
        // traffic is null until capture data exists, and an empty list is returned then so callers
        // can count without a null check.
        return state().traffic == null ? new ArrayList<>() : (List<SessionSnapshot>) state().traffic.entries;
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    private boolean shown(int text) {
        return StartRunner.shown(activity, text);
    }

    private void click(int text) {
        // Pages render after a settle, so the button's text is awaited before StartRunner clicks
        // it.
        await(() -> find(decor(), activity.getString(text)) != null);
        StartRunner.click(activity, this::settle, text);
    }

    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The rule editor's value field. */
    private static EditText field(Dialog editor) {
        List<View> found = new ArrayList<>();
        collectEditTexts(editor.getWindow().getDecorView(), found);
        // Takes the first EditText in depth-first order, which in the rule editor is the value
        // field.
        return (EditText) found.get(0);
    }

    private static void collectEditTexts(View view, List<View> found) {
        if (view instanceof EditText) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEditTexts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static String[] adapterTexts(ListView list) {
        String[] texts = new String[list.getAdapter().getCount()];
        // The country picker's items are turned to strings so a display name can be found by
        // indexOf.
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(list.getAdapter().getItem(i));
        return texts;
    }

    /** Lets the program run, with the main looper's clock moved on past a poll interval. */
    private void settle() {
        // Sixteen rounds of idling the main looper with a 25 ms real sleep between them, so
        // executor and engine threads get about 400 ms of wall time.
        for (int i = 0; i < 16; i++) {
            // Only the ninth round moves the looper's clock forward by 2000 ms, so each settle
            // advances the program's clock by exactly two seconds.
            if (i == 8) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void await(BooleanSupplier condition) {
        // Passes this class's settle, so every poll of the condition also runs the looper and
        // moves its clock.
        StartRunner.await(activity, this::settle, 25, condition);
    }

    // ---- the apps' packets, written to the kernel end of the tun ---------------------------------

    static void write(byte[] packet) throws Exception {
        // Writes to the kernel end of the tun, so the engine reads it as a packet sent by an app.
        ShadowVpnServiceBuilder.kernel().write(ByteBuffer.wrap(packet));
    }

    static byte[] ip(int protocol, byte[] destination, byte[] payload) {
        // Builds a 20-byte IPv4 header: 0x45 is version 4 with a five-word header, then total
        // length, zero id and flags, TTL 64, the protocol, a zero checksum, and source 10.77.0.2.
        // For a UDP payload of 8 + 100 bytes the total length is 128.
        return ByteBuffer.allocate(20 + payload.length).put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length))
                .putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0).put(new byte[] {10, 77, 0, 2})
                .put(destination).put(payload).array();
    }

    private static byte[] udp(int port, int size) {
        // Source port 40000, the given destination port, and length 8 + size. The checksum and the
        // size bytes of payload are left as zeros.
        return ByteBuffer.allocate(8 + size).putShort((short) 40000).putShort((short) port)
                .putShort((short) (8 + size)).putShort((short) 0).array();
    }

    private static byte[] tcpSyn(int port) {
        // A 20-byte TCP header from port 40001 with sequence 1: 0x50 gives a five-word data
        // offset, 0x02 sets only SYN, and the window is 65535.
        return ByteBuffer.allocate(20).putShort((short) 40001).putShort((short) port).putInt(1).putInt(0)
                .put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0).array();
    }

    /** A query for the name's A record. */
    static byte[] dns(String name) {
        // Space is a 12-byte header plus the name's length plus 2 for the label bytes, plus 4 for
        // type and class. "shop.example.org" takes 12 + 18 + 4 = 34 bytes. The header holds id 7,
        // flags 0x0100 for recursion desired, and one question.
        ByteBuffer question = ByteBuffer.allocate(12 + name.length() + 2 + 4).putShort((short) 7).putShort((short) 0x0100)
                .putShort((short) 1).putShort((short) 0).putInt(0);
        // Each dot-separated label is written as its length byte and its ASCII text, and the zero
        // byte after the loop ends the name.
        for (String label : name.split("\\.")) question.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        question.put((byte) 0).putShort((short) 1).putShort((short) 1);
        byte[] body = question.array();
        // Wrapped in UDP from port 40002 to port 53, with length 8 plus the question, for example
        // 42 for "shop.example.org".
        return ByteBuffer.allocate(8 + body.length).putShort((short) 40002).putShort((short) 53)
                .putShort((short) (8 + body.length)).putShort((short) 0).put(body).array();
    }
}
