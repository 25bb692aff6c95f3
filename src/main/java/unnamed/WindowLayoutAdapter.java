/*
 * Receives platform WindowLayoutInfo updates through Consumer.accept, converts each one with
 * WindowLayoutMapper using the stored context, caches the result and pushes it to every registered
 * listener. A single ReentrantLock guards both the cache and the listener set, so registration and
 * delivery never interleave.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.core.util.function.Consumer;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutAdapter implements LayoutListener, Consumer {

    /**
     * LinkedHashSet keeps listeners in registration order and ignores a second add of the same
     * listener.
     */
    public final LinkedHashSet listeners;
    public ExtensionWindowLayout lastLayout;
    public final ReentrantLock lock;
    public final Context context;

    public WindowLayoutAdapter(Context context) {
        this.context = context;
        this.lock = new ReentrantLock();
        this.listeners = new LinkedHashSet<>();
    }

    public final void updateLayout(WindowLayoutInfo info) {
        // A null info throws NullPointerException here, before the lock is taken.
        info.getClass();
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            this.lastLayout = WindowLayoutMapper.map(this.context, info);
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
                LayoutListener listener = (LayoutListener) iter.next();
                // Listeners run while the lock is held, so a slow listener delays other updates
                // and registrations.
                listener.accept(this.lastLayout);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void accept(Object info) {
        updateLayout((WindowLayoutInfo) info);
    }

    public final void addListener(LayoutListener listener) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // A late listener first gets the cached layout, if there is one, so it need not wait
            // for the next update.
            ExtensionWindowLayout layout = this.lastLayout;
            if (layout != null) {
                listener.accept(layout);
            }
            this.listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
