/*
 * Refreshes the rules of the stored server profile for the signed-in account and saves the result,
 * returning the refreshed profile open for the caller to use. After a session check and publish,
 * it holds the core's lock while it confirms the session, reads the account id, loads the profile,
 * refreshes the rules, logs rule issues, saves the profile and persists the state.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;

import java.util.concurrent.Callable;

public final class RulesRefreshTask implements Callable<NativeProfile> {
    public final AccountCore backend;

    public RulesRefreshTask(AccountCore backend) {
        this.backend = backend;
    }

    @Override
    public final NativeProfile call() {
        AccountCore b = this.backend;
        // The session is checked before taking the lock and confirmed again inside it.
        b.callbacks.checkSession(true, "Rules refresh");
        b.publish(null);
        NativeProfile refreshed;
        synchronized (b) {
            b.callbacks.requireConfirmedSession("Rules refresh");
            long accountId = b.accountStore.snapshot()[1];
            // The account id sits at index 1 of the snapshot and must be positive.
            if (accountId <= 0) throw new IllegalStateException("Shared account is not authenticated");
            try (NativeVersionClient.ServerProfile loaded = b.nativeClient.loadServerProfile(accountId, b.profileKey)) {
                if (loaded.server <= 0) throw new IllegalStateException("Stored profile requires server reselection");
                refreshed = b.nativeClient.refreshRules(accountId, loaded.profile);
                try {
                    NthbeNativeAccountBackend.logRuleIssues(refreshed, loaded.server, "rules refreshed");
                    b.nativeClient.saveServerProfile(accountId, loaded.server, refreshed, b.profileKey);
                    b.persistState();
                } catch (RuntimeException error) {
                    refreshed.close();
                    throw error;
                }
            }
        }
        return refreshed;
    }
}
