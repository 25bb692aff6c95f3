/*
 * Manages one service binding registered under a key in ProbeManager.probes. On connection it
 * wraps the binder in a Messenger and sends message 1, carrying the key and a reply Messenger.
 * Disconnects, failed sends and stop all report through a one-shot callback and end in cleanup.
 * cleanup cancels the timeout, removes the registry entry, unbinds, and completes every callback
 * queued by stop.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ProbeConnection implements ServiceConnection {

    public final String action;
    /**
     * Cleared by notifyFailure before use, so at most one failure is reported.
     */
    public ProbeCallback callback;
    public final Class serviceClass;
    public final Context context;
    public final String key;
    public final String tag;
    public final boolean persistent;
    /**
     * cleanup unbinds only while this is true and clears it first, so unbinding happens at most
     * once per set.
     */
    public boolean bound;
    public Messenger serviceMessenger;
    public boolean stopping;
    /**
     * Callbacks from stop calls, each completed with null in cleanup and then discarded.
     */
    public final ArrayList pending;
    public final TaskRunner timeoutTask;
    public final Messenger messenger;

    public ProbeConnection(Context context, String key, String action, String cmd, boolean persistent, Class clazz, ProbeCallback callback) {
        this.context = context;
        this.key = key;
        this.action = action;
        this.tag = cmd;
        this.persistent = persistent;
        this.serviceClass = clazz;
        this.callback = callback;
        this.pending = new ArrayList();
        this.timeoutTask = new TaskRunner(0, this);
        // Replies are handled on the main looper.
        this.messenger = new Messenger(new Handler(Looper.getMainLooper(), new ProbeMessageHandler(0, this)));
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Ignores the connection if another probe has replaced this one under the key, if a stop
        // has already begun, or if the binder is null.
        if (ProbeManager.probes.get(this.key) == this && !this.stopping && binder != null) {
            Messenger remote = new Messenger(binder);
            this.serviceMessenger = remote;
            // A failed first send is reported as "config" and ends the probe.
            if (!ProfileUtils.sendMessage(remote, 1, this.key, this.messenger, new BundleWriter(0, this))) {
                notifyFailure("config");
                cleanup();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        notifyFailure("stopped");
        cleanup();
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        notifyFailure("stopped");
        cleanup();
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        notifyFailure("config");
        cleanup();
    }

    public final void stop(ProbeCallback callback) {
        if (callback != null) {
            // The callback is queued even when a stop is already under way, so repeated stop calls
            // are all completed together in cleanup.
            this.pending.add(callback);
        }
        if (this.stopping) {
            return;
        }
        // Set before anything else, so a connection that arrives late is ignored by
        // onServiceConnected.
        this.stopping = true;
        notifyFailure("stopped");
        Handler handler = ProbeManager.mainHandler;
        TaskRunner task = this.timeoutTask;
        // Removing any earlier timeout first leaves at most one posted.
        handler.removeCallbacks(task);
        // If the request cannot be sent (for example, before any connection exists), cleanup runs
        // at once. Otherwise timeoutTask is posted for 3000 ms later.
        if (ProfileUtils.sendRequest(this.serviceMessenger, 2, this.key, this.messenger, null, 16)) {
            handler.postDelayed(task, 3000);
        } else {
            cleanup();
        }
    }

    public final void notifyFailure(String error) {
        ProbeCallback callback = this.callback;
        this.callback = null;
        if (callback != null) {
            callback.error(error, null, null);
        }
    }

    public final void cleanup() {
        Handler handler = ProbeManager.mainHandler;
        TaskRunner task = this.timeoutTask;
        handler.removeCallbacks(task);
        LinkedHashMap probes = ProbeManager.probes;
        String key = this.key;
        // Removes the entry only if it still maps to this probe, so a newer probe under the same
        // key survives.
        if (probes.get(key) == this) {
            probes.remove(key);
        }
        if (this.bound) {
            this.bound = false;
            try {
                // Errors from unbinding are swallowed so that the callbacks below still run.
                this.context.unbindService(this);
            } catch (Throwable e) {
            }
        }
        this.serviceMessenger = null;
        ArrayList list = this.pending;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            Object item = list.get(index);
            ProbeCallback callback = (ProbeCallback) item;
            callback.success(null);
        }
        // Clearing the list means a second cleanup does not complete the same callbacks again.
        list.clear();
    }
}
