/*
 * Consumer that applies an update-check outcome to AppState. A null record gives CURRENT and a
 * non-null one gives AVAILABLE, and the record and prompt flag are stored as given.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;

import java.util.function.Consumer;

public final class UpdateStateApplier implements Consumer {
   public final UpdateCheckCallback callback;
   public final UpdateInfo record;
   public final boolean prompt;
   public final int messageResId;

   public UpdateStateApplier(UpdateCheckCallback callback, UpdateInfo record, boolean prompt, int messageResId) {
      this.callback = callback;
      this.record = record;
      this.prompt = prompt;
      this.messageResId = messageResId;
   }

   @Override
   public final void accept(Object o) {
      AppState state = (AppState)o;
      UpdateInfo record = this.record;
      state.updateState = record == null ? UpdateCheckState.CURRENT : UpdateCheckState.AVAILABLE;
      state.updateInfo = record;
      state.appUpdatePrompt = this.prompt;
      int messageResId = this.messageResId;
      // 0 means no message; any other id is resolved through the controller's application, so
      // lastMessage holds text, not a resource id.
      if (messageResId != 0) {
         state.lastMessage = this.callback.controller.getApplication().getString(messageResId);
      }
   }
}
