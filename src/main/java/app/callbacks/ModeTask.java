/*
 * Runnable that acts on an OutboundMode for a MainViewModel. Kind 0 undoes a tentative mode, and
 * any other kind persists the mode: it saves the routing policy with an app-rules flag, writes the
 * mode through TaggedDispatcher, then posts a StateApplier of kind 4 to put it into AppState.
 */
package app.callbacks;

import android.app.Application;

import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;

public final class ModeTask implements Runnable {
   public final int kind;
   public final MainViewModel owner;
   public final OutboundMode mode;

   public ModeTask(MainViewModel owner, OutboundMode mode, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.mode = mode;
   }

   @Override
   public final void run() {
      switch (kind) {
         case 0:
            // Cleared only if unchanged, so a newer mode chosen meanwhile is not undone.
            if (owner.outboundMode == mode) {
               owner.outboundMode = null;
            }
            break;
         default:
            AppRoutingConfig selection = owner.currentState().policy;
            Application application = owner.getApplication();
            // The boolean is true only for APP_RULES.
            selection.save(application, mode == OutboundMode.APP_RULES);
            TaggedDispatcher.writeOutboundMode(mode);
            owner.postToMain(new StateApplier(4, mode));
            break;
      }
   }
}
