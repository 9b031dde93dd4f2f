package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

/**
 * A search text typed on a page: kind 2 searches the capture (the list starts again at its first
 * 100 records), kind 3 the rules.
 */
public final class DomainAction implements Consumer {
    public final String text;
    public final int kind;

    public DomainAction(String text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void accept(Object o) {
        AppState state = (AppState) o;
        if (kind == 2) {
            state.query = text;
            state.limit = 100;
        } else {
            state.note = text;
        }
    }
}
