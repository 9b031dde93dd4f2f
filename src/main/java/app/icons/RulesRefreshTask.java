package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import java.util.concurrent.Callable;

public final class RulesRefreshTask implements Callable {
    public final AccountHolder session;

    public RulesRefreshTask(AccountHolder accountHolder) {
        session = accountHolder;
    }

    @Override
    public Object call() {
        // The whole refresh runs under the account holder lock, so it cannot interleave with other
        // work synchronized on it.
        synchronized (session) {
            session.accountOperation.begin(true, "Rules refresh");
            session.clearSelection(null);
            session.accountOperation.claim("Rules refresh");
            final long accountId = session.accountState.snapshot()[1];
            // Account id is the second snapshot entry; zero or negative means no authenticated
            // account.
            if (accountId <= 0L)
                throw new IllegalStateException("Shared account is not authenticated");
            try (final NativeVersionClient.ServerProfile profile = session.client
                .loadServerProfile(accountId,
                    session.profileScope)) {
                // A stored profile without a positive server id cannot be refreshed and needs a
                // server chosen again.
                if (profile.server <= 0L)
                    throw new IllegalStateException("Stored profile requires server reselection");
                var rules = this.session.client.refreshRules(accountId, profile.profile);
                try {
                    NthbeNativeAccountBackend.logRuleIssues(
                        rules, profile.server, "rules refreshed");
                    session.client.saveServerProfile(accountId, profile.server, rules,
                        session.profileScope);
                    session.refreshAccount();
                    return rules;
                } catch (final RuntimeException error) {
                    // Rules are closed only when saving or refreshing fails; on success ownership
                    // passes to the caller.
                    rules.close();
                    throw error;
                }
            }
        }
    }
}
