/*
 * The shared dispatchers: the fallback for refused tasks, the default one on a daemon pool of at
 * least two threads, and the main-thread one (null without a main looper).
 */
package unnamed;

import java.util.concurrent.Executors;

public abstract class MainDispatcherHolder {
    public static final FallbackExecutor fallback = FallbackExecutor.INSTANCE;
    public static final ExecutorDispatcher dispatcher = new ExecutorDispatcher(
            Executors.newFixedThreadPool(Math.max(2, SystemProps.availableProcessors), runnable -> {
                Thread thread = new Thread(runnable, "DefaultDispatcher-worker");
                thread.setDaemon(true);
                return thread;
            }));
    public static final MainDispatcher main = DispatcherHolder.context;
}
