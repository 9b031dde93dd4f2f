package app.icons;

import java.util.function.Function;

/** Replaces a saved rule in the account's stored profile. */
public final class SavedRuleReplacer implements Function<Long, Object> {
    /**
     * The account's client and data directory are read on each call, not captured at construction.
     */
    public final AccountHolder account;
    public final String ruleName;
    public final String ruleValue;

    public SavedRuleReplacer(AccountHolder account, String ruleName, String ruleValue) {
        this.account = account;
        this.ruleName = ruleName;
        this.ruleValue = ruleValue;
    }

    /**
     * The rule id comes from the caller; the account's client and data directory pick out the
     * stored profile.
     */
    @Override
    public Object apply(Long ruleId) {
        AccountHolder account = this.account;
        return account.client.replaceSavedRule(ruleId, account.dataDir, ruleName, ruleValue);
    }
}
