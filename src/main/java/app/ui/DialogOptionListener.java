/*
 * Runs one of four dialog outcomes, chosen by the option code fixed at construction. Option 0 goes
 * to the plans screen and 1 installs an app update. Option 2 sends the typed credentials again as
 * a SignInJob with code 16. Every other code signs out. Sign-out first resets refresh state, stops
 * the tunnel unless it is already stopped and ends the checkout watch. It then clears the view
 * model's session data and only then runs a SessionActionTask with code 4 on the shared account
 * core, with a SignOutCallback taking the result.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AccountResultHandler;

import app.account.AccountCore;
import app.account.SessionActionTask;
import app.account.SignInJob;
import app.actions.DialogClickAction;
import app.callbacks.MainViewModel;
import app.callbacks.SignOutCallback;
import mesh.MeshService;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbekit.NativeCheckoutWatch;

public final class DialogOptionListener implements DialogInterface.OnClickListener {
    public final int option;
    public final ConnectionsActivity screen;

    public DialogOptionListener(ConnectionsActivity screen, int option) {
        this.option = option;
        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // The whichButton argument is ignored; the same code runs for whichever button this
        // listener is set on.
        switch (this.option) {
            case 0: {
                this.screen.dispatcher.selectServer(Screen.PLANS);
                return;
            }
            case 1: {
                NthbeActivity activity = (NthbeActivity)this.screen.dispatcher.target;
                UpdateInfo subscription = activity.viewModel.currentState().updateInfo;
                // Without update info there is nothing to install, so the tap does nothing.
                if (subscription == null) {
                    return;
                }
                // An update that is not in-app is sent to a store app through a market URI for
                // this package; if no activity can open it, downloadUrl is opened in a browser
                // instead, or nothing happens when that URL is null.
                if (!subscription.inApp) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getPackageName())));
                        return;
                    }
                    catch (ActivityNotFoundException e) {
                        if (subscription.downloadUrl == null) return;
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(subscription.downloadUrl));
                        activity.startActivity(browse);
                        return;
                    }
                }
                // canRequestPackageInstalls reports whether this app may install packages; if so,
                // the update starts with the activity's install IntentSender.
                boolean installAllowed = activity.getPackageManager().canRequestPackageInstalls();
                if (installAllowed) {
                    activity.viewModel.startAppUpdate(activity.buildInstallIntentSender());
                    return;
                }
                // Without install permission a dialog explains it; its OK button runs
                // DialogClickAction 0 with the activity, and Cancel only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.install_permission_title);
                builder.setMessage(R.string.install_permission_message);
                builder.setPositiveButton(android.R.string.ok, new DialogClickAction(0, activity));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            }
            case 2: {
                ConnectionsActivity activity = this.screen;
                String username = activity.usernameInput;
                String password = activity.passwordInput;
                MainViewModel viewModel = ((NthbeActivity)activity.dispatcher.target).viewModel;
                // Nothing happens while the state is busy or when either field is blank, and no
                // form error is posted in that case.
                if (!viewModel.currentState().busy && !MainViewModel.isBlank(username) && !MainViewModel.isBlank(password)) {
                    viewModel.resetStatus();
                    // Only the username is trimmed; the password is sent exactly as typed.
                    String trimmed = username.trim();
                    int requestId = viewModel.requestSeq;
                    // The handler is given the requestSeq current at this moment, with false and
                    // code 1.
                    AccountResultHandler callback = new AccountResultHandler(viewModel, requestId, false, 1);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
                    AccountCore core = backend.sharedAccount;
                    // The shared core is reset before the job is executed on it.
                    AccountCore.reset(core);
                    AccountCore.execute(core, new SignInJob(backend, trimmed, password, 16, callback), callback);
                }
                return;
            }
            default:
        }
        // Sign-out path for every option other than 0, 1 and 2.
        NthbeActivity activity = (NthbeActivity)this.screen.dispatcher.target;
        activity.viewModel.resetRefreshState();
        MeshService tunnel = activity.tunnelController;
        // stop is called only when the tunnel's state is not STOPPED.
        if (tunnel.state != ConnectionState.STOPPED) {
            tunnel.stop();
        }
        MainViewModel viewModel = activity.viewModel;
        ((NativeCheckoutWatch) viewModel.checkoutWatchHolder.target).end();
        viewModel.resetRefreshState();
        // sessionEpoch goes up by one on each sign-out through this path.
        viewModel.sessionEpoch++;
        viewModel.releaseSessionHooks();
        viewModel.resetStatus();
        viewModel.resetStatus();
        // Stored product snapshots are cleared before the account sign-out task is started.
        viewModel.settingsStore.clearProductSnapshots();
        // SignOutCallback code 5 serves as both the task's callback and the callback given to
        // execute.
        SignOutCallback callback = new SignOutCallback(viewModel, 5);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
        SessionActionTask task = new SessionActionTask(backend, callback, 4);
        AccountCore.execute(backend.sharedAccount, task, callback);
    }
}
