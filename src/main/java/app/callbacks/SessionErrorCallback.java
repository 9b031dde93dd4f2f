/*
 * Handles results of the view model's session calls, with kind choosing the handling and no
 * staleness check. On failure, kind 1 posts a CallbackResultTask, kinds 3 and 4 only log, and
 * every other kind goes to handleError with the current epoch. On success, kind 1 posts
 * StateApplier(16) and fetches the account, kind 3 does nothing, kind 4 fetches only with privacy
 * consent, and others post StateApplier(20).
 */
package app.callbacks;

import logging.Log2;

import callbacks.Callback;

public final class SessionErrorCallback implements Callback {
    public final MainViewModel controller;
    public final int kind;

    public SessionErrorCallback(MainViewModel mainViewModel, int kind) {
        this.kind=kind;
        this.controller =  mainViewModel;
    }

    @Override
    public void onFailure(Throwable throwable) {
        switch(kind) {
            case 1: {
                CallbackResultTask task = new CallbackResultTask(this, 4, throwable);
                this.controller.postToMain(task);
                return;
            }
            case 3: {
                // A failure already handled as an ended session is not logged.
                if (!this.controller.handleSessionEnded(throwable)) {
                    Log2.d("Session check failed: %s",
                            MainViewModel.messageOrName(throwable));
                }
                return;
            }
            case 4: {
                Log2.d("Service language not set: %s",
                        MainViewModel.messageOrName(throwable));
                return;
            }
            default: {
              controller.handleError(throwable,this.controller.sessionEpoch);
            break;
        }
        }
    }

    @Override
    public void onSuccess(Object aObj) {
        switch(kind){
            case 1: {
                Void aVoid = (Void) aObj;
                StateApplier task = new StateApplier(16, this);
                MainViewModel model = this.controller;
                model.postToMain(task);
                // fetchAccount is called right away on the calling thread, not after the posted
                // applier has run.
                model.fetchAccount(null);
                return;
            }
            case 3:
                return;
            case 4: {
                Void aVoid = (Void) aObj;
                // The account is fetched only once privacy consent is present.
                if(controller.hasPrivacyConsent())
                 controller.fetchAccount(null);
                return;
            }
            default: {
                Void aVoid = (Void) aObj;
                StateApplier task = new StateApplier(20, this);
                this.controller.postToMain(task);
                return;
            }
        }
    }
}
