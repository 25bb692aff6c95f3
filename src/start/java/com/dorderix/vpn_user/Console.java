/*
 * The start: runs the app under Robolectric and plays the Dart side and the Android system for it,
 * one command a line on standard input (see README). It sets up the device (the stand-ins, a
 * validated internet network, a local 204 server for the latency probe), launches MainActivity,
 * keeps the main looper on wall-clock time, sends "<channel> <method> [json]" as method calls on
 * com.dorderix.vpn_user/<channel> and prints each answer, prints events from /events, starts and
 * binds the services the app asks for (a bound probe service in the process its manifest names,
 * gone once that process kills itself), and shows the system prompts. It decides no answer itself.
 */
package com.dorderix.vpn_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import device.AndroidKeyStoreProvider;
import device.ShadowVpnServiceBuilder;
import unnamed.EngineMessenger;
import unnamed.EventCodec;
import unnamed.LibXrayBridge;
import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * Prefix of every channel name; "events" and each console channel word are appended to it.
     */
    private static final String CHANNEL = "com.dorderix.vpn_user/";

    public static void main(String[] args) throws Exception {
        // The latency probe's URL points at this machine; the property is read when the probe loads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 204 with no body (length -1); port 0 lets the system pick a free
        // port, read back for the property.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("com.dorderix.vpn_user.probeUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204");
        // Blocks until run() returns, after !quit or the end of standard input.
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop(0);
        // The exit code is 0 only if the run passed; System.exit ends the JVM even while app
        // threads are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Lines from the stdin reader thread, taken only by the run loop; the reader adds "!quit" once
     * input ends.
     */
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    /**
     * Lines waiting to be printed; replies and events add to it, and flush prints them in arrival
     * order.
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    /**
     * Probe services created by bindProbeService, by component; an entry is removed when its
     * process dies, so the next bind creates a fresh service.
     */
    private final Map<ComponentName, Service> boundServices = new HashMap<>();
    /**
     * Each probe service's handlers, mapped to the process its manifest names; tick runs their
     * messages under that process name.
     */
    private final Map<Handler, String> processOfHandler = new HashMap<>();
    /**
     * Handlers of processes that killed themselves; tick drops their messages instead of running
     * them.
     */
    private final Set<Handler> deadHandlers = new HashSet<>();
    /**
     * The connections bound to each probe component, which are told onServiceDisconnected when its
     * process dies.
     */
    private final Map<ComponentName, List<ServiceConnection>> connectionsOf = new HashMap<>();
    /**
     * Every connection already matched to a bind, so a new bind is matched only to a connection
     * not seen before.
     */
    private final Set<ServiceConnection> seenConnections = new HashSet<>();
    private Application app;
    private ShadowActivity activity;
    private MainActivity mainActivity;
    private UserVpnService vpnService;
    private EngineMessenger dart;
    /**
     * nanoTime at the last tick, so each tick advances the shadow clock by exactly the wall time
     * that has passed.
     */
    private long lastTick;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpDevice();
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = shadowOf(mainActivity);
        // Used both to send method calls into the app (call) and to receive what the app sends on
        // the events channel.
        dart = AppState.activeListener.getDartExecutor().peer;
        // Only the first element of each event envelope, the event value, is printed.
        dart.setMessageHandler(CHANNEL + "events", (message, reply) -> output.add("event " + json(EventCodec.INSTANCE.decodeEnvelope(message).get(0))));
        // Standard input is read on its own thread so the loop keeps ticking while no line
        // arrives; a read error ends input the same way end of file does.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("!quit");
        });
        // A daemon thread, so a reader blocked in readLine does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        lastTick = System.nanoTime();
        // Printed once setup is done; lines typed earlier are already queued by the reader.
        System.out.println("ready");
        while (true) {
            // Waits at most 10 ms, so time and due tasks advance about every 10 ms even when idle.
            String line = input.poll(10, TimeUnit.MILLISECONDS);
            tick();
            if (line == null || line.isBlank()) continue;
            if (!command(line.trim())) break;
            // Ticks again so the command's immediate effects and replies are printed before the
            // next wait.
            tick();
        }
        // Prints whatever is still queued after !quit.
        flush();
    }

    /** A device's data directory is short; Robolectric's is too long for the app's unix sockets. */
    static void useShortDataDir(Application app) throws Exception {
        // A fresh directory with prefix vpn under the system temp directory.
        File dataDir = Files.createTempDirectory("vpn").toFile();
        // Every data-dir field of the base context's package info, the File fields and the path
        // string alike, is pointed at the new directory.
        Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
        for (String field : new String[] {"mDataDirFile", "mCredentialProtectedDataDirFile", "mDeviceProtectedDataDirFile"}) {
            ReflectionHelpers.setField(apk, field, dataDir);
        }
        ReflectionHelpers.setField(apk, "mDataDir", dataDir.getPath());
    }

    private void setUpDevice() throws Exception {
        // Done first, before the activity exists.
        AndroidKeyStoreProvider.install();
        useShortDataDir(app);
        // Network 1 becomes a validated internet network and the active one.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The capabilities set below are the only ones this network reports: Wi-Fi transport,
        // internet, not a VPN, and validated.
        Network network = cm.getAllNetworks()[1];
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // The active network info belongs to the same network, so active-network queries and
        // capability queries agree.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(network));
        // Robolectric hands a bind the binder registered for its intent when bindService is called;
        // each service of another process gets its own entry, filled once the system has created it.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // Services in the app's own process are skipped; each of the others gets an entry with
            // a null service, which bindProbeService fills.
            if (info.processName.equals(app.getPackageName())) continue;
            ComponentName component = new ComponentName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, null);
        }
    }

    /** Runs one console command; false ends the run. */
    private boolean command(String line) throws Exception {
        // At most three parts: the command word, the method, then the rest kept whole as JSON even
        // if it contains spaces.
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "!quit":
                return false;
            case "!wait":
                // "!wait N" keeps ticking for N wall-clock ms, for example !wait 500 gives about
                // 50 sleeps of 10 ms; a missing or non-numeric N throws and ends the run.
                long until = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Long.parseLong(parts[1]));
                while (System.nanoTime() < until) {
                    Thread.sleep(10);
                    tick();
                }
                break;
            case "!consent":
                // Only the latest VPN consent prompt can be answered, and only once.
                ShadowActivity.IntentForResult request = lastConsent;
                lastConsent = null;
                if (request == null) {
                    output.add("system no consent prompt");
                    break;
                }
                boolean yes = parts.length > 1 && parts[1].equals("yes");
                // On yes the shadow's prepare result becomes null, so a later VpnService.prepare
                // reports consent as already given.
                if (yes) ShadowVpnService.setPrepareResult(null);
                // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED.
                mainActivity.onActivityResult(request.requestCode, yes ? -1 : 0, null);
                break;
            case "!permission":
                ShadowActivity.PermissionsRequest permissions = activity.getLastRequestedPermission();
                // permissionAnswered holds the last request answered, so the same request is never
                // answered twice.
                if (permissions == null || permissionAnswered == permissions) {
                    output.add("system no permission prompt");
                    break;
                }
                permissionAnswered = permissions;
                boolean granted = parts.length > 1 && parts[1].equals("yes");
                // The grant is made in the shadow before the callback, so a permission check
                // inside onRequestPermissionsResult already sees it.
                if (granted) shadowOf(app).grantPermissions(permissions.requestedPermissions);
                int[] results = new int[permissions.requestedPermissions.length];
                // Every requested permission gets the same answer.
                java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                mainActivity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
                break;
            case "!notification":
                List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
                if (shown.isEmpty()) {
                    output.add("notification none");
                } else {
                    // The last notification in the shadow's list is the one shown.
                    Notification n = shown.get(shown.size() - 1);
                    output.add("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            case "!disconnect":
                List<Notification> current = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
                if (current.isEmpty()) {
                    output.add("notification none");
                } else {
                    // Fires the PendingIntent of the first action, as tapping the notification's
                    // first button would.
                    current.get(current.size() - 1).actions[0].actionIntent.send();
                }
                break;
            case "!revoke":
                // Consent is withdrawn first, so prepare returns a confirm intent again; then the
                // running service gets onRevoke, as when the system revokes it.
                ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
                if (vpnService != null) vpnService.onRevoke();
                break;
            case "!traffic":
                // "!traffic N" writes N zero bytes to the stream ShadowVpnServiceBuilder exposes
                // as the tunnel input.
                ShadowVpnServiceBuilder.tunnelInput().write(new byte[Integer.parseInt(parts[1])]);
                ShadowVpnServiceBuilder.tunnelInput().flush();
                break;
            case "listen":
            case "cancel":
                // listen and cancel go to the events channel with no arguments, the calls a
                // Flutter event-stream subscription makes.
                call("events", parts[0], null);
                break;
            default:
                // Any other line must be "<channel> <method> [json]"; a single word is rejected.
                if (parts.length < 2) {
                    output.add("error unknown command");
                    break;
                }
                // The rest is parsed as any JSON value; a string starting with "hex:" stands for a
                // byte array, for example "hex:0aff" becomes {10, -1}.
                Object arguments = parts.length > 2 ? new JSONTokener(parts[2]).nextValue() : null;
                if (arguments instanceof String && ((String) arguments).startsWith("hex:")) {
                    arguments = fromHex(((String) arguments).substring(4));
                }
                call(parts[0], parts[1], arguments);
        }
        return true;
    }

    /**
     * The consent prompt systemPart last saw, kept until !consent answers it.
     */
    private ShadowActivity.IntentForResult lastConsent;
    private ShadowActivity.PermissionsRequest permissionAnswered;

    /** Sends a method call as the Dart side does and prints the answer when it comes. */
    private void call(String channel, String method, Object arguments) {
        // The reply arrives asynchronously; it is added to output and printed by the next flush.
        dart.send(CHANNEL + channel, EventCodec.INSTANCE.encodeMethodCall(new LibXrayBridge(method, arguments)), reply -> {
            // A null reply means no handler or no implementation for the method, which Flutter
            // reads as notImplemented.
            if (reply == null) {
                output.add("notImplemented");
                return;
            }
            List<Object> envelope = EventCodec.INSTANCE.decodeEnvelope(reply);
            // A one-element envelope is a success carrying its value; any other envelope is an
            // error, printed by its first element, the error code.
            output.add(envelope.size() == 1 ? "ok " + json(envelope.get(0)) : "error " + envelope.get(0));
        });
    }

    /** Brings the clock to wall time and does the system's part for every main-looper task due. */
    private void tick() {
        long now = System.nanoTime();
        // For example, 12 ms since the last tick moves the clock 12 ms, and postDelayed tasks fall
        // due on wall-clock time.
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - lastTick));
        lastTick = now;
        android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
        while (true) {
            // systemPart runs before each task, so services a task started are created and bound
            // before the next task runs.
            systemPart();
            Message head;
            // The head is read under the queue's lock, because other threads may post to it; it is
            // the earliest message due.
            synchronized (queue) {
                head = ReflectionHelpers.getField(queue, "mMessages");
            }
            // Stops at the first message not yet due by the shadow uptime, since every later
            // message is due no sooner.
            if (head == null || head.getWhen() > android.os.SystemClock.uptimeMillis()) break;
            // A process that has ended runs nothing more.
            if (deadHandlers.contains(head.getTarget())) {
                // Removes every pending message of that dead handler at once.
                head.getTarget().removeCallbacksAndMessages(null);
                continue;
            }
            // A task of a probe service runs in that service's process.
            String process = processOfHandler.get(head.getTarget());
            // The process name is switched for this one task and restored afterwards, so a probe
            // task sees its own process.
            setProcessName(process != null ? process : app.getPackageName());
            shadowOf(Looper.getMainLooper()).runOneTask();
            // A probe task that killed its own process ends that process; the killed flags are
            // cleared so the next kill is noticed anew.
            if (process != null && ShadowProcess.wasKilled(Process.myPid())) {
                ShadowProcess.clearKilledProcesses();
                processDied(process);
            }
            setProcessName(app.getPackageName());
        }
        flush();
    }

    /** Starts the services the app started, binds the ones it bound, and shows its prompts. */
    private void systemPart() {
        ShadowApplication shadowApp = shadowOf(app);
        // Drains every intent the shadow has recorded since the last call; intents without a
        // component are skipped.
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            ComponentName component = intent.getComponent();
            if (component == null) continue;
            if (component.getClassName().equals(UserVpnService.class.getName())) {
                // Lifecycle calls made directly: a controller would also run the looper's due tasks.
                if (vpnService == null) {
                    // One instance lives until it stops itself; later start intents reach the same
                    // instance through onStartCommand.
                    vpnService = Robolectric.buildService(UserVpnService.class, intent).get();
                    vpnService.onCreate();
                }
                // Each start is delivered with flags 0 and start id 1.
                vpnService.onStartCommand(intent, 0, 1);
            } else {
                // Only the first bind of a component creates its service; later binds reuse it
                // until its process dies.
                if (!boundServices.containsKey(component)) bindProbeService(component, intent);
                // This bind's connection is the first bound one not seen before.
                for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                    // add returns true only for a connection not matched before.
                    if (seenConnections.add(connection)) {
                        connectionsOf.computeIfAbsent(component, key -> new ArrayList<>()).add(connection);
                        break;
                    }
                }
            }
        }
        // A service that stopped itself is destroyed here and forgotten, so the next start intent
        // creates a new one.
        if (vpnService != null && shadowOf(vpnService).isStoppedBySelf()) {
            UserVpnService stopped = vpnService;
            vpnService = null;
            stopped.onDestroy();
        }
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        // Activity.requestPermissions starts the permission prompt for a result too: shown below.
        if (consent != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(consent.intent.getAction())) {
            lastConsent = consent;
            output.add("system VPN consent prompt (answer !consent yes|no)");
        }
        ShadowActivity.PermissionsRequest permissions = activity.getLastRequestedPermission();
        // Each request is shown once: permissionShown is compared by identity with the last
        // request.
        if (permissions != null && permissions != permissionShown) {
            permissionShown = permissions;
            output.add("system permission prompt " + String.join(",", permissions.requestedPermissions) + " (answer !permission yes|no)");
        }
    }

    private ShadowActivity.PermissionsRequest permissionShown;

    /** Creates the service in the process its manifest names and hands its binder to bindService. */
    private void bindProbeService(ComponentName component, Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            String process = app.getPackageManager().getServiceInfo(component, 0).processName;
            // Set while the service is created, so code in onCreate sees the probe's process.
            setProcessName(process);
            // onCreate directly: the controller's create() would also run the main looper's due
            // tasks, the bind's own callback among them, before the binder is known.
            Service service = Robolectric.buildService(type, intent).get();
            service.onCreate();
            // The bind is already waiting for its onServiceConnected with the entry registered for
            // its intent: the binder goes into that entry before the callback runs.
            Object entry = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getServiceConnectionDataWrapper", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            ReflectionHelpers.setField(entry, "binderForBindService", service.onBind(intent));
            boundServices.put(component, service);
            // A service that is not a CandidateProbeService makes the cast throw, which ends the
            // run as an IllegalStateException.
            CandidateProbeService probe = (CandidateProbeService) service;
            processOfHandler.put(probe.mainHandler, process);
            // Also maps the object reached through the receiver's mTarget and its outer instance
            // this$0, so messages on that handler run in the probe's process too.
            processOfHandler.put(ReflectionHelpers.getField(ReflectionHelpers.getField(probe.receiver, "mTarget"), "this$0"), process);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // Restored even when creation fails.
            setProcessName(app.getPackageName());
        }
    }

    /** The process killed itself: its services are gone and their bound clients are told. */
    private void processDied(String process) {
        // Each handler of the dying process moves from processOfHandler to deadHandlers in one
        // pass; add returns true for a new handler, so its entry is removed.
        processOfHandler.entrySet().removeIf(entry -> process.equals(entry.getValue()) && deadHandlers.add(entry.getKey()));
        // Iterates over a copy of the keys, because entries are removed inside the loop.
        for (ComponentName component : new ArrayList<>(boundServices.keySet())) {
            if (!process.equals(processOf(boundServices.get(component)))) continue;
            boundServices.remove(component);
            for (ServiceConnection connection : connectionsOf.getOrDefault(component, new ArrayList<>())) {
                // Only connections still bound are told; one that was already unbound gets no
                // callback.
                if (shadowOf(app).getBoundServiceConnections().contains(connection)) {
                    // Posted rather than called, so the disconnect arrives as a later main-looper
                    // task.
                    new Handler(Looper.getMainLooper()).post(() -> connection.onServiceDisconnected(component));
                }
            }
            connectionsOf.remove(component);
        }
    }

    private String processOf(Service service) {
        try {
            return app.getPackageManager().getServiceInfo(new ComponentName(app, service.getClass()), 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setProcessName(String name) {
        // mBoundApplication's processName is what the framework reports as the current process
        // name.
        Object bound = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
        ReflectionHelpers.setField(bound, "processName", name);
    }

    private void flush() {
        // Prints until the queue is empty, then flushes so a reading process sees every line at
        // once.
        for (String line = output.poll(); line != null; line = output.poll()) System.out.println(line);
        System.out.flush();
    }

    private static String json(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("\"hex:");
            // Bytes print as a hex string in the same form command parses back; for example {10,
            // -1} gives "hex:0aff".
            for (byte b : (byte[]) value) hex.append(String.format("%02x", b));
            return hex.append('"').toString();
        }
        String text = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
        // Undoes org.json's escaping of slashes, so paths and URLs print plainly.
        return text.replace("\\/", "/");
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        // Two hex digits per byte: an odd trailing digit is ignored, a non-hex digit throws
        // NumberFormatException, and "ff" parses to 255, stored as -1.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
