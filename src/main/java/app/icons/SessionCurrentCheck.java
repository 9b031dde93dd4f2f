package app.icons;

import com.evvivo.nthbekit.NativeAppUpdate;

import java.util.function.IntPredicate;

/**
 * Returns whether the given updater session is still current.
 */
public final class SessionCurrentCheck implements IntPredicate {
    @Override
    public final boolean test(int session) {
        // Passes the session id straight to the native updater.
        return NativeAppUpdate.sessionCurrent(session);
    }
}
