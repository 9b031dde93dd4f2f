/*
 * Takes a saved rule id, passes it with the account's profile storage, the rule name and the rule
 * value to the version client's replaceSavedRule, and returns that result unchanged.
 */
package app.icons;

import app.account.AccountCore;
import java.util.function.Function;

/** Replaces a saved rule in the account's stored profile. */
public final class SavedRuleReplacer implements Function<Long, Object> {
    public final AccountCore account;
    public final String ruleName;
    public final String ruleValue;

    public SavedRuleReplacer(AccountCore account, String ruleName, String ruleValue) {
        this.account = account;
        this.ruleName = ruleName;
        this.ruleValue = ruleValue;
    }

    @Override
    public Object apply(Long ruleId) {
        AccountCore account = this.account;
        return account.versionClient.replaceSavedRule(ruleId, account.profileStorage, ruleName, ruleValue);
    }
}
