/*
 * The dispatcher of last resort: runs blocks on its one daemon thread.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FallbackExecutor extends ContextKeyHolder {
    /**
     * The private constructor makes this the only instance, so every dispatch through it shares
     * one thread.
     */
    public static final FallbackExecutor INSTANCE = new FallbackExecutor();

    /**
     * A daemon thread, so pending blocks never keep the JVM alive; blocks run one at a time in the
     * order submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FallbackExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private FallbackExecutor() {
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // Queues the block rather than running it on the caller's thread; the context is ignored.
        executor.execute(block);
    }

    @Override
    public String toString() {
        return "FallbackExecutor";
    }
}
