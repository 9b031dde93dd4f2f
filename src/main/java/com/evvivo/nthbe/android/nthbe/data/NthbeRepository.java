/*
 * Gives the app a single entry point to one NthbeAccountBackend, created from the application
 * context when the repository is built. Nearly every method forwards its arguments and callback to
 * that backend unchanged; refreshBootstrap and resetServiceRecovery map to refresh and
 * resetRecovery. The only logic of its own is the outbound mode, stored as a string through PZKey
 * with a second key as fallback, and read again on each selectServer call so the backend receives
 * the mode current at that moment.
 */
package com.evvivo.nthbe.android.nthbe.data;

import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;

import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.NthbeAnnouncement;
import com.evvivo.nthbe.android.nthbe.domain.NthbeAppUpdate;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlanPage;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServerPage;
import com.evvivo.nthbe.android.nthbe.domain.NthbeSession;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

import java.util.List;

public final class NthbeRepository {
    /**
     * Holds one of "Direct", "Global", "RuleBased" or "AppRules", written by setOutboundMode and
     * compared exactly in outboundMode.
     */
    private static final String KEY_OUTBOUND_MODE = "nthbe.outbound.mode";

    /**
     * Result channel for every asynchronous call; the backend's default methods complete it on the
     * calling thread.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(Throwable error);
    }

    private final NthbeAccountBackend account;

    public NthbeRepository(Context context) {
        // Passing the application context means the backend does not hold whatever context the
        // caller passed, such as an activity.
        account = createAccountBackend(context.getApplicationContext());
    }

    /**
     * The single place the backend is chosen; it is always the native backend.
     */
    private static NthbeAccountBackend createAccountBackend(Context context) {
        return new NthbeNativeAccountBackend(context);
    }

    public boolean accountRecoveryPending() {
        return account.accountRecoveryPending();
    }

    public NthbeAccountRecoveryWatch accountRecoveryWatch(Handler handler, Runnable onChange) {
        return account.accountRecoveryWatch(handler, onChange);
    }

    public void fetchServers(Callback<List<NthbeServer>> callback) {
        account.fetchServers(callback);
    }

    /**
     * With the default backend behaviour only page 1 succeeds.
     */
    public void fetchServerPage(
            int page,
            Callback<NthbeServerPage> callback
    ) {
        account.fetchServerPage(page, callback);
    }

    public void fetchDevices(Callback<NthbeDevices> callback) {
        account.fetchDevices(callback);
    }

    public void fetchPlans(int itemsPerPage, Callback<NthbePlanPage> callback) {
        account.fetchPlans(itemsPerPage, callback);
    }

    public NthbeCheckoutWatch checkoutWatch(
            Handler handler,
            NthbeCheckoutWatch.Account request,
            NthbeCheckoutWatch.Listener listener
    ) {
        return account.checkoutWatch(handler, request, listener);
    }

    public void announcement(Callback<NthbeAnnouncement> callback) {
        account.announcement(callback);
    }

    public void checkAppUpdate(Callback<NthbeAppUpdate> callback) {
        account.checkAppUpdate(callback);
    }

    public boolean diagnosticsExportEnabled() {
        return account.diagnosticsExportEnabled();
    }

    public void faqUrl(Callback<String> callback) {
        account.faqUrl(callback);
    }

    /**
     * Returns whether a check should start; callers report the result later through
     * finishUpdateCheck.
     */
    public boolean beginUpdateCheck(long nowMillis, boolean signedIn) {
        return account.beginUpdateCheck(nowMillis, signedIn);
    }

    public void finishUpdateCheck(long nowMillis, boolean loaded) {
        account.finishUpdateCheck(nowMillis, loaded);
    }

    public void installAppUpdate(
            NthbeAppUpdate update,
            IntentSender authorisedBy,
            NthbeAccountBackend.UpdateProgress progress,
            Callback<Void> callback
    ) {
        account.installAppUpdate(update, authorisedBy, progress, callback);
    }

    public void cancelAppUpdate() {
        account.cancelAppUpdate();
    }

    public void websiteUrl(Callback<String> callback) {
        account.websiteUrl(callback);
    }

    public void sendFeedback(String email, Callback<Void> callback) {
        account.sendFeedback(email, callback);
    }

    public void login(String email, String password, Callback<NthbeSession> callback) {
        account.login(email, password, callback);
    }

    public void register(String email, String password, Callback<NthbeSession> callback) {
        account.register(email, password, callback);
    }

    public void resetAndLogin(
            String email,
            String password,
            Callback<NthbeSession> callback
    ) {
        account.resetAndLogin(email, password, callback);
    }

    public void logout(Callback<Void> callback) {
        account.logout(callback);
    }

    /**
     * Forwards to the backend's refresh.
     */
    public void refreshBootstrap(Callback<Void> callback) {
        account.refresh(callback);
    }

    public void checkSession(Callback<Void> callback) {
        account.checkSession(callback);
    }

    public void clearLocalSession(Callback<Void> callback) {
        account.clearLocalSession(callback);
    }

    public void setLanguage(String language, Callback<Void> callback) {
        account.setLanguage(language, callback);
    }

    /**
     * The mode is read from storage at call time, so a setOutboundMode made just before changes
     * what this sends.
     */
    public void selectServer(long serverId, Callback<NthbeSession> callback) {
        account.selectServer(serverId, outboundMode(), callback);
    }

    public NthbeSession currentSession() {
        return account.currentSession();
    }

    public void resetDevices(Callback<NthbeDevices> callback) {
        account.resetDevices(callback);
    }

    /**
     * Forwards to the backend's resetRecovery.
     */
    public void resetServiceRecovery(Callback<Void> callback) {
        account.resetRecovery(callback);
    }

    /**
     * Matches the stored string exactly, case included, so "global" matches none of the names and
     * falls through to the second key.
     */
    public OutboundMode outboundMode() {
        String value = PZKey.valueForKey(KEY_OUTBOUND_MODE);
        if ("Direct".equals(value)) return OutboundMode.DIRECT;
        if ("Global".equals(value)) return OutboundMode.GLOBAL;
        if ("RuleBased".equals(value)) return OutboundMode.RULE_BASED;
        if ("AppRules".equals(value)) return OutboundMode.APP_RULES;
        // Fallback: "0" gives GLOBAL and any other value gives RULE_BASED, e.g. no mode stored and
        // a demand of "1" yields RULE_BASED.
        return "0".equals(PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND")) ? OutboundMode.GLOBAL : OutboundMode.RULE_BASED;
    }

    /**
     * A null mode throws NullPointerException from the switch; each case writes the mode key, so
     * outboundMode returns the same mode afterwards.
     */
    public void setOutboundMode(OutboundMode mode) {
        switch (mode) {
            // DIRECT leaves KEY_GLOBAL_MODE_DEMAND as it was, so the fallback keeps its earlier
            // value.
            case DIRECT -> PZKey.setValueForKey(KEY_OUTBOUND_MODE, "Direct");
            case GLOBAL -> {
                PZKey.setValueForKey(KEY_OUTBOUND_MODE, "Global");
                // "0" is the value the fallback in outboundMode reads as GLOBAL.
                PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "0");
            }
            case RULE_BASED -> {
                PZKey.setValueForKey(KEY_OUTBOUND_MODE, "RuleBased");
                // "1" makes the fallback read RULE_BASED.
                PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "1");
            }
            case APP_RULES -> {
                PZKey.setValueForKey(KEY_OUTBOUND_MODE, "AppRules");
                // Uses "1" as well, so if the mode key holds no known name this reads back as
                // RULE_BASED, not APP_RULES.
                PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "1");
            }
        }
    }
}
