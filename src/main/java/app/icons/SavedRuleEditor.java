/*
 * Takes a saved rule id, passes it with the account's profile storage, the action and the note to
 * the version client's editSavedRule, and returns that result unchanged.
 */
package app.icons;

import app.account.AccountCore;
import java.util.function.Function;

/** Edits a saved rule in the account's stored profile. */
public final class SavedRuleEditor implements Function<Long, Object> {
    public final AccountCore account;
    public final int action;
    public final String note;

    public SavedRuleEditor(AccountCore account, int action, String note) {
        this.account = account;
        this.action = action;
        this.note = note;
    }

    @Override
    public Object apply(Long ruleId) {
        AccountCore account = this.account;
        return account.versionClient.editSavedRule(ruleId, account.profileStorage, action, note);
    }
}
