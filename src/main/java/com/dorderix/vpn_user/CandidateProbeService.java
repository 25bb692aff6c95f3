/*
 * Bound service that manages one probe session at a time, reached through a Messenger whose
 * handler runs on the main looper. onBind gives out that binder only when the code runs in the
 * process named "<package>:<getName()>", so subclasses that override getName move the service to
 * another process. A session is stopped through stopSession by onUnbind, onDestroy or the message
 * handler. The first stop request wins a compare-and-set on the session's stopped flag, cancels
 * its pending timeout and clears the registry token. It then posts a delayed ServiceTask on the
 * main handler and queues a SessionTask on the single-thread executor. waitForSocket gives that
 * work a bounded poll for the session's local socket.
 */
package com.dorderix.vpn_user;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ServiceTask;
import unnamed.SessionTask;
import unnamed.ErrorResult;
import unnamed.ProbeTimeoutTask;
import unnamed.Strings;
import kotlin.Unit;
import unnamed.ProfileFileContext;
import unnamed.Closer;
import unnamed.Checks;
import unnamed.ProbeRegistry;
import unnamed.ProbeMessageHandler;
import unnamed.ProfileUtils;

public class CandidateProbeService extends Service {

    /**
     * Set to true at the start of onDestroy and never reset.
     */
    public boolean destroyed;

    /**
     * Single thread, so SessionTask jobs for successive stops run one after another in the order
     * they were submitted.
     */
    public final ExecutorService executor;

    public final Handler mainHandler;

    public final String name;

    /**
     * Messages arrive on the main looper, the same thread as the mainHandler callbacks and the
     * Service lifecycle calls.
     */
    public final Messenger receiver;

    /**
     * Current session; stopSession compares against it by identity, so a stale session object is
     * refused.
     */
    public ProfileFileContext session;

    public CandidateProbeService() {
        this.name = "candidate_probe";
        this.mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        this.executor = newSingleThreadExecutor;
        this.receiver = new Messenger(new Handler(Looper.getMainLooper(), new ProbeMessageHandler(1, this)));
    }

    /** Deletes the file together with its ".lock" companion. */
    public static void deleteFileAndLock(File file) {
        // The return values are ignored, so a file or lock that is already gone is not an error.
        file.delete();
        // The lock sits beside the file with ".lock" appended, e.g. "probe.sock" gives
        // "probe.sock.lock"; a null parent makes File resolve the name alone.
        new File(file.getParentFile(), file.getName() + ".lock").delete();
    }

    /**
     * Polls the session's local socket until a connection succeeds, the session
     * is stopped or 2.5 seconds have passed.
     */
    public static boolean waitForSocket(ProfileFileContext probeSession) throws InterruptedException {
        // Uses elapsedRealtime, which is monotonic, so changes to the wall clock cannot stretch or
        // cut the 2500 ms window.
        long deadline = SystemClock.elapsedRealtime() + 2500L;
        // The stopped flag is checked on every pass, so a concurrent stopSession ends the wait
        // early and the method returns false.
        while (!((AtomicBoolean) probeSession.stopped).get() && SystemClock.elapsedRealtime() < deadline) {
            Object result;
            try {
                LocalSocket socket = new LocalSocket();
                try {
                    socket.connect(new LocalSocketAddress(probeSession.file.getAbsolutePath(),
                            LocalSocketAddress.Namespace.FILESYSTEM));
                } catch (Throwable connectError) {
                    // Closes the socket without losing the connect error, then rethrows so the
                    // outer catch records the failure as an ErrorResult.
                    Closer.closeFinally(socket, connectError);
                    throw connectError;
                }
                // A successful connect only proves that a listener exists; the socket is closed at
                // once.
                socket.close();
                result = Unit.INSTANCE;
            } catch (Throwable error) {
                result = new ErrorResult(error);
            }
            if (!(result instanceof ErrorResult)) {
                return true;
            }
            // 60 ms between attempts gives at most about 41 tries in 2500 ms (2500 / 60); an
            // interrupt escapes as InterruptedException.
            Thread.sleep(60L);
        }
        return false;
    }

    public final void stopSession(ProfileFileContext probeSession, Messenger messenger) {
        // A request for a session that is no longer current is answered straight away with reply
        // code 5 and the session's id.
        if (this.session != probeSession) {
            ProfileUtils.sendReply(messenger, 5, probeSession.id, null, null, 24);
            return;
        }
        // The messenger is recorded before the duplicate check, so callers that ask for a stop
        // while one is already in progress are still added to replyTargets.
        if (messenger != null) {
            ((ArrayList) probeSession.replyTargets).add(messenger);
        }
        // Only the first caller flips stopped from false to true; every later call returns here
        // after registering its messenger.
        if (!((AtomicBoolean) probeSession.stopped).compareAndSet(false, true)) {
            return;
        }
        ProbeTimeoutTask pendingTimeout = (ProbeTimeoutTask) probeSession.timeoutTask;
        // Removes any pending ProbeTimeoutTask from the main handler so it cannot run for a session
        // that is already stopping.
        if (pendingTimeout != null) {
            this.mainHandler.removeCallbacks(pendingTimeout);
        }
        synchronized (ProbeRegistry.lock) {
            // The token is cleared only while the registry still points at this session, so a
            // newer session's token is left alone.
            if (ProbeRegistry.activeSession == probeSession) {
                ProbeRegistry.activeToken = null;
            }
        }
        // The same task is posted 2500 ms later on the main thread and also handed to the
        // SessionTask that runs on the executor.
        ServiceTask timeoutTask = new ServiceTask(0, this, probeSession);
        this.mainHandler.postDelayed(timeoutTask, 2500);
        this.executor.execute(new SessionTask(probeSession, this, timeoutTask, 0));
    }

    public String getName() {
        return this.name;
    }

    /**
     * Compares the current process name with "<package>:<name>", e.g.
     * "com.dorderix.vpn_user:candidate_probe" for this class.
     */
    public final boolean isServiceProcess() {
        String processName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            Object result;
            try {
                // Before API 28, the process name is read from /proc/self/cmdline, keeping the
                // text before the first NUL. A read failure gives null, so the method returns
                // false.
                result = Strings.substringBefore(Closer.readText(new File("/proc/self/cmdline")), '\0');
            } catch (Throwable error) {
                result = new ErrorResult(error);
            }
            processName = (String) (result instanceof ErrorResult ? null : result);
        }
        return Checks.areEqual(processName, getPackageName() + ':' + getName());
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Outside the dedicated process, null is returned and clients cannot bind.
        if (isServiceProcess()) {
            return this.receiver.getBinder();
        }
        return null;
    }

    @Override
    public final void onDestroy() {
        this.destroyed = true;
        ProfileFileContext probeSession = this.session;
        if (probeSession != null) {
            stopSession(probeSession, (Messenger) null);
        }
        // shutdown lets a SessionTask that is already queued finish, but refuses new ones.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        ProfileFileContext probeSession = this.session;
        if (probeSession != null) {
            stopSession(probeSession, (Messenger) null);
        }
        // Returning false means onRebind is not called for later binds.
        return false;
    }
}
