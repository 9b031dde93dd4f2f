/*
 * Handles results of the view model's async session calls, with kind choosing the handling. Stale
 * results are dropped by comparing id with sessionEpoch for kind 0, or with requestSeq for kinds 1
 * and 2. Every other kind acts without a check. Results reach the main thread through postToMain,
 * as StateApplier, CallbackResultTask or StateResetConsumer tasks.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.PagedList;
import com.evvivo.nthbe.android.nthbe.domain.Page;
import app.actions.StateResetConsumer;

import callbacks.Callback;

public final class SessionCallback implements Callback {
    public final MainViewModel controller;
    public final int id;
    public final int kind;

    public SessionCallback(MainViewModel mainViewModel, int id, int kind)
    {
        this.kind=kind;
        this.controller = mainViewModel;
        this.id = id;
    }

    @Override
    public final void onFailure(Throwable th) {
        switch(kind){
            case 0:{
            final int requestId = this.id;
            MainViewModel model = this.controller;
            // A kind-0 failure is handled only for the current epoch, and only if
            // handleSessionEnded did not take it. With no current account, the session is torn
            // down the same way as on success, and then the error text is posted.
            if (requestId == model.sessionEpoch && !model.handleSessionEnded(th)) {
                if (this.controller.backendHolder.currentAccount() == null) {
                    // The epoch is advanced first, so any callback still holding the old epoch is
                    // ignored from here on.
                    this.controller.advanceEpoch();
                    this.controller.releaseSessionHooks();
                    this.controller.settingsStore.clearProductSnapshots();
                    this.controller.postToMain(new StateResetConsumer(12));
                }
                String message = this.controller.errorText(th);
                this.controller.postToMain(new CallbackResultTask(this, 2, message));
            }
            return;
        }
            case 1:{
            if (this.id == this.controller.requestSeq) {
                // Kind 1 passes the current sessionEpoch to handleError, while every other kind
                // passes its own id.
                this.controller.handleError(th, this.controller.sessionEpoch);
            }
            break;
        }
            case 2:{
                final MainViewModel model = this.controller;
                if (id == model.requestSeq && !model.handleSessionEnded(th)) {
                    model.postToMain(new StateResetConsumer(14));
                }
                break;
            }
            default:
                this.controller.handleError(th, this.id);
                break;
        }

    }

    @Override
    public final void onSuccess(Object obj) {
        switch(kind){
            case 0:{
                if (this.id == this.controller.sessionEpoch) {
                    this.controller.advanceEpoch();
                    this.controller.releaseSessionHooks();
                    MainViewModel model = this.controller;
                    // Bumping requestSeq drops older kind-1 and kind-2 callbacks. Example: one
                    // created at sequence 4 sees 5 and ignores its result.
                    model.requestSeq = model.requestSeq +
                            1 ;
                    this.controller.settingsStore.clearProductSnapshots();
                    this.controller.postToMain(new StateApplier(12, this));
                }
                break;
            }
            case 1:{
                Page details = (Page) obj;

                if (this.id == this.controller.requestSeq) {
                    controller.postToMain(new CallbackResultTask(this, 3, details));
                }
                break;
            }
            case 2:{
                MainViewModel model = this.controller;
                if (id == model.requestSeq) {
                    model.postToMain(new StateApplier(13, obj));
                }
                break;
            }
            default:
                // This branch has no staleness check, so every listing is posted.
                PagedList listing = (PagedList) obj;
                StateApplier task = new StateApplier(14, listing);
                this.controller.postToMain(task);
                break;
        }

    }
}
