/*
 * Writes a ServerSummary into an AppState and substitutes ServerSummary.empty() when the summary
 * is null, so state.summary is never left null by this consumer. Kind 0 only replaces the summary.
 * Any other kind also sets loading to false, ending a load that this result completes.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.util.function.Consumer;

public final class ModelUpdater implements Consumer {
    public final ServerSummary value;
    public final int kind;

    public ModelUpdater(ServerSummary result, int kind) {
        this.kind = kind;
        this.value = result;
    }

    @Override
    public final void accept(Object target) {
        int dataId = this.kind;
        AppState state = (AppState) target;
        switch (dataId) {
            case 0:
                ServerSummary localModel = this.value;
                if (localModel == null) {
                    state.getClass();
                    // The empty summary is created on each call when the value is null, and not
                    // once in the constructor.
                    localModel = ServerSummary.empty();
                }
                state.summary = localModel;
                break;
            default:
                ServerSummary model = this.value;
                if (model == null) {
                    state.getClass();
                    model = ServerSummary.empty();
                }
                state.summary = model;
                // Only the non-zero kinds clear the loading flag. Kind 0 leaves it as it was.
                state.loading = false;
        }
    }
}
