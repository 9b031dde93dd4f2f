package app.ui;

import java.util.function.Consumer;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

/**
 * A search text put into the state: kind 2 the capture search (AppState.query), any other kind
 * the rule search (AppState.note).
 */
public final class DomainAction implements Consumer {
    public final String text;
    public final int kind;

    public DomainAction(String text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        AppState state = (AppState) value;
        if (kind == 2) {
            state.query = text;
        } else {
            state.note = text;
        }
    }
}
