/*
 * Handles the positive button of a text-input dialog in one of two ways, chosen by kind. With kind
 * 0, the typed text becomes the account token, but only while the view model is not busy; when the
 * text is non-empty, the connection is reset and the tunnel controller is stopped first. Any other
 * kind treats the text as a new mesh device name. It passes the name through an optional
 * reflective sanitizer, saves the result in preferences under a lock, then queues a mesh restart
 * on the main thread and a task on the background executor. Finally it either asks a running
 * tunnel to restart its mesh or reapplies the connection state through the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.actions.HomeViewModel;
import app.actions.MeshRestartTask;
import app.actions.TaskRunnable;
import app.settings.DeviceSettings;
import app.state.ModeStore;
import app.tunnel.CheckoutWatcher;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * A value of 0 selects the account-token path; every other value selects the device-name path.
     */
    public final int kind;
    public final EditText input;
    public final MainScreen owner;

    public InputDialogClickListener(MainScreen mainScreen, EditText editText, int kind) {
        this.kind = kind;
        this.owner = mainScreen;
        this.input = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MainScreen mainScreen = this.owner;
                EditText editText = this.input;
                // Throws NullPointerException when owner is null, before the input is read.
                mainScreen.getClass();
                String text = editText.getText().toString();
                // The field is cleared even when the view model is busy, so the typed text is then
                // discarded with no other effect.
                editText.getText().clear();
                NthbeActivity nthbeActivity = (NthbeActivity) mainScreen.modeStore.activity;
                HomeViewModel homeViewModel = nthbeActivity.viewModel;
                if (!homeViewModel.currentState().busy) {
                    if (text != null && !text.isEmpty()) {
                        nthbeActivity.viewModel.resetConnect();
                        CheckoutWatcher checkoutWatcher = nthbeActivity.tunnelController;
                        // stop() is called only when the controller is not already STOPPED.
                        if (checkoutWatcher.state != ConnectionState.STOPPED) {
                            checkoutWatcher.stop();
                        }
                        nthbeActivity.viewModel.setAccountToken(text);
                        return;
                    }
                    // Empty text skips the reset and the stop, and is passed to setAccountToken as
                    // it is.
                    nthbeActivity.viewModel.setAccountToken(text);
                    return;
                }
                return;
            default:
                MainScreen mainScreen2 = this.owner;
                EditText editText2 = this.input;
                ModeStore modeStore = mainScreen2.modeStore;
                String deviceName = editText2.getText().toString();
                modeStore.getClass();
                // Names are compared after trimming, so "  box " against a current name of "box"
                // counts as unchanged, and nothing is saved or restarted.
                if (!deviceName.trim().isEmpty() && !deviceName.trim().equals(((NthbeActivity) modeStore.activity).viewModel.currentState().mesh.deviceName)) {
                    HomeViewModel homeViewModel2 = ((NthbeActivity) modeStore.activity).viewModel;
                    homeViewModel2.getClass();
                    if (!HomeViewModel.isBlank(deviceName)) {
                        DeviceSettings deviceSettings = homeViewModel2.deviceSettings;
                        String sanitizedName = deviceName.trim();
                        // Optional sanitizer looked up at runtime; a failing call rejects the name.
                        Method nameSanitizer = deviceSettings.nameSanitizer;
                        if (nameSanitizer != null) {
                            try {
                                // Passing null as the receiver calls the sanitizer as a static
                                // method; a result that is not a String raises ClassCastException.
                                sanitizedName = (String) nameSanitizer.invoke(null, sanitizedName);
                            } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
                                sanitizedName = "";
                            }
                        }
                        // An empty result skips the preference write, but the restart tasks below
                        // still run.
                        if (!sanitizedName.isEmpty()) {
                            synchronized (DeviceSettings.LOCK) {
                                deviceSettings.prefs.edit().putString("mesh-device-name", sanitizedName).apply();
                            }
                        }
                        // Mesh counts as active only when it is both enabled in settings and
                        // supported.
                        boolean meshActive = homeViewModel2.deviceSettings.isMeshEnabled() && homeViewModel2.deviceSettings.meshSupported;
                        homeViewModel2.postToMain(new MeshRestartTask(homeViewModel2, meshActive, 1));
                        TaskRunnable taskRunnable = new TaskRunnable(homeViewModel2, 2);
                        homeViewModel2.backgroundExecutor.execute(taskRunnable);
                    }
                    if (((NthbeActivity) modeStore.activity).viewModel.currentState().mesh.enabled) {
                        CheckoutWatcher checkoutWatcher2 = ((NthbeActivity) modeStore.activity).tunnelController;
                        // This shortcut applies only when the mesh is enabled, the controller is
                        // RUNNING, and runIfRunning reports success; any other case falls through
                        // to reapplying the full connection state.
                        if (checkoutWatcher2.state == ConnectionState.RUNNING && checkoutWatcher2.runIfRunning("restartMesh", null)) {
                            return;
                        }
                    }
                    NthbeActivity nthbeActivity2 = (NthbeActivity) modeStore.activity;
                    // The VPN mode is resolved from isConfigReady(), and the current mesh flag is
                    // passed together with false.
                    nthbeActivity2.applyConnectionState(nthbeActivity2.viewModel.resolveVpnMode(nthbeActivity2.isConfigReady()), ((NthbeActivity) modeStore.activity).viewModel.currentState().mesh.enabled, false);
                }
                return;
        }
    }
}
