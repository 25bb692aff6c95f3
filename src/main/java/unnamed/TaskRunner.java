/*
 * One Runnable that switches on kind to one of several small jobs on its payload. The jobs are
 * stopping a probe connection on timeout, draining a TaskQueue one task per run, prefetching
 * fonts, refreshing, and moving a lifecycle to paused and stopped. The payload's type must match
 * kind, because each branch casts it without checking.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunner implements Runnable {
   public final int kind;
   public final Object payload;

   public TaskRunner(int kind, Object payload) {
      super();
      this.kind = kind;
      this.payload = payload;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Object payload = this.payload;
      switch (kind) {
         case 0: {
            ProbeConnection connection = (ProbeConnection)payload;
            // If stopping is already set only cleanup runs; otherwise a timeout failure is
            // reported before stopping.
            if (connection.stopping) {
               connection.cleanup();
            } else {
               connection.notifyFailure("timeout");
               connection.stop(null);
            }

            return;
         }
         case 1: {
            TaskQueue taskQueue = (TaskQueue)payload;
            Executor executor = taskQueue.executor;
            ConcurrentLinkedQueue queue = taskQueue.queue;
            AtomicBoolean running = taskQueue.running;
            // Runs one queued task at a time and reschedules itself while work remains.
            if (running.compareAndSet(false, true)) {
               try {
                  Runnable task = (Runnable)queue.poll();
                  if (task != null) {
                     task.run();
                  }
               } finally {
                  running.set(false);
                  // The reschedule check comes after running is cleared, so a task added during a
                  // run is still picked up, even when the task just run threw.
                  if (!queue.isEmpty()) {
                     executor.execute(new TaskRunner(1, taskQueue));
                  }
               }
            }

            return;
         }
         case 2:
            ((FontWarmup)payload).host.fontManager.prefetchDefaultFontManager();
            return;
         case 3:
            ((Refreshable)payload).refresh(false);
            return;
         // Covers every kind other than 0 to 3.
         default: {
            LifecycleState lifecycle = (LifecycleState)payload;
            LifecycleRegistry registry = lifecycle.registry;
            // Pause fires only when no resumes are outstanding. Stop also needs zero starts and a
            // recorded pause, so in this branch ON_STOP never comes before ON_PAUSE.
            if (lifecycle.resumeCount == 0) {
               lifecycle.paused = true;
               registry.handleEvent(LifecycleEvent.ON_PAUSE);
            }

            if (lifecycle.startCount == 0 && lifecycle.paused) {
               registry.handleEvent(LifecycleEvent.ON_STOP);
               lifecycle.stopped = true;
            }

            return;
         }
      }
   }
}
