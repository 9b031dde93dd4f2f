/*
 * Stores a ServerSummary in AppState.summary, using ServerSummary.empty() when none was given.
 * Kind 0 only assigns it, and every other kind also sets loading to false.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.util.function.Consumer;

public final class ModelAssignConsumer implements Consumer {
    public final int kind;
    public final ServerSummary model;

    public ModelAssignConsumer(ServerSummary model, int kind) {
        this.kind=kind;
        this.model =model;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                final AppState target = (AppState) obj;
                ServerSummary prefs =model;
                if (prefs == null) {
                    target.getClass();
                    prefs = ServerSummary.empty();
                }
                target.summary = prefs;
                return;
            default:
                final AppState state = (AppState) obj;
                ServerSummary chosen = this.model;
                if (chosen == null) {
                    state.getClass();
                    chosen = ServerSummary.empty();
                }
                state.summary = chosen;
                state.loading = false;
        }
    }
}
