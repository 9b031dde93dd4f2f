package app.icons;

import com.evvivo.nthbekit.NativeAppUpdate;

import java.util.function.IntConsumer;

/**
 * Marks the given updater session as finished.
 */
public final class SessionFinishedHandler implements IntConsumer {
    @Override
    public final void accept(int session) {
        // Passes the session id straight to the native updater.
        NativeAppUpdate.sessionFinished(session);
    }
}
