package app.icons;

import java.util.function.Function;

/** Edits a saved rule in the account's stored profile. */
public final class SavedRuleEditor implements Function<Long, Object> {
    public final AccountHolder account;
    public final int action;
    public final String note;

    public SavedRuleEditor(AccountHolder account, int action, String note) {
        this.account = account;
        this.action = action;
        this.note = note;
    }

    /**
     * The rule id is passed straight to the client together with the account's data directory.
     */
    @Override
    public Object apply(Long ruleId) {
        AccountHolder account = this.account;
        return account.client.editSavedRule(ruleId, account.dataDir, action, note);
    }
}
