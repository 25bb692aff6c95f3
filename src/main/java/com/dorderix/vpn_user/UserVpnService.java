/*
 * Foreground VPN service that owns a single user connection from start to teardown. MainActivity
 * leaves a VpnSession in pendingStart, and onStartCommand claims it under lock, registers itself
 * as activeService, goes foreground and hands the session to ioExecutor. While connected, it
 * builds a status line from the latest round-trip time and throughput and refreshes the
 * notification only when that text changes. It merges latency probe requests into one probe in
 * flight and stops the VPN when the authorisation expires. shutdown runs once: it closes the probe
 * client, answers waiting callbacks, ends the session, closes the tunnel and stops foreground.
 * releaseService then unhooks shared channels once the service is both released and destroyed.
 */
package com.dorderix.vpn_user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;

import unnamed.ServiceTask;
import unnamed.AppState;
import unnamed.MessageSender;
import unnamed.MethodBinding;
import unnamed.DisplayListener;
import unnamed.VpnTask;
import unnamed.LatencyProbeTask;
import unnamed.Checks;
import unnamed.NodeInfo;
import unnamed.VpnSession;
import unnamed.VpnServiceCompanion;
import unnamed.EventStream;
import unnamed.ProbeCallback;
import unnamed.ConnectivityProbe;
import unnamed.EventCodec;
import unnamed.TrafficRate;
import unnamed.ClosableChannel;
import unnamed.MeterStatsClient;

public final class UserVpnService extends VpnService {
    /**
     * Event sink; stopWithReason sends the stop reason through it only while it is open and still
     * the owner's current target.
     */
    public static volatile ClosableChannel activeSession;
    /**
     * Set when an instance claims pendingStart and cleared in releaseService, both under lock, so
     * at most one instance runs a session.
     */
    public static volatile UserVpnService activeService;
    public static final VpnServiceCompanion lock = new VpnServiceCompanion(28);
    public static final VpnServiceCompanion Companion = lock;
    /**
     * Handoff slot between MainActivity.launchService and onStartCommand, always read and written
     * under lock.
     */
    public static VpnSession pendingStart;
    public static boolean serviceStarted;
    public boolean connected;
    public ParcelFileDescriptor conn;
    public boolean configured;
    public VpnSession currentSession;
    /**
     * 0 means no expiry; checkExpiry skips the check then.
     */
    public long expiryTime;
    public Instant connectedAt;
    public String lastNotificationText;
    /**
     * elapsedRealtime when the current latency probe started; requestProbe starts a new probe only
     * while this is null.
     */
    public Long lastProbeTime;
    public Long lastRttMs;
    /**
     * elapsedRealtime of the last round-trip measurement, used for the 15 s freshness rule in
     * buildStatusText.
     */
    public long rttMeasuredAt;
    public NodeInfo notificationInfo;
    public MeterStatsClient probeClient;
    public TrafficRate throughput;
    public String lastStatus;
    public String statusTag;
    public boolean released;
    public boolean destroyed;
    public boolean stopped;
    /**
     * volatile so a stop started on one thread is seen by the checks in requestProbe,
     * stopWithReason and updateNotification.
     */
    public volatile boolean stopping;
    public boolean tunOpened;
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final ScheduledExecutorService probeExecutor = Executors.newSingleThreadScheduledExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object stateLock = new Object();
    /**
     * Callbacks waiting for the probe in flight; completePending answers them all with one value.
     */
    public final ArrayList<ProbeCallback> pending = new ArrayList<>();
    /**
     * These task objects are created once so that removeCallbacks can cancel exactly the instance
     * that was posted.
     */
    public final VpnTask expirationTask = new VpnTask(this, 4);
    public final VpnTask notificationTask = new VpnTask(this, 5);
    public final VpnTask probeTimeoutTask = new VpnTask(this, 6);

