/*
 * Creates a Handler on a given Looper whose messages are not held by sync barriers, where the
 * platform permits. The static initializer builds a DispatcherContext over the main looper this
 * way. Any failure there is caught into an ErrorResult so that class initialisation still
 * completes.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class MainHandlerProvider {
    private static volatile Choreographer choreographer;
    public static final DispatcherContext dispatcher;

    static {
        Object result;
        try {
            result = new DispatcherContext(createMainHandler(Looper.getMainLooper()), false);
        } catch (Throwable th) {
            result = new ErrorResult(th);
        }
        dispatcher = (DispatcherContext) (result instanceof ErrorResult ? null : result);
    }

    /**
     * On API 28 and above it calls Handler.createAsync reflectively. Below that it uses the
     * three-argument constructor with async set to true, or a plain Handler if that constructor is
     * absent. Any other reflective error is rethrown unchecked.
     */
    public static final Handler createMainHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Object handler = Handler.class.getDeclaredMethod("createAsync", new Class[]{Looper.class}).invoke(null, new Object[]{looper});
                handler.getClass();
                return (Handler) handler;
            }
            Constructor<Handler> constructor;
            try {
                constructor = Handler.class.getDeclaredConstructor(new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE});
            } catch (NoSuchMethodException unused) {
                return new Handler(looper);
            }
            return constructor.newInstance(new Object[]{looper, null, Boolean.TRUE});
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
