/*
 * Handles the positive button of two text-input dialogs on the connections screen, with kind
 * choosing the path. Both paths read the typed text from the shared EditText and reach the app
 * through the owner's dispatcher target, cast to NthbeActivity, whose view model and mesh service
 * do the work. Kind 0 passes the text to the view model's redeemCode, stopping the mesh service
 * first when text was entered. Any other kind stores a new mesh device name, asks the view model
 * to restart and reconnect, then restarts mesh or re-applies the connection.
 */
package app.ui;

import ui.ConnectionsActivity;

import app.callbacks.ConnectAction;
import app.callbacks.MainViewModel;
import app.callbacks.RestartAction;
import app.dispatch.TaggedDispatcher;
import mesh.MeshService;
import runtime.NthbeBridgeGateway;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * kind 0 deletes the account with the entered password; any other kind renames the mesh device.
 */
public final class DialogClickListener2 implements android.content.DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 for the redeem path, and every other value for the rename
     * path.
     */
    public final int kind;
    public final android.widget.EditText input;
    public final ConnectionsActivity owner;

    public DialogClickListener2(ConnectionsActivity owner, android.widget.EditText editText, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(android.content.DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ConnectionsActivity ownerActivity = this.owner;
                ownerActivity.getClass();
                // An earlier error is cleared, as the form's submit does, so the sign-in form
                // shown after the deletion holds only a new one.
                ownerActivity.errorMessage = "";
                android.widget.EditText editText = this.input;
                String string = editText.getText().toString();
                // The field is cleared before the busy check, so the text is dropped even when the
                // click ends up sending nothing.
                editText.getText().clear();
                NthbeActivity nthbeActivity = (NthbeActivity) ownerActivity.dispatcher.target;
                // A click while the view model reports busy sends nothing and leaves the service
                // as it is.
                if (!nthbeActivity.viewModel.currentState().busy) {
                    // Both branches call redeemCode; only non-empty text first resets the refresh
                    // state and stops the mesh service, so an empty entry leaves the service
                    // running.
                    if (string != null && !string.isEmpty()) {
                        nthbeActivity.viewModel.resetRefreshState();
                        MeshService meshService = nthbeActivity.tunnelController;
                        ConnectionState connectionState = meshService.state;
                        // stop is skipped when the service already reports STOPPED.
                        if (connectionState != ConnectionState.STOPPED) {
                            meshService.stop();
                        }
                        nthbeActivity.viewModel.redeemCode(string);
                    } else {
                        nthbeActivity.viewModel.redeemCode(string);
                    }
                }
                break;
            default:
                ConnectionsActivity ownerActivity2 = this.owner;
                android.widget.EditText editText2 = this.input;
                TaggedDispatcher taggedDispatcher = ownerActivity2.dispatcher;
                String string2 = editText2.getText().toString();
                taggedDispatcher.getClass();
                // Blank input, or a trimmed name equal to the current baseName, ends the click
                // with nothing saved or restarted; for example ' phone ' against baseName 'phone'
                // does nothing.
                if (!string2.trim().isEmpty() && !string2.trim().equals(((NthbeActivity) taggedDispatcher.target).viewModel.currentState().platform.baseName)) {
                    MainViewModel mainViewModel = ((NthbeActivity) taggedDispatcher.target).viewModel;
                    mainViewModel.getClass();
                    if (!MainViewModel.isBlank(string2)) {
                        NthbeBridgeGateway preferenceStore = mainViewModel.settingsStore;
                        String strTrim = string2.trim();
                        preferenceStore.getClass();
                        // Optional sanitizer looked up at runtime; a failing call discards the name.
                        Method sanitizer = preferenceStore.normalizeMeshDeviceNameMethod;
                        if (sanitizer != null) {
                            try {
                                strTrim = (String) sanitizer.invoke(null, strTrim);
                            } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
                                strTrim = "";
                            }
                        }
                        // An empty result, whether from the sanitizer or from its failure, leaves
                        // the stored name unchanged, but the restart and connect below still run.
                        if (!strTrim.isEmpty()) {
                            synchronized (NthbeBridgeGateway.LOCK) {
                                preferenceStore.prefs.edit().putString("mesh-device-name", strTrim).apply();
                            }
                        }
                        // The restart is told whether mesh is both enabled in settings and
                        // supported.
                        boolean meshAvailable = mainViewModel.settingsStore.isMeshEnabled() && mainViewModel.settingsStore.meshSupported;
                        mainViewModel.postToMain(new RestartAction(mainViewModel, meshAvailable, 1));
                        // ConnectAction is scheduled with zero delay, after the RestartAction has
                        // been posted.
                        mainViewModel.runDelayed(0L, new ConnectAction(mainViewModel, 0));
                    }
                    if (((NthbeActivity) taggedDispatcher.target).viewModel.currentState().platform.enabled) {
                        MeshService meshService2 = ((NthbeActivity) taggedDispatcher.target).tunnelController;
                        // When mesh is enabled, the service is RUNNING and sendCommand reports the
                        // restartMesh command as accepted, the click ends here; otherwise the
                        // connection action below is applied with the mode resolved from
                        // isMeshReady and the current enabled flag.
                        if (meshService2.state == ConnectionState.RUNNING && meshService2.sendCommand("restartMesh", null)) {
                            return;
                        }
                    }
                    NthbeActivity nthbeActivity2 = (NthbeActivity) taggedDispatcher.target;
                    nthbeActivity2.applyConnectionAction(nthbeActivity2.viewModel.resolveMode(nthbeActivity2.isMeshReady()), ((NthbeActivity) taggedDispatcher.target).viewModel.currentState().platform.enabled, false);
                    break;
                }
                break;
        }
    }
}
