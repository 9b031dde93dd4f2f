/*
 * Consumer that writes one boolean into an AppState: kind 0 sets locked, kind 1 sets visible, and
 * any other kind sets pending and also clears traffic.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

public final class FlagSetter implements Consumer {
   /**
    * Every value other than 0 and 1 takes the default branch.
    */
   public final int kind;
   public final boolean value;

   public FlagSetter(int kind, boolean value) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final void accept(Object o) {
      int kind = this.kind;
      AppState state = (AppState)o;
      switch (kind) {
         case 0 -> {
            state.locked = this.value;
            return;
         }
         case 1 -> {
            state.visible = this.value;
            return;
         }
         default -> {
            state.pending = this.value;
            state.traffic = null;
         }
      }
   }
}
