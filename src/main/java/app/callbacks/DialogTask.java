/*
 * Runnable that delivers one result back on the executing thread, choosing its handling by kind.
 * Kind 0 runs or skips a reconnect for a ConnectQueue. Kind 1 hands a file result to the
 * MainViewModel. Any other kind refreshes a DevicesDialog. Each branch first checks a number
 * captured at creation (session epoch, pending count or dialog generation) against the live value,
 * so results that arrive after a newer request are ignored.
 */
package app.callbacks;

import java.io.File;

import androidx.appcompat.widget.AccountResultHandler;

import app.ui.DevicesDialog;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;

import logging.Log2;

public final class DialogTask implements Runnable {
   public final int kind;
   public final Object target;
   public final int code;
   public final Object extra;
   public final boolean flag;

   /**
    * Always builds the default-branch form, so target's d field must be a DevicesDialog.
    */
   public DialogTask(AccountResultHandler target, int code, NthbeDevices extra, boolean flag) {
      this.kind = 2;
      this.target = target;
      this.code = code;
      this.extra = extra;
      this.flag = flag;
   }

   /**
    * Kind 0 expects a ConnectQueue target and Runnable extra; kind 1 expects a MainViewModel
    * target and File extra, which may be null; other kinds expect the devices-dialog form.
    */
   public DialogTask(Object target, int code, boolean flag, Object extra, int kind) {
      this.kind = kind;
      this.target = target;
      this.code = code;
      this.flag = flag;
      this.extra = extra;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0 -> {
            ConnectQueue queue = (ConnectQueue)this.target;
            int epoch = this.code;
            boolean reconnect = this.flag;
            Runnable task = (Runnable)this.extra;
            // A task created under an earlier session epoch does nothing at all.
            if (epoch == queue.host.controller.sessionEpoch) {
               // When the flag is false the tunnel is left running as it is and only a log line is
               // written.
               if (reconnect) {
                  task.run();
                  return;
               }

               Log2.info("%s", "Rules applied: the running tunnel already routes so, no reconnect");
               return;
            }

            return;
         }
         case 1 -> {
            MainViewModel controller = (MainViewModel)this.target;
            int count = this.code;
            boolean cancelled = this.flag;
            File file = (File)this.extra;
            // The paused flag is cleared even when the result below turns out to be stale.
            controller.pausedFlag = false;
            // Delivered only if still current; for example, a result captured with count 4 is
            // ignored once pendingCount has moved to 5.
            if (!controller.closed && count == controller.pendingCount && !cancelled) {
               if (file != null) {
                  controller.pendingLiveData.setValue(file);
                  return;
               }

               // A null file with a current count posts a message update of kind 6 instead of
               // setting the live data.
               controller.postToMain(new MessageUpdater(controller, 6));
               return;
            }

            return;
         }
         default -> {
            DevicesDialog dialog = (DevicesDialog)((AccountResultHandler)this.target).d;
            // A closed dialog, or one that has since started a newer load with a different
            // generation, keeps its state.
            if (dialog.isShowing() && this.code == dialog.generation) {
               dialog.loading = false;
               dialog.refreshing = false;
               NthbeDevices summary = (NthbeDevices)this.extra;
               dialog.summary = summary;
               dialog.renderContent();
               // The flag adds a status line built from the number of rows in the summary.
               if (this.flag) {
                  dialog.showStatus(false, dialog.getContext().getString(R.string.status_devices_checked, summary.rows.size()));
               }
            }
         }
      }
   }
}
