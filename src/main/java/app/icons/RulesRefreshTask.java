/*
 * Refreshes the rules for the signed-in shared account, holding the account core's lock for the
 * whole call after checking and confirming the session. It loads the stored server profile,
 * fetches fresh rules for it, saves them back to profile storage, persists state and returns the
 * rules.
 */
package app.icons;

import app.account.AccountCore;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import java.util.concurrent.Callable;

public final class RulesRefreshTask implements Callable {
    public final AccountCore session;

    public RulesRefreshTask(AccountCore accountHolder) {
        session = accountHolder;
    }

    @Override
    public Object call() {
        synchronized (session) {
            session.sessionGate.checkSession(true, "Rules refresh");
            session.publish(null);
            session.sessionGate.requireConfirmedSession("Rules refresh");
            // Slot 1 of the owner snapshot is taken as the account id; zero or a negative value
            // means no authenticated account.
            final long accountId = session.sessionOwner.snapshot()[1];
            if (accountId <= 0L)
                throw new IllegalStateException("Shared account is not authenticated");
            try (final NativeVersionClient.ServerProfile profile = session.versionClient
                .loadServerProfile(accountId,
                    session.profileStorage)) {
                if (profile.server <= 0L)
                    throw new IllegalStateException("Stored profile requires server reselection");
                // On success the returned rules stay open and the caller owns them. If logging,
                // saving or persisting throws, the rules are closed before the error propagates.
                var rules = this.session.versionClient.refreshRules(accountId, profile.profile);
                try {
                    NthbeNativeAccountBackend.logRuleIssues(
                        rules, profile.server, "rules refreshed");
                    session.versionClient.saveServerProfile(accountId, profile.server, rules,
                        session.profileStorage);
                    session.persistState();
                    return rules;
                } catch (final RuntimeException error) {
                    rules.close();
                    throw error;
                }
            }
        }
    }
}
