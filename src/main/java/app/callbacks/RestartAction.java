package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.function.Consumer;

/**
 * After the mesh is switched on or off: the state shows the mesh as not yet known, with the new
 * setting and the device name, until ConnectAction kind 0 has loaded it.
 */
public final class RestartAction implements Consumer {
    public final MainViewModel model;
    public final boolean enabled;
    public final int kind;

    public RestartAction(MainViewModel model, boolean enabled, int kind) {
        this.model = model;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void accept(Object o) {
        ((AppState) o).setPlatform(DownloadState.create(enabled, model.settingsStore.getMeshDeviceName()));
    }
}
