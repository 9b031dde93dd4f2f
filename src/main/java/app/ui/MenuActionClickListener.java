/*
 * Handles the main screen's dialog choices by mode: 0 opens the plans screen, 1 starts an app
 * update, 2 signs in with the two stored input fields, and any other value signs out. Each branch
 * reaches the view model through the mode store's activity. Account work goes to the backend's
 * account holder as a queued task paired with its callback.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.actions.DialogClickAction;
import app.actions.HomeViewModel;
import app.actions.ResultCallback;
import app.icons.AccountCommandTask;
import app.icons.AccountHolder;
import app.icons.SignInTask;
import app.tunnel.TunnelController;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbekit.NativeCheckoutWatch;

public final class MenuActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainScreen owner;

    public MenuActionClickListener(MainScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int i = mode;
        MainScreen mainOwner = owner;
        switch (i) {
            case 0:
                mainOwner.modeStore.showScreen(Screen.PLANS);
                break;
            case 1:
                NthbeActivity activity = (NthbeActivity) mainOwner.modeStore.activity;
                UpdateInfo updateInfo = activity.viewModel.currentState().updateInfo;
                // A null updateInfo makes this mode do nothing.
                if (updateInfo != null) {
                    UpdateInfo clean = updateInfo;
                    // Only an in-app update installs directly; otherwise the store page is
                    // opened, falling back to the link if no activity handles the store link.
                    if (clean.inApp) {
                        // A direct install needs permission to request package installs; without
                        // it, nothing is installed here, and the builder gets the
                        // install-permission strings and a DialogClickAction bound to the
                        // activity.
                        if (activity.getPackageManager().canRequestPackageInstalls()) {
                            activity.viewModel.startAppUpdate(activity.createUpdateInstallIntent());
                        } else {
                            androidx.appcompat.app.g builder = new androidx.appcompat.app.g(activity);
                            builder.g(R.string.install_permission_title);
                            builder.d(R.string.install_permission_message);
                            builder.f(android.R.string.ok, new DialogClickAction(0, activity));
                            builder.e(android.R.string.cancel);
                            builder.h();
                        }
                    } else {
                        try {
                            Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
                            activity.startActivity(new Intent("android.intent.action.VIEW", marketUri));
                        } catch (ActivityNotFoundException e) {
                            String downloadUri = clean.link;
                            // If the link is null as well, the click has no effect.
                            if (downloadUri != null) {
                                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(downloadUri)));
                            }
                        }
                    }
                }
                break;
            case 2:
                MainScreen ownerMain = owner;
                String trim = ownerMain.inputText;
                String trim2 = ownerMain.secondInput;
                HomeViewModel vm2 = ((NthbeActivity) ownerMain.modeStore.activity).viewModel;
                // Sign-in is skipped while the state is loading or when isBlank rejects either
                // input.
                if (!vm2.currentState().loading && !HomeViewModel.isBlank(trim) && !HomeViewModel.isBlank(trim2)) {
                    vm2.resetState();
                    // Only the login is trimmed; the second input is passed as typed.
                    String login = trim.trim();
                    int requestId = vm2.requestId;
                    // The callback captures the requestId current at this moment, which the
                    // sign-out branch later increments.
                    androidx.appcompat.widget.AccountResultHandler callback = new androidx.appcompat.widget.AccountResultHandler(vm2, requestId, false, 1);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) vm2.accountBackend.value;
                    AccountHolder holder = backend.accountHolder;
                    // prepare runs on the holder before the sign-in task is enqueued.
                    AccountHolder.prepare(holder);
                    AccountHolder.enqueue(holder, new SignInTask(backend, login, trim2, 16, callback), callback);
                }
                break;
            default:
                NthbeActivity activity2 = (NthbeActivity) owner.modeStore.activity;
                HomeViewModel vm3 = activity2.viewModel;
                vm3.invalidateAll();
                TunnelController thread = activity2.tunnelController;
                // The tunnel is stopped only when it is not already STOPPED.
                if (thread.state != ConnectionState.STOPPED) {
                    thread.stop();
                }
                HomeViewModel vm4 = activity2.viewModel;
                ((NativeCheckoutWatch) vm4.checkoutWatch.value).end();
                vm4.invalidateAll();
                // After these increments, values captured earlier no longer match; for example, a
                // sign-in callback that captured requestId 7 now differs from the current 8.
                vm4.sessionId++;
                vm4.requestId++;
                vm4.clearCachedData();
                vm4.resetState();
                vm4.notifier.clear();
                ResultCallback signOutCallback = new ResultCallback(vm4, 5);
                NthbeNativeAccountBackend backend2 = (NthbeNativeAccountBackend) vm4.accountBackend.value;
                AccountCommandTask signOutTask = new AccountCommandTask(backend2, signOutCallback, 4);
                // The sign-out command is queued only after local state, cached data and
                // notifications have been cleared.
                AccountHolder.enqueue(backend2.accountHolder, signOutTask, signOutCallback);
                break;
        }
    }
}
