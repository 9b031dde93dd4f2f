package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

/** A notice from the VPN service (DispatchTask kind 8), shown as the screen's notice. */
public final class RedeemEvent implements Consumer {
    public final String message;
    public final int kind;

    public RedeemEvent(String message, int kind) {
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void accept(Object o) {
        ((AppState) o).lastError = message;
    }
}
