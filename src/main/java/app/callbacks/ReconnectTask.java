/*
 * Runnable that marks the owner's session invalid and then posts a StateUpdater carrying the
 * expected and previous entry lists, the code, the elapsed time and the reason format. A code of
 * -13 also triggers a feature refresh.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.EntryList;

public final class ReconnectTask implements Runnable {
   public final MainViewModel owner;
   public final EntryList expectedState;
   public final int code;
   public final EntryList previousState;
   public final long elapsed;
   public final String reason;

   public ReconnectTask(MainViewModel owner, EntryList expectedState, int code, EntryList previousState, long elapsed, String reason) {
      this.owner = owner;
      this.expectedState = expectedState;
      this.code = code;
      this.previousState = previousState;
      this.elapsed = elapsed;
      this.reason = reason;
   }

   @Override
   public final void run() {
      // Set before the update is posted, so sessionValid is already false by the time the
      // StateUpdater is applied.
      this.owner.sessionValid = false;
      MainViewModel owner = this.owner;
      EntryList expectedState = this.expectedState;
      int code = this.code;
      EntryList previousState = this.previousState;
      long elapsed = this.elapsed;
      String reason = this.reason;
      owner.postToMain(new StateUpdater(expectedState, code, previousState, elapsed, reason));
      // Only this code refreshes features; every other code just posts the update.
      if (code == -13) {
         owner.refreshFeatures();
      }
   }
}
