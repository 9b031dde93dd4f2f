package app.account;

import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;

import java.util.function.Function;

/**
 * A Function that dispatches on action. Action 0 sets the final action of the account's saved
 * rules, and action 1 sets its saved mode; both go through the account engine with a Long input
 * and the type. The configKey constructor fixes action 2, which sends the input NativeProfile and
 * key to NativeVersionClient.applyProfile. Any action other than 0 or 1 takes the profile path.
 */
public final class RuleConfigFunction implements Function {

    public final int action;
    public final int type; // 类型
    public final Object target; // 账户或配置

    // 构造器
    public RuleConfigFunction(AccountCore deployment, int type, int action) {
        this.action = action;
        this.target = deployment;
        this.type = type;
    }
    /**
     * Fixes action 2, so apply expects a NativeProfile input and uses target as the config key
     * string.
     */
    public RuleConfigFunction(int type, String configKey) {
        this.action = 2;
        this.type = type;
        this.target = configKey;
    }

    @Override
    public Object apply(Object input) {
        switch (action) {
            case 0: {
                AccountCore deployment = (AccountCore) target;
                return deployment.engine.configureSavedRulesFinalAction(
                        (Long) input, deployment.accountKey, type);
            }
            case 1: {
                AccountCore deployment = (AccountCore) target;
                return deployment.engine.configureSavedMode(
                        (Long) input, deployment.accountKey, type);
            }
            default:
                return NativeVersionClient.applyProfile(
                        type, (String) target, (NativeProfile) input);
        }
    }

}
