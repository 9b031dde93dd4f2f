package app.icons;

import app.account.AccountCore;
import java.util.function.Function;

/** Edits a saved rule in the account's stored profile. */
public final class SavedRuleEditor implements Function<Object, Object> {
    public final AccountCore account;
    public final int action;
    public final String note;

    public SavedRuleEditor(AccountCore account, int action, String note) {
        this.account = account;
        this.action = action;
        this.note = note;
    }

    /**
     * The rule id is passed straight to the client together with the account's data directory.
     */
    @Override
    public Object apply(Object ruleId) {
        AccountCore account = this.account;
        return account.versionClient.editSavedRule((Long) ruleId, account.profileStorage, action, note);
    }
}