    public final Notification buildNotification() {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn-user-connection", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The action intent comes back to onStartCommand with the disconnect action. Request codes
        // 0 and 1 keep the two PendingIntents apart.
        PendingIntent service = PendingIntent.getService(this, 1, new Intent(this, UserVpnService.class).setAction("com.dorderix.vpn_user.DISCONNECT_FROM_NOTIFICATION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "vpn-user-connection").setSmallIcon(android.R.drawable.ic_lock_lock);
        NodeInfo info = this.notificationInfo;
        // When node info is known, the title becomes the app name, a middle dot and the node name.
        String title = info != null ? getString(R.string.app_name) + " · " + info.nodeName : getString(R.string.app_name);
        // The action button fires the disconnect intent, and setOnlyAlertOnce keeps the frequent
        // status refreshes silent.
        Notification.Builder onlyAlertOnce = builder.setContentTitle(title).setContentText(buildStatusText()).setStyle(new Notification.BigTextStyle().bigText(buildStatusText())).setContentIntent(activity).addAction(new Notification.Action.Builder(null, "断开", service).build()).setOnlyAlertOnce(true);
        return onlyAlertOnce.setShowWhen(false).setOngoing(true).build();
    }

    public final void stopWithReason(String reason) {
        // Once a stop has begun, the reason is not sent again and shutdown is not re-entered.
        if (!this.stopping) {
            ClosableChannel sink = activeSession;
            if (sink != null) {
                EventStream handler = sink.owner;
                // Sends only to a sink that is not closed and that is still the handler's current
                // target, so a replaced sink gets nothing.
                if (!sink.closed.get() && ((AtomicReference) handler.target).get() == sink) {
                    EventStream channel = (EventStream) handler.delegate;
                    ((MessageSender) channel.sender).send((String) channel.target, ((EventCodec) channel.delegate).encode(reason));
                }
            }
            shutdown();
        }
    }

    public final void checkExpiry() {
        // Wall-clock comparison: expiry is an absolute time in milliseconds, and 0 disables it.
        if (!this.stopping && this.expiryTime != 0 && System.currentTimeMillis() >= this.expiryTime) {
            stopWithReason("连接授权已到期，系统 VPN 已关闭");
        }
    }

    public final void completePending(Long latency) {
        List<ProbeCallback> callbacks = CollectionsKt.toList(this.pending);
        this.pending.clear();
        for (ProbeCallback callback : callbacks) {
            // Every waiting callback gets the same value; shutdown passes null to mean no
            // measurement.
            callback.success(latency);
        }
    }

    public final void endSession(VpnSession session, String reason) {
        // A session that is no longer current is ignored, and clearing currentSession first means
        // its callback fires only once.
        if (this.currentSession != session) {
            return;
        }
        this.currentSession = null;
        // A null reason reports success; any other string is passed on as the error code.
        if (reason == null) {
            session.callback.success(null);
            return;
        }
        session.callback.error(reason, null, null);
    }

    public final String buildStatusText() {
        // connectedAt stays null until the connection is up, so the text shows a starting message
        // until then.
        if (this.connectedAt == null) {
            return "正在启动并验证 VPN 连接";
        }
        Long rtt = this.lastRttMs;
        // A latency older than 15 s is no longer shown
        if (rtt == null || SystemClock.elapsedRealtime() - this.rttMeasuredAt > 15000L) {
            rtt = null;
        }
        String down = "—";
        String latency = rtt != null ? rtt.longValue() + " ms" : "—";
        TrafficRate rate = this.throughput;
        String up;
        if (rate != null) {
            double upload = rate.upload;
            // Binary units, e.g. 512 gives "512 B/s", 1536 gives "1.5 KiB/s" and 2097152 gives
            // "2.0 MiB/s". Locale.ROOT keeps the decimal point a dot.
            up = upload >= 1048576.0
                    ? String.format(Locale.ROOT, "%.1f MiB/s", upload / 1048576.0)
                    : upload >= 1024.0
                    ? String.format(Locale.ROOT, "%.1f KiB/s", upload / 1024.0)
                    : String.format(Locale.ROOT, "%.0f B/s", upload);
        } else {
            up = "—";
        }
        TrafficRate rate2 = this.throughput;
        if (rate2 != null) {
            double download = rate2.download;
            down = download >= 1048576.0
                    ? String.format(Locale.ROOT, "%.1f MiB/s", download / 1048576.0)
                    : download >= 1024.0
                    ? String.format(Locale.ROOT, "%.1f KiB/s", download / 1024.0)
                    : String.format(Locale.ROOT, "%.0f B/s", download);
        }
        return "延迟 " + latency + "   ↑ " + up + "   ↓ " + down;
    }

    public final void updateNotification() {
        String text = buildStatusText();
        // Posts only when the text changed, and never after stopping, so a refresh cannot bring
        // back a notification that teardown removed.
        if (!this.stopping && !text.equals(this.lastNotificationText)) {
            this.lastNotificationText = text;
            getSystemService(NotificationManager.class).notify(4921, buildNotification());
        }
    }

    public final void releaseService() {
        // Both flags are needed; onDestroy sets destroyed before calling here.
        if (this.released && this.destroyed) {
            VpnServiceCompanion serviceLock = lock;
            synchronized (serviceLock) {
                // Only the instance that is still registered may clear it, so a stale instance
                // cannot unregister a newer one.
                if (activeService != this) {
                    return;
                }
                activeService = null;
            }
            DisplayListener listener = AppState.activeListener;
            // The shared channels are torn down only when a listener exists, nothing is attached
            // and no service is running. Handlers are detached before the fields are nulled and
            // the listener is released.
            if (listener != null && AppState.attachment == null && !serviceLock.isRunning()) {
                MethodBinding commandChannel = AppState.commandChannel;
                if (commandChannel != null) {
                    commandChannel.setCallHandler(null);
                }
                MethodBinding probeChannel = AppState.probeChannel;
                if (probeChannel != null) {
                    probeChannel.setCallHandler(null);
                }
                MethodBinding statusChannel = AppState.statusChannel;
                if (statusChannel != null) {
                    statusChannel.setCallHandler(null);
                }
                EventStream eventChannel = AppState.eventChannel;
                if (eventChannel != null) {
                    eventChannel.setStreamHandler(null);
                }
                activeSession = null;
                AppState.commandChannel = null;
                AppState.probeChannel = null;
                AppState.statusChannel = null;
                AppState.eventChannel = null;
                AppState.activeListener = null;
                listener.release();
            }
        }
    }

    public final void requestProbe(ProbeCallback callback) {
        // May stop the service first, in which case stopping is true and the callback gets null
        // below.
        checkExpiry();
        MeterStatsClient meterStatsClient = this.probeClient;
        if (this.stopping || this.connectedAt == null || meterStatsClient == null) {
            if (callback != null) {
                callback.success(null);
                return;
            }
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Long probeStartedAt = this.lastProbeTime;
        // With no probe in flight, the callback is queued and a probe starts. If a probe started
        // under 6000 ms ago, the callback is only queued. An older in-flight probe makes the
        // callback get null at once. E.g. a probe started at 10000 takes a request at 13000 into
        // the queue, but answers one at 17000 with null.
        if (probeStartedAt == null || elapsedRealtime - probeStartedAt.longValue() < 6000) {
            if (callback != null) {
                this.pending.add(callback);
            }
            if (probeStartedAt == null) {
                this.lastProbeTime = Long.valueOf(elapsedRealtime);
                // probeTimeoutTask bounds the probe to 6000 ms, the same limit that decides
                // queueing above.
                this.mainHandler.postDelayed(this.probeTimeoutTask, 6000);
                Context applicationContext = getApplicationContext();
                this.probeExecutor.execute(new LatencyProbeTask(meterStatsClient, applicationContext, this, elapsedRealtime));
            }
        } else if (callback != null) {
            callback.success(null);
        }
    }

    public final void scheduleExpiryCheck() {
        this.mainHandler.removeCallbacks(this.expirationTask);
        long delay = this.expiryTime - System.currentTimeMillis();
        // A time already past is clamped to 1 ms so the task fires right away, e.g. expiry 500 ms
        // ago gives -500 and then 1.
        this.mainHandler.postDelayed(this.expirationTask, delay < 1 ? 1 : delay);
    }

    public final void shutdown() {
        // Runs once, so onDestroy after stopWithReason or a notification disconnect does nothing
        // extra.
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.stopping = true;
        this.mainHandler.removeCallbacks(this.probeTimeoutTask);
        MeterStatsClient client = this.probeClient;
        // compareAndSet closes the client and its probe only once, even if they were closed
        // elsewhere.
        if (client != null && client.cancelled.compareAndSet(false, true)) {
            LocalSocket socket = (LocalSocket) client.activeSocket.getAndSet(null);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable unused) {
                }
            }
            client.scheduler.shutdownNow();
            ConnectivityProbe probe = client.probe;
            if (probe.cancelled.compareAndSet(false, true)) {
                HttpURLConnection connection = (HttpURLConnection) probe.activeConnection.getAndSet(null);
                if (connection != null) {
                    connection.disconnect();
                }
                probe.scheduler.shutdownNow();
            }
        }
        this.probeClient = null;
        this.lastRttMs = null;
        // Callbacks that were waiting get null because no measurement will arrive.
        completePending(null);
        VpnSession session = this.currentSession;
        if (session != null) {
            endSession(session, "stopped");
        }
        // The file descriptor close and the tunnel stop happen together under stateLock.
        synchronized (this.stateLock) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = this.conn;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Throwable unused) {
            }
            this.conn = null;
            // VpnServiceCompanion.tunnel.stop is called only if the tunnel was marked opened, and any
            // error it throws is swallowed.
            if (this.tunOpened) {
                try {
                    VpnServiceCompanion.tunnel.stop();
                } catch (Throwable unused2) {
                }
            }
            this.tunOpened = false;
        }
        this.notificationInfo = null;
        this.mainHandler.removeCallbacks(this.expirationTask);
        this.mainHandler.removeCallbacks(this.notificationTask);
        this.scheduler.shutdownNow();
        this.probeExecutor.shutdownNow();
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The final task is queued before shutdown(), so it runs after io work already queued;
        // shutdown() still lets it run but refuses new tasks.
        this.ioExecutor.execute(new VpnTask(this, 3));
        this.ioExecutor.shutdown();
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        shutdown();
        super.onDestroy();
        // destroyed is set only after shutdown, because releaseService acts only when it is true.
        this.destroyed = true;
        releaseService();
    }

    @Override
    public final void onRevoke() {
        // The revoke is handled by a task posted to the main handler instead of running inline.
        VpnTask task = new VpnTask(this, 0);
        this.mainHandler.post(task);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        VpnSession session = null;
        // The notification's disconnect action; START_NOT_STICKY, so the system does not restart
        // the service after a kill.
        if (Checks.areEqual(intent != null ? intent.getAction() : null, "com.dorderix.vpn_user.DISCONNECT_FROM_NOTIFICATION")) {
            stopWithReason("通知栏已断开 VPN");
            return START_NOT_STICKY;
        }
        synchronized (lock) {
            // A session is claimed only if no instance is active, and pendingStart is emptied so
            // it is taken once.
            if (activeService == null) {
                VpnSession queued = pendingStart;
                if (queued != null) {
                    pendingStart = null;
                    activeService = this;
                    session = queued;
                }
            }
        }
        if (session == null) {
            if (this.notificationInfo == null) {
                // With no session and no notification shown, stopSelf(startId) stops the service
                // only if no newer start has arrived.
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        this.currentSession = session;
        this.notificationInfo = new NodeInfo(session.profileJson, session.nodeId, session.nodeName, session.account);
        try {
            // A service started with startForegroundService must call startForeground. On failure
            // the session ends with "permission" and the service shuts down.
            startForeground(4921, buildNotification());
        } catch (Exception unused) {
            endSession(session, "permission");
            shutdown();
            return START_NOT_STICKY;
        }
        // Connection setup continues on ioExecutor, so startForeground has already returned before
        // that work begins.
        this.ioExecutor.execute(new ServiceTask(3, this, session));
        return START_NOT_STICKY;
    }
}
