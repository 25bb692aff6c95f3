/*
 * The static initializer reads the kotlinx.coroutines.main.delay system property. When it is
 * absent or false, FallbackExecutor is initialized; otherwise the main dispatcher holders are
 * touched. defaultDelay is always 0.
 */
package unnamed;

public abstract class MainDispatcherLoader {
    public static final int defaultDelay;

    // Reads the main-delay opt-in and initializes the matching dispatcher classes.
    static {
        defaultDelay = 0;
        int processors = SystemProps.availableProcessors;
        String property = null;
        try {
            // A SecurityException leaves property null, which takes the fallback branch.
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        boolean useFallbackExecutor = property != null ? !Boolean.parseBoolean(property) : true;
        if (useFallbackExecutor) {
            // Referencing INSTANCE loads and initializes FallbackExecutor.
            FallbackExecutor executor = FallbackExecutor.INSTANCE;
        } else {
            MainDispatcher mainDispatcher = MainDispatcherHolder.main;
            DispatcherContext context = DispatcherHolder.context;
            if (context == null) {
                FallbackExecutor executor = FallbackExecutor.INSTANCE;
            } else {
                DispatcherContext immediate = context.immediate;
            }
        }
    }
}
