/*
 * Runs one of three actions for the activity reached through the dispatcher's target, chosen by
 * the discriminator. Kinds 0 and 1 start a session action on the native account backend's shared
 * account. Any other kind opens the system notification settings for this app.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.account.AccountCore;
import app.account.SessionActionTask;
import app.callbacks.MainViewModel;
import app.callbacks.SessionErrorCallback;
import app.callbacks.StateApplier;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import emoji.support.CallbackAdapter;

public final class ActionRunnable implements Runnable {
    public final int discriminator;
    public final TaggedDispatcher owner;

    public ActionRunnable(TaggedDispatcher dispatcher, int i) {
        this.discriminator = i;
        this.owner = dispatcher;
    }

    @Override
    public void run() {
        switch (discriminator) {
            case 0:
                MainViewModel mainViewModel = ((NthbeActivity) owner.target).viewModel;
                // Kind 0 wraps a StateApplier in a CallbackAdapter and starts session action 1
                // with it.
                StateApplier applier = new StateApplier(0, owner);
                mainViewModel.getClass();
                CallbackAdapter callbackAdapter = new CallbackAdapter(mainViewModel, applier, false);
                NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) mainViewModel.backendHolder.target;
                SessionActionTask task = new SessionActionTask(backend, callbackAdapter, 1);
                AccountCore.execute(backend.sharedAccount, task, callbackAdapter);
                return;
            case 1:
                MainViewModel mainViewModel2 = ((NthbeActivity) owner.target).viewModel;
                // Kind 1 resets the status first, then starts session action 2 with a
                // SessionErrorCallback to receive the result.
                mainViewModel2.resetStatus();
                SessionErrorCallback callback = new SessionErrorCallback(mainViewModel2, 1);
                NthbeNativeAccountBackend backend2 = (NthbeNativeAccountBackend) mainViewModel2.backendHolder.target;
                SessionActionTask task2 = new SessionActionTask(backend2, callback, 2);
                AccountCore.execute(backend2.sharedAccount, task2, callback);
                return;
            default:
                NthbeActivity activity = (NthbeActivity) owner.target;
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName));
                    return;
                } catch (ActivityNotFoundException unused) {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
                    return;
                }
        }
    }
}
