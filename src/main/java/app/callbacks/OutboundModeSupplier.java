/*
 * With useStore set, applies the outbound mode through the settings store and returns the store's
 * result. Otherwise it returns the current state's summary. On a runtime failure it posts a
 * ModeTask for that mode to the main handler and rethrows, so the caller still sees the error.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

import java.util.function.Supplier;

public final class OutboundModeSupplier implements Supplier {
    public final boolean useStore;
    public final MainViewModel controller;
    public final OutboundMode mode;

    public OutboundModeSupplier(MainViewModel controller, boolean cachemode, OutboundMode oMode) {
        this.controller = controller;
        this.useStore = cachemode;
        this.mode = oMode;
    }

    @Override
    public final Object get() {
        OutboundMode outboundMode=mode;
        MainViewModel model=controller;
        try {
            if (useStore) {
                return model.settingsStore.configureMode(outboundMode);
            }
            return model.currentState().summary;
        } catch (RuntimeException e) {
            model.mainHandler.post(new ModeTask(model, outboundMode,0));
            throw e;
        }
    }
}
