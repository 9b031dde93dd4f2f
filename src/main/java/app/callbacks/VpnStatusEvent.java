package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.function.Consumer;

/** Puts a loaded mesh state into the screen state (DispatchTask kind 10 posts it). */
public final class VpnStatusEvent implements Consumer {
    public final DownloadState status;
    public final int kind;

    public VpnStatusEvent(DownloadState status, int kind) {
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void accept(Object o) {
        ((AppState) o).setPlatform(status);
    }
}
