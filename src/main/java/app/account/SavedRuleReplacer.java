/*
 * Forwards a saved rule id, together with the account key, replacement text and appKey, to the
 * account engine's replaceSavedRule and returns its result.
 */
package app.account;

import java.util.function.Function;

// 替换已保存的规则
public final class SavedRuleReplacer implements Function<Long, Object> {

    public final AccountCore deployment;
    public final String replacement, appKey; // 替换规则

    public SavedRuleReplacer(AccountCore deployment, String replacement, String appKey) {
        this.deployment = deployment;
        this.replacement = replacement;
        this.appKey = appKey;
    }

    @Override
    public Object apply(Long id) {
        return deployment.engine.replaceSavedRule(
                id, deployment.accountKey, replacement, appKey);
    }

}
