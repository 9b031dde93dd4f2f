package app.callbacks;

import app.vpn.task.DispatchTask;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import java.util.List;
import java.util.function.Supplier;

import runtime.NthbeBridgeGateway;

/**
 * Mesh and rule reads that run off the main thread (through MainViewModel.runDelayed or
 * enqueue). Kind 0 loads the mesh state, 1 refreshes the mesh with its blocked devices and relays
 * (the refresh indicator is cleared with them), 3 loads the relay pool, 4 the blocked devices;
 * each gives the Runnable that applies the result on the main thread. Kind 2 reloads the rules
 * for the queue and gives them as they are.
 */
public final class ConnectAction implements Supplier {
    public final MainViewModel model;
    public final int kind;

    public ConnectAction(MainViewModel model, int kind) {
        this.model = model;
        this.kind = kind;
    }

    @Override
    public Object get() {
        NthbeBridgeGateway store = model.settingsStore;
        switch (kind) {
            case 0:
                return new DispatchTask(model, 10, store.loadMesh());
            case 1: {
                DownloadState status = store.refreshMesh();
                List blocked = store.listBlockedMeshDevices();
                EntryList relays = store.meshRelayPool();
                return (Runnable) () -> {
                    model.postToMain(new StateUpdater2(status, blocked, relays, 1));
                    // No list means the service no longer knows the session.
                    if (blocked == null) model.refreshFeatures();
                };
            }
            case 2:
                return store.rules(true);
            case 3:
                return new DispatchTask(model, 11, store.meshRelayPool());
            default:
                return new DispatchTask(model, 12, store.listBlockedMeshDevices());
        }
    }
}
