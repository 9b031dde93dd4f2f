/*
 * Sets one boolean field of AppState chosen by kind: 0 sets locked, 1 sets visible, and anything
 * else sets pinned.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

public final class FlagSetter implements Consumer {
    public final int kind;
    public final boolean flag;

    public FlagSetter(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void accept(Object obj) {
        AppState appState = (AppState) obj;
        switch (kind) {
            case 0:
                appState.locked = flag;
                return;
            case 1:
                appState.visible = flag;
                return;
            // Every kind other than 0 or 1 lands here, so setting pinned also drops the current
            // traffic value to null.
            default:
                appState.pinned = flag;
                appState.traffic = null;
                return;
        }
    }
}
