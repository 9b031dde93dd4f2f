/*
 * Turns an input into a configuration change through one of three branches chosen by direction.
 * Directions 0 and 1 take a saved-profile id (Long) and set the rules' final action or the mode in
 * the account's profile storage. The two-argument constructor fixes direction 2, which edits a
 * given NativeProfile with the int and string it holds.
 */
package app.icons;

import app.account.AccountCore;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;

import java.util.function.Function;

/** Applies the rules' final action or the mode to a saved account profile, or
    an integer setting with a text value to a given profile. */
public final class ModeConfigurer implements Function<Object, Object> {
    public final int mode;
    public final Object host;
    public final int direction;

    /**
     * The string is stored in host and passed to editRule as its text argument.
     */
    public ModeConfigurer(int currentMode, String targetHost) {
        direction = 2;
        mode = currentMode;
        host = targetHost;
    }

    public ModeConfigurer(AccountCore account, int currentMode, int targetMode) {
        // targetMode only picks the branch in apply; currentMode is the value actually written.
        direction = targetMode;
        host = account;
        mode = currentMode;
    }

    @Override
    public Object apply(Object input) {
        switch (direction) {
            case 0: {
                AccountCore account = (AccountCore) host;
                return account.versionClient.configureSavedRulesFinalAction((Long) input, account.profileStorage, mode);
            }
            case 1: {
                AccountCore account = (AccountCore) host;
                return account.versionClient.configureSavedMode((Long) input, account.profileStorage, mode);
            }
            default:
                return ((NativeProfile) input).editRule(mode, (String) host);
        }
    }
}
