/*
 * Consumer that sets state.entryList. It uses expected when non-null. Otherwise it uses fallback,
 * restamped with the new time when code is 0. If both are null it uses EntryList.EMPTY. A nonzero
 * code also formats the code into lastMessage.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class StateUpdater implements Consumer {
   public final EntryList expected;
   public final int code;
   public final EntryList fallback;
   public final long time;
   public final String format;

   public StateUpdater(EntryList expected, int code, EntryList fallback, long time, String format) {
      this.expected = expected;
      this.code = code;
      this.fallback = fallback;
      this.time = time;
      this.format = format;
   }

   @Override
   public final void accept(Object o) {
      AppState state = (AppState)o;
      EntryList index = this.expected;
      int code = this.code;
      if (index == null) {
         index = this.fallback;
         // For example, expected null, code 0 and a fallback with revision 7 give new
         // EntryList(fallback.entries, time, 7); a nonzero code keeps the fallback unchanged.
         if (code == 0 && index != null) {
            // Keep the fallback's entries but stamp them with the new time.
            List entries = index.entries;
            long sequence = index.revision;
            index = new EntryList(entries, this.time, sequence);
         }
      }

      if (index == null) {
         index = EntryList.EMPTY;
      }

      state.entryList = index;
      // The format must take one integer argument; Locale.ROOT keeps the number's formatting
      // independent of the device locale.
      if (code != 0) {
         state.lastMessage = String.format(Locale.ROOT, this.format, code);
      }
   }
}
