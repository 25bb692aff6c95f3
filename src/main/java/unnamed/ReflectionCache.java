/*
 * ScheduledThreadPoolExecutor.setRemoveOnCancelPolicy(boolean), looked up once, or null.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class ReflectionCache {
    public static final Method setRemoveOnCancelPolicy;

    static {
        // Any Throwable leaves the field null, so a missing method or a SecurityException never
        // makes this class fail to initialise.
        Method method;
        try {
            method = ScheduledThreadPoolExecutor.class.getMethod("setRemoveOnCancelPolicy", boolean.class);
        } catch (Throwable notFound) {
            method = null;
        }
        // The final field is assigned once, after the try, on both paths.
        setRemoveOnCancelPolicy = method;
    }
}
