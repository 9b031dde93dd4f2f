/*
 * Declares the account and service operations that NthbeRepository forwards to, each reporting
 * through NthbeRepository.Callback. A backend must implement sign-in, registration, logout,
 * refresh, the server list and selection, session queries, recovery reset and the checkout watch.
 * The default methods report the other features as absent: most fail the callback at once with
 * UnsupportedOperationException on the caller's thread, while a few succeed with null or return
 * false or a watch that ignores its updates. The default fetchServerPage builds page 1 from
 * fetchServers.
 */
package com.evvivo.nthbe.android.nthbe.data;

import android.content.IntentSender;
import android.os.Handler;

import com.evvivo.nthbe.android.nthbe.domain.NthbeAnnouncement;
import com.evvivo.nthbe.android.nthbe.domain.NthbeAppUpdate;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlanPage;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServerPage;
import com.evvivo.nthbe.android.nthbe.domain.NthbeSession;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

import java.util.List;

public interface NthbeAccountBackend {
    void login(String email, String password, NthbeRepository.Callback<NthbeSession> callback);

    void register(String email, String password, NthbeRepository.Callback<NthbeSession> callback);

    /**
     * The default never yields a session; the callback fails at once and the credentials are not
     * used.
     */
    default void resetAndLogin(
            final String email,
            final String password,
            final NthbeRepository.Callback<NthbeSession> callback
    ) {
        callback.onFailure(new UnsupportedOperationException("Devices require the shared account backend"));
    }

    void logout(NthbeRepository.Callback<Void> callback);

    void refresh(NthbeRepository.Callback<Void> callback);

    /**
     * Reports success without any check, so callers treat the session as still valid.
     */
    default void checkSession(NthbeRepository.Callback<Void> callback) {
        callback.onSuccess(null);
    }

    /** Defaults to a plain logout. */
    default void clearLocalSession(NthbeRepository.Callback<Void> callback) {
        logout(callback);
    }

    void fetchServers(NthbeRepository.Callback<List<NthbeServer>> callback);

    /** Without paging support only the first page exists, built from the full server list. */
    default void fetchServerPage(
            int page,
            NthbeRepository.Callback<NthbeServerPage> callback
    ) {
        // Only page 1 can be served, so page 0 or page 2 fails at once without fetching anything.
        if (page != 1) {
            callback.onFailure(new UnsupportedOperationException(
                    "Server paging requires the shared account backend"
            ));
            return;
        }
        // The full list reaches the page callback through ServerListPageCallback, which gets this
        // backend and the caller's callback.
        fetchServers(new ServerListPageCallback(this, callback));
    }

    void selectServer(long id, OutboundMode mode, NthbeRepository.Callback<NthbeSession> callback);

    NthbeSession currentSession();

    boolean isSignedIn();

    /**
     * No recovery is ever pending unless a backend overrides this.
     */
    default boolean accountRecoveryPending() {
        return false;
    }

    default void fetchDevices(NthbeRepository.Callback<NthbeDevices> callback) {
        callback.onFailure(new UnsupportedOperationException("Devices require the shared account backend"));
    }

    /**
     * itemsPerPage is ignored by the default, which always fails.
     */
    default void fetchPlans(
            int itemsPerPage,
            NthbeRepository.Callback<NthbePlanPage> callback
    ) {
        callback.onFailure(new UnsupportedOperationException(
                "Plan catalogue requires the shared account backend"
        ));
    }

    /**
     * The password is not checked or used; the request fails at once.
     */
    default void deleteAccount(String accountPassword, NthbeRepository.Callback<Void> callback) {
        callback.onFailure(
                new UnsupportedOperationException("Account deletion requires the shared account backend")
        );
    }

    default void resetDevices(NthbeRepository.Callback<NthbeDevices> callback) {
        callback.onFailure(new UnsupportedOperationException("Devices require the shared account backend"));
    }

    void resetRecovery(NthbeRepository.Callback<Void> callback);

    /**
     * Succeeds without storing the language, so callers cannot tell it was ignored.
     */
    default void setLanguage(String language, NthbeRepository.Callback<Void> callback) {
        callback.onSuccess(null);
    }

    /** The default watch ignores all updates. */
    default NthbeAccountRecoveryWatch accountRecoveryWatch(Handler handler, Runnable onChange) {
        // The returned watch ignores handler and onChange, so onChange never runs; its close is
        // the interface's no-op.
        return (pending, checking, complete) -> {
        };
    }

    NthbeCheckoutWatch checkoutWatch(
            Handler handler,
            NthbeCheckoutWatch.Account request,
            NthbeCheckoutWatch.Listener listener
    );

    default void announcement(NthbeRepository.Callback<NthbeAnnouncement> callback) {
        callback.onFailure(new UnsupportedOperationException("Announcement requires the shared account backend"));
    }

    /** By default no update is reported. */
    default void checkAppUpdate(NthbeRepository.Callback<NthbeAppUpdate> callback) {
        // A null result here means no update, so callers must accept a null success value.
        callback.onSuccess(null);
    }

    default boolean diagnosticsExportEnabled() {
        return false;
    }

    default void faqUrl(NthbeRepository.Callback<String> callback) {
        callback.onFailure(new UnsupportedOperationException("FAQ requires the shared account backend"));
    }

    /**
     * Decides whether a check should run; the default allows it only when signed in and ignores
     * the time, e.g. (now, false) returns false.
     */
    default boolean beginUpdateCheck(long nowMillis, boolean signedIn) {
        return signedIn;
    }

    /**
     * Counterpart of beginUpdateCheck; the default keeps no record of the time or outcome.
     */
    default void finishUpdateCheck(long nowMillis, boolean loaded) {
    }

    /**
     * Receives install progress as a percentage.
     */
    interface UpdateProgress {
        void onProgress(int percentage);
    }

    /**
     * The default fails without calling progress or using the IntentSender.
     */
    default void installAppUpdate(
            NthbeAppUpdate candidate,
            IntentSender authorisedBy,
            UpdateProgress progress,
            NthbeRepository.Callback<Void> callback
    ) {
        callback.onFailure(new UnsupportedOperationException(
                "In-app updates require the shared account backend"
        ));
    }

    default void cancelAppUpdate() {
    }

    default void websiteUrl(NthbeRepository.Callback<String> callback) {
        callback.onFailure(new UnsupportedOperationException("Website requires the shared account backend"));
    }

    default void sendFeedback(String email, NthbeRepository.Callback<Void> callback) {
        callback.onFailure(new UnsupportedOperationException(
                "Feedback requires the shared account backend"
        ));
    }
}
