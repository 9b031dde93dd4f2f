/*
 * Forwards a saved rule id, together with the account key, mode and key, to the account engine's
 * editSavedRule and returns its result.
 */
package app.account;

import java.util.function.Function;

// 修改规则
public final class SavedRuleEditor implements Function<Long, Object> {

    public final AccountCore deployment;
    public final int mode;
    public final String key;

    public SavedRuleEditor(AccountCore deployment, int mode, String key) {
        this.deployment = deployment;
        this.mode = mode;
        this.key = key;
    }

    @Override
    public Object apply(Long id) {
        return deployment.engine.editSavedRule(
                id, deployment.accountKey, mode, key);
    }
}
