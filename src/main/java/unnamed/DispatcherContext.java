/*
 * The main-thread dispatcher over a Handler. dispatch posts the block, or hands it to the fallback
 * when the handler refuses it; with invokeImmediately a resumption on the handler's own looper
 * runs at once. immediate is the invokeImmediately form.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class DispatcherContext extends MainDispatcher {
    public final Handler handler;
    public final boolean invokeImmediately;
    public final DispatcherContext immediate;

    public DispatcherContext(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
        this.immediate = invokeImmediately ? this : new DispatcherContext(handler, true);
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        if (!handler.post(block)) {
            MainDispatcherHolder.fallback.dispatch(context, block);
        }
    }

    @Override
    public boolean shouldYield() {
        return !invokeImmediately || Looper.myLooper() != handler.getLooper();
    }

    @Override
    public String toString() {
        return invokeImmediately ? "Dispatchers.Main.immediate" : "Dispatchers.Main";
    }
}
