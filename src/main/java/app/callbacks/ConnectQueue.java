/*
 * Serializes connect work so that one queued task at a time is handed to its executor, and only
 * for the controller's current session epoch. drainQueue peeks at the head of the queue. It
 * discards tasks stamped with an older epoch. It holds a current task in place while the
 * controller is closed or loading. Otherwise it dispatches the task and sets running, which blocks
 * further drains. Only when no current task remains is the single pending task considered, and it
 * is sent to the background executor only while the connection is RUNNING or CONNECTING.
 */
package app.callbacks;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import app.actions.StateResetConsumer;
import app.vpn.task.DispatchTask;

import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

public final class ConnectQueue {
   /**
    * While true, drainQueue returns immediately, so nothing else is dispatched from here until the
    * flag is cleared.
    */
   public boolean running;
   /**
    * pending, pendingTask and pendingGeneration together form one deferred slot, checked against
    * the session epoch it was recorded under.
    */
   public boolean pending;
   public Runnable pendingTask;
   public int pendingGeneration;
   /**
    * FIFO of QueuedTask entries; the head is peeked first so a task that cannot start yet stays at
    * the front.
    */
   public final ArrayDeque queue = new ArrayDeque<>();
   public final SessionErrorCallback host;

   public ConnectQueue(SessionErrorCallback host) {
      this.host = host;
   }

   public final void drainQueue() {
      if (this.running) {
         return;
      } else {
         while (true) {
            QueuedTask next = (QueuedTask)this.queue.peek();
            if (next == null) {
               break;
            }

            if (next.epoch == this.host.controller.sessionEpoch) {
               // A current-epoch task waits at the head for a later drain instead of being
               // skipped.
               if (this.host.controller.closed || this.host.controller.currentState().loading) {
                  return;
               }

               this.queue.poll();
               this.running = true;
               MainViewModel controller = this.host.controller;
               // The refresh sequence is bumped and a reset posted before dispatch, so any refresh
               // result tagged with the old sequence can be told apart.
               controller.refreshSeq = controller.refreshSeq + 1L;
               this.host.controller.postToMain(new StateResetConsumer(13));
               next.executor.execute(new DispatchTask(this, 7, next));
               return;
            }

            // Drop tasks queued for an earlier session.
            this.queue.poll();
         }

         if (!this.pending) {
            return;
         }

         // The slot is emptied before the checks, so a stale, closed-session or rejected task is
         // dropped, not kept for retry.
         this.pending = false;
         Runnable task = this.pendingTask;
         int generation = this.pendingGeneration;
         this.pendingTask = null;
         if (task != null && generation == this.host.controller.sessionEpoch && !this.host.controller.closed) {
            ConnectionState connectionState = this.host.controller.currentState().status;
            if (connectionState == ConnectionState.RUNNING || connectionState == ConnectionState.CONNECTING) {
               try {
                  Executor executor = this.host.controller.backgroundExecutor;
                  DelayedTask delayed = new DelayedTask(this, generation, task, 2);
                  // A rejected submission is swallowed and the deferred task is lost.
                  executor.execute(delayed);
               } catch (RejectedExecutionException ignored) {
               }
            }
         }
      }
   }
}
