/*
 * Receives the result of one update check tagged with checkId. Both outcomes do nothing once the
 * controller is closed or updateGeneration has moved past this check. On success the callback
 * clears the in-flight flag, releases the backend lease as successful and decides whether to
 * prompt using a key stored in shared preferences. It then posts an UpdateStateApplier. On failure
 * it releases the lease as failed, posts reset kind 15, logs the error and may post a failure
 * message.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.os.SystemClock;

import callbacks.Callback;
import app.actions.StateResetConsumer;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;

import logging.Log2;

public final class UpdateCheckCallback implements Callback {
   public final MainViewModel controller;
   /**
    * Compared with updateGeneration, so only the newest check's result is applied.
    */
   public final long checkId;
   public final boolean manual;
   public final boolean silentSuccess;

   public UpdateCheckCallback(MainViewModel controller, long checkId, boolean manual, boolean silentSuccess) {
      this.controller = controller;
      this.checkId = checkId;
      this.manual = manual;
      this.silentSuccess = silentSuccess;
   }

   @Override
   public final void onSuccess(Object result) {
      UpdateInfo subscription = (UpdateInfo)result;
      if (!this.controller.closed && this.checkId == this.controller.updateGeneration) {
         this.controller.checkInFlight = false;
         // The lease is released with the monotonic elapsedRealtime clock and a success flag, true
         // here and false on failure.
         this.controller.backendHolder.releaseLease(SystemClock.elapsedRealtime(), true);
         SharedPreferences prefs = this.controller.getApplication().getSharedPreferences("nthbe_ui", 0);
         String prompted = prefs.getString("app_update_prompted", "");
         boolean prompt;
         // A mandatory update or a manual check always prompts; an automatic check prompts only if
         // the update's key differs from the stored prompted key.
         if (subscription != null) {
            if (subscription.mandatory) {
               prompt = true;
            } else if (this.manual) {
               prompt = true;
            } else {
               prompt = true ^ subscription.getKey().equals(prompted);
            }
         } else {
            prompt = false;
         }

         int messageResId;
         // silentSuccess true selects the up-to-date text; false leaves 0, which later means no
         // message.
         if (this.silentSuccess) {
            messageResId = R.string.update_check_current;
         } else {
            messageResId = 0;
         }

         // The "up to date" message is only shown when no update was found.
         int shownResId;
         if (subscription == null) {
            shownResId = messageResId;
         } else {
            shownResId = 0;
         }

         this.controller.postToMain(new UpdateStateApplier(this, subscription, prompt, shownResId));
      }
   }

   @Override
   public final void onFailure(Throwable error) {
      if (!this.controller.closed && this.checkId == this.controller.updateGeneration) {
         this.controller.checkInFlight = false;
         this.controller.backendHolder.releaseLease(SystemClock.elapsedRealtime(), false);
         this.controller.postToMain(new StateResetConsumer(15));
         Log2.debug("App update check failed: %s", MainViewModel.messageOrName(error));
         int messageResId;
         if (this.silentSuccess) {
            messageResId = R.string.update_check_failed;
         } else {
            messageResId = 0;
         }

         // The failure text is posted only when silentSuccess is true.
         if (messageResId != 0) {
            this.controller.postToMain(new FileDeliveryConsumer(messageResId, 1, this));
         }

      }
   }
}
