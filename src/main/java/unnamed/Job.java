/*
 * A job: the context element under KEY whose state slot leaves its EmptyState once, for the final
 * state, which then goes to dispatchResult. A cancelled job completes exceptionally with its
 * cancellation, whatever it is completed with. Cancelling a job, or completing it exceptionally,
 * cancels its children; a job never waits for its children.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class Job implements Completion, Source {
    public static final Object KEY = new Object();

    private static final AtomicReferenceFieldUpdater<Job, Object> STATE =
            AtomicReferenceFieldUpdater.newUpdater(Job.class, Object.class, "state");
    private static final AtomicReferenceFieldUpdater<Job, CancellationException> CANCEL_CAUSE =
            AtomicReferenceFieldUpdater.newUpdater(Job.class, CancellationException.class, "cancelCause");

    private volatile Object state;
    private volatile CancellationException cancelCause;
    private final List<Job> children = new ArrayList<>();
    private Job parent;

    public Job(boolean active) {
        this.state = active ? ProfileUtils.EMPTY_ACTIVE : ProfileUtils.EMPTY_NEW;
    }

    @Override
    public final Object getKey() {
        return KEY;
    }

    @Override
    public final Object state() {
        return state;
    }

    // Links this job under parent; a parent already cancelled cancels it at once.
    public final void initParentJob(Job parent) {
        if (parent == null) {
            return;
        }
        this.parent = parent;
        synchronized (parent.children) {
            parent.children.add(this);
        }
        CancellationException parentCancellation = parent.getCancellationException();
        if (parentCancellation != null) {
            cancel(parentCancellation);
        }
    }

    public final Object completeState(Object proposed) {
        Object current = state;
        if (!(current instanceof EmptyState)) {
            throw new IllegalStateException("Job " + this + " is already complete, but is being completed with " + proposed);
        }
        CancellationException cancellation = cancelCause;
        Object finalState = cancellation != null && !(proposed instanceof CompletedExceptionally)
                ? new CompletedExceptionally(cancellation, false)
                : proposed;
        if (!STATE.compareAndSet(this, current, finalState)) {
            throw new IllegalStateException("Job " + this + " is already complete, but is being completed with " + proposed);
        }
        if (parent != null) {
            synchronized (parent.children) {
                parent.children.remove(this);
            }
        }
        if (finalState instanceof CompletedExceptionally) {
            cancelChildren(getCancellationException());
        }
        dispatchResult(finalState);
        return finalState;
    }

    public void afterResume(Object state) {
    }

    public void dispatchResult(Object state) {
    }

    public String cancellationMessage() {
        return "Job was cancelled";
    }

    // Called with a failure met while cancelling a child; there is nowhere to report it here.
    public void disposeOnCancel(StateException failure) {
        throw failure;
    }

    public final boolean isCancelled() {
        return cancelCause != null || state instanceof CompletedExceptionally;
    }

    // The cancellation of a cancelled or failed job, or null.
    public final CancellationException getCancellationException() {
        CancellationException cancellation = cancelCause;
        if (cancellation != null) {
            return cancellation;
        }
        Object current = state;
        if (!(current instanceof CompletedExceptionally)) {
            return null;
        }
        Throwable cause = ((CompletedExceptionally) current).cause;
        if (cause instanceof CancellationException) {
            return (CancellationException) cause;
        }
        cancellation = new CancellationException(cancellationMessage());
        cancellation.initCause(cause);
        return cancellation;
    }

    // The first cancellation of a job not yet complete is kept and passed on to its children.
    public void cancel(CancellationException cause) {
        if (!(state instanceof EmptyState)) {
            return;
        }
        CancellationException cancellation = cause != null ? cause : new CancellationException(cancellationMessage());
        if (CANCEL_CAUSE.compareAndSet(this, null, cancellation)) {
            cancelChildren(cancellation);
        }
    }

    private void cancelChildren(CancellationException cancellation) {
        Job[] snapshot;
        synchronized (children) {
            snapshot = children.toArray(new Job[0]);
        }
        for (Job child : snapshot) {
            try {
                child.cancel(cancellation);
            } catch (Throwable failure) {
                disposeOnCancel(new StateException("Exception in cancelling child " + child, failure));
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + state + "}@" + ProfileUtils.toIdentityHexString(this);
    }
}
