/*
 * App-wide state shared by MainActivity, UserVpnService and VpnChannelHandler: the current
 * activity, the kept Flutter engine and the four channels registered on it. It also holds the
 * coroutine helpers the coroutine classes call: a cancellable resume, the arity check of a
 * block, and the reporting of an uncaught coroutine failure.
 */
package unnamed;

import android.app.Activity;

import com.dorderix.vpn_user.MainActivity;

import kotlin.jvm.internal.TypeIntrinsics;

public abstract class AppState {
    public static MainActivity activity;
    public static Activity attachment;
    public static DisplayListener activeListener;
    public static MethodBinding commandChannel;
    public static MethodBinding probeChannel;
    public static MethodBinding statusChannel;
    public static EventStream eventChannel;

    /** A dispatched continuation checks its job first; any other continuation resumes at once. */
    public static void resumeCancellable(Continuation continuation, Object value) {
        if (continuation instanceof CombinedContext) {
            ((CombinedContext) continuation).resumeCancellable(value);
            return;
        }
        continuation.resumeWith(value);
    }

    /** Throws ClassCastException unless block is a function taking arity arguments. */
    public static void checkFunctionArity(int arity, Object block) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, arity);
    }

    public static void disposeOnCancellation(Object context, Throwable error) {
        log(context, error);
    }

    /** Hands the failure to the current thread's uncaught exception handler. */
    public static void log(Object context, Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
