/*
 * Base for a coroutine that is both a Job and the Continuation its body completes into. The
 * constructor links it to the parent job found in the given context and stores that context with
 * itself added. startCoroutine launches the block in one of four modes chosen by a token. Every
 * completion then funnels through resumeWith into the job's completion state, and dispatchResult
 * routes the final state to onCancelled or onSuccess, which subclasses override.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class AbstractCoroutine
  extends Job
  implements Continuation, ContextHolder {

  public final CoroutineContext context;

  public AbstractCoroutine(final CoroutineContext context, final boolean newDispatcher) {
    super(newDispatcher);
    // The parent is read from the caller's context before the stored context gets this coroutine
    // added to it.
    initParentJob((Job) context.get(Job.KEY));
    this.context = context.plus(this);
  }

  @Override
  public final void dispatchResult(final Object state) {
    if (state instanceof CompletedExceptionally) {
      CompletedExceptionally failure = (CompletedExceptionally) state;
      // An exceptional final state goes to onCancelled with its cause; the handled flag is read
      // through the field updater, and a nonzero value means handled.
      onCancelled(failure.cause, CompletedExceptionally.handledUpdater.get(failure) != 0);
      return;
    }
    onSuccess(state);
  }

  public void onCancelled(final Throwable cause, final boolean handled) {
  }

  public void onSuccess(final Object value) {
  }

  public final void startCoroutine(final int token, final AbstractCoroutine receiver, final Function2 block) {
    // Token-derived mode: 0 dispatches through a cancellable resume, 1 leaves the coroutine
    // unstarted, 2 resumes the intercepted continuation directly, 3 runs the block on this thread;
    // any other value throws StateException.
    int state = CoroutineStates.stateOf(token);
    Unit unit = Unit.INSTANCE;
    switch (state) {
      case 0:
        try {
          AppState.resumeCancellable(
              ProfileUtils.interceptContinuation(((BaseContinuation) block).create(receiver, this)), unit);
          return;
        } catch (final Throwable error) {
          // In the dispatched mode a failure both completes this coroutine with an ErrorResult and
          // is rethrown to the caller.
          resumeWith(new ErrorResult(error));
          throw error;
        }
      case 1:
        // lazy start: nothing to do until started explicitly
        return;
      case 2:
        ProfileUtils.interceptContinuation(((BaseContinuation) block).create(receiver, this)).resumeWith(unit);
        return;
      case 3:
        // undispatched: run the block right here with this coroutine's context installed
        Object result;
        try {
          CoroutineContext context = this.context;
          // Installs this coroutine's thread context only for the block call; finally restores the
          // previous value even when the block throws.
          Object oldValue = Checks.updateThreadContext(context, null);
          try {
            AppState.checkFunctionArity(2, block);
            result = block.invoke(receiver, this);
          } finally {
            Checks.restoreThreadContext(context, oldValue);
          }
        } catch (final Throwable error) {
          resumeWith(new ErrorResult(error));
          return;
        }
        // A suspended block completes later through its continuation, so only a direct result
        // completes the coroutine here.
        if (result != CoroutineSingletons.COROUTINE_SUSPENDED) {
          resumeWith(result);
        }
        return;
      default:
        throw new StateException();
    }
  }

  @Override
  public final CoroutineContext getContext() {
    return context;
  }

  @Override
  public final CoroutineContext getCoroutineContext() {
    return context;
  }

  @Override
  public final void resumeWith(final Object result) {
    // A failed result is unwrapped into a CompletedExceptionally marked not handled; any other
    // value goes to completeState as it is.
    Throwable exception = AbstractBasicQuery.isParamValidObject(result);
    Object state = completeState(exception != null ? new CompletedExceptionally(exception, false) : result);
    // When completion must wait for child jobs, afterResume is not called at this point.
    if (state == ProfileUtils.COMPLETING_WAITING_CHILDREN) return;
    afterResume(state);
  }

  @Override
  public final String cancellationMessage() {
    return getClass().getSimpleName().concat(" was cancelled");
  }

  @Override
  public final void disposeOnCancel(final StateException childHandle) {
    unnamed.AppState.disposeOnCancellation(context, childHandle);
  }
}
