/*
 * Supplies either a resolved server summary or the controller's current summary, chosen by
 * fromCache. If the chosen lookup throws a RuntimeException, an OutboundModeTask for the same mode
 * is posted to the main handler and the same exception is rethrown to the caller.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

import java.util.function.Supplier;

public final class ModeSupplier implements Supplier {
    public final OutboundMode mode;
    public final AppController model;
    public final boolean fromCache;

    public ModeSupplier(AppController model, boolean first, OutboundMode outboundMode) {
        this.model = model;
        this.fromCache = first;
        this.mode = outboundMode;
    }

    @Override
    public final Object get() {
        RuntimeException error;
        AppController model = this.model;
        model.getClass();
        boolean cache = fromCache;
        OutboundMode mode = this.mode;
        if (cache) {
            try {
                // With fromCache true, the mode is resolved through the app view model.
                return model.appViewModel.resolveMode(mode);
            } catch (RuntimeException error2) {
                error = error2;
            }
        } else {
            try {
                // With fromCache false, the mode is ignored here and the summary already held in
                // the current state is returned.
                return model.currentState().summary;
            } catch (RuntimeException error3) {
                error = error3;
            }
        }
        // This line runs only after a failure, because both success paths return. The task is
        // posted before the throw, so the main-thread follow-up is queued even though get() fails.
        model.mainHandler.post(new OutboundModeTask(model, mode, 0));
        throw error;
    }
}
