/*
 * Coroutine dispatcher that runs blocks on a wrapped Executor. A rejected task cancels the job in
 * the block's context and is then sent to a fallback dispatcher so it still runs. close shuts the
 * executor down only when it is an ExecutorService. Equality and hashing use the executor's
 * identity.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ExecutorDispatcher
  extends DispatcherBase
  implements Closeable {

  public final Executor executor;

  public ExecutorDispatcher(final Executor executor) {
    super();
    this.executor = executor;
    // For a scheduled pool, enables remove-on-cancel through the cached reflective Method when it
    // exists, so cancelled delayed tasks leave the queue; any failure is ignored and the executor
    // is used as it is.
    try {
      ScheduledThreadPoolExecutor scheduled;
      if (executor instanceof ScheduledThreadPoolExecutor) {
        scheduled = (ScheduledThreadPoolExecutor) executor;
      } else {
        scheduled = null;
      }
      if (scheduled != null) {
        Method setRemoveOnCancelPolicy = ReflectionCache.setRemoveOnCancelPolicy;
        if (setRemoveOnCancelPolicy != null) {
          setRemoveOnCancelPolicy.invoke(scheduled, Boolean.TRUE);
        }
      }
    } catch (final Throwable ignored) {
    }
  }

  @Override
  public final void dispatch(final CoroutineContext context, final Runnable block) {
    try {
      executor.execute(block);
    } catch (final RejectedExecutionException rejected) {
      // The rejection is attached as the cause, the job found in the context, if any, is cancelled
      // with it, and the block is still handed to the fallback dispatcher.
      CancellationException cancellation = new CancellationException("The task was rejected");
      cancellation.initCause(rejected);
      Job job = (Job) context.get(Job.KEY);
      if (job != null) {
        job.cancel(cancellation);
      }
      MainDispatcherHolder.fallback.dispatch(context, block);
    }
  }

  @Override
  public final void close() {
    ExecutorService service;
    Executor current = executor;
    if (current instanceof ExecutorService) {
      service = (ExecutorService) current;
    } else {
      service = null;
    }
    if (service != null) {
      // shutdown lets already queued tasks finish but accepts no new ones; a plain Executor is
      // left untouched.
      service.shutdown();
    }
  }

  @Override
  public final boolean equals(final Object other) {
    // Compares executors by reference, consistent with the identity-based hashCode below.
    return other instanceof ExecutorDispatcher && ((ExecutorDispatcher) other).executor == executor;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(executor);
  }

  @Override
  public final String toString() {
    return executor.toString();
  }
}
