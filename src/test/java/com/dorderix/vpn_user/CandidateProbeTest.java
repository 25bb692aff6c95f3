/*
 * Tests the candidate probe path: the probe channel asks one of two probe services, each in its
 * own process, to start a probe, and the service replies over a Messenger with a socket path or an
 * error code. The helpers fake what Robolectric lacks. process renames the current process through
 * reflection, network installs networks with chosen transports and capabilities, and send posts a
 * request straight to a service's receiver with client as replyTo. Every request and reply crosses
 * the main looper, so each step idles it before results are checked.
 */
package com.dorderix.vpn_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;

import java.io.File;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ProbeCallback;
import unnamed.ProbeConnection;
import unnamed.ProbeManager;
import unnamed.ProbeRegistry;
import unnamed.ProfileUtils;

public class CandidateProbeTest extends AppHarness {
    static final String PROFILE = unnamed.ProbeConfigTest.PROFILE;
    final List<String> replies = new ArrayList<>();
    /**
     * Logs each reply as its what code followed by one field: path for code 3, error otherwise, so
     * a reply carrying no error reads as "5 null".
     */
    final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what + " " + m.getData().getString(m.what == 3 ? "path" : "error"))));

    @After
    public void resetProbes() {
        // The probe map and registry are static, so a leftover probe or network would turn the
        // next test's start into busy.
        ProbeManager.probes.clear();
        ProbeRegistry.activeSession = null;
        ProbeRegistry.activeToken = null;
        process("");
    }

    void process(String name) {
        // Sets the process name the running app reports; the empty suffix restores the main
        // process, and a suffix such as ":candidate_probe" names a service process.
        ReflectionHelpers.setField(ReflectionHelpers.getField(android.app.ActivityThread.currentActivityThread(), "mBoundApplication"), "processName", app.getPackageName() + name);
    }

    Network network(int id, int transport, int... capabilities) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Ids 0 and 1 reuse Robolectric's existing networks, and larger ids add a new connected
        // network; either way its capabilities are replaced by only the given transport and
        // capability numbers.
        Network n = id < 2 ? cm.getAllNetworks()[id] : ShadowNetwork.newInstance(id);
        if (id >= 2) shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, id, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int c : capabilities) shadowOf(caps).addCapability(c);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        return n;
    }

    static String expiry(long aheadMs) {
        return Instant.ofEpochMilli(System.currentTimeMillis() + aheadMs).toString();
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Checks before each 10 ms sleep, for up to 500 rounds; on timeout it returns quietly, so
        // callers assert afterwards.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
    }

    void send(CandidateProbeService svc, int what, String id, String profile, String expires) throws InterruptedException {
        ProfileUtils.sendReply(svc.receiver, what, id, client, b -> {
            ((Bundle) b).putString("profile", profile);
            ((Bundle) b).putString("expires", expires);
            return null;
        }, 0);
        // Idling once lets the service handle the message and post its reply before the next send.
        await(() -> true);
    }

    Map<String, Object> start(String id) {
        return Map.of("id", id, "profile_json", PROFILE, "expires_at", expiry(60_000));
    }

    @Test
    public void probesRunOnSocketsInTwoServicesAndStop() throws Exception {
        // Gives network 1 the three capabilities the services look for, so starts get past the
        // network check.
        network(1, NetworkCapabilities.TRANSPORT_WIFI, 12, 15, 16);
        for (Class<? extends CandidateProbeService> cls : List.of(CandidateProbeService.class, CandidateProbeSecondService.class)) {
            CandidateProbeService svc = Robolectric.buildService(cls).create().get();
            // Each service is created while the process name carries its own suffix, then bound,
            // so that bindService for its class reaches its binder.
            process(":" + svc.getName());
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), svc.onBind(intent));
        }
        process("");
        // Success is a Unix socket path under the cache directory, and opening it proves a probe
        // is listening.
        String first = (String) call("probe", "startCandidateProbe", start("1")).get(0);
        assertEquals(app.getCacheDir(), new File(first).getParentFile());
        SocketChannel.open(UnixDomainSocketAddress.of(first)).close();
        String second = (String) call("probe", "startCandidateProbe", start("2")).get(0);
        assertSame(CandidateProbeSecondService.class, ((ProbeConnection) ProbeManager.probes.get("2")).serviceClass);
        SocketChannel.open(UnixDomainSocketAddress.of(second)).close();
        // Both services already hold a probe, so a new id and a repeated id are each refused as
        // busy.
        assertEquals("busy", call("probe", "startCandidateProbe", start("3")).get(0));
        assertEquals("busy", call("probe", "startCandidateProbe", start("1")).get(0));
        // Without expires_at the request is rejected as config before any service is used.
        assertEquals("config", call("probe", "startCandidateProbe", Map.of("id", "4", "profile_json", PROFILE)).get(0));
        assertEquals(Arrays.asList((Object) null), call("probe", "stopCandidateProbe", Map.of("id", "1")));
        assertFalse(new File(first).exists());
        // A null argument stops every remaining probe; stopping finishes later, so the map is
        // polled until it is empty.
        assertEquals(Arrays.asList((Object) null), call("probe", "stopCandidateProbe", null));
        await(ProbeManager.probes::isEmpty);
        assertFalse(new File(second).exists());
    }

    @Test
    public void serviceValidatesIdExpiryAndProfile() throws Exception {
        CandidateProbeService svc = Robolectric.buildService(CandidateProbeService.class).create().get();
        // Of the six starts only four are answered, so two of the rejected ones get no reply at
        // all; the expected list fixes both the count and the order.
        send(svc, 1, "1234567890123456", PROFILE, expiry(900_000));
        send(svc, 1, "2", PROFILE, expiry(1_200_000));
        send(svc, 1, "3", PROFILE, expiry(-1000));
        send(svc, 1, "4", "", expiry(60_000));
        send(svc, 1, "12345678901234567", PROFILE, expiry(60_000));
        send(svc, 1, "x", PROFILE, expiry(60_000));
        // Code 2 is answered with code 5, which carries no error field.
        send(svc, 2, "5", null, null);
        // The first passed validation: the default networks lack INTERNET.
        assertEquals(List.of("4 network", "4 config", "4 config", "4 config", "5 null"), replies);
    }

    @Test
    public void servicePicksBestNetworkThenTimesOut() throws Exception {
        // The VPN network has every capability and network 1 lacks the last one, so only network
        // 100 qualifies and becomes the active token.
        network(0, NetworkCapabilities.TRANSPORT_VPN, 12, 15, 16);
        network(1, NetworkCapabilities.TRANSPORT_WIFI, 12, 15);
        Network best = network(100, NetworkCapabilities.TRANSPORT_WIFI, 12, 15, 16);
        process(":candidate_probe");
        CandidateProbeService svc = Robolectric.buildService(CandidateProbeService.class).create().get();
        send(svc, 1, "6", PROFILE, expiry(60_000));
        await(() -> !replies.isEmpty());
        assertSame(best, ProbeRegistry.activeToken);
        // Drops the "3 " prefix to keep just the socket path.
        String path = replies.get(0).substring(2);
        send(svc, 1, "7", PROFILE, expiry(60_000));
        // 54 s after the start the probe is still alive and the second start has been refused as
        // busy; two more seconds pass the timeout.
        ShadowLooper.idleMainLooper(54, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(List.of("3 " + path, "4 busy"), replies);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("4 timeout", replies.get(2));
        // After the timeout the service kills its own process and removes the socket file.
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(new File(path).exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clientTakesOnlyItsCachePath() throws Exception {
        String good = new File(app.getCacheDir(), "mvp-0123456789abcdef0123").getPath();
        // A path outside the cache directory, one with uppercase hex, and one that is a character
        // too long must each be rejected.
        String[] paths = {good, "/tmp/mvp-0123456789abcdef0123", new File(app.getCacheDir(), "mvp-0123456789ABCDEF0123").getPath(), good + "4"};
        List<String> got = new ArrayList<>();
        for (String path : paths) {
            ProbeConnection probe = new ProbeConnection(app, "5", "", "", false, CandidateProbeService.class, new ProbeCallback() {
                public void success(Object result) { got.add((String) result); }
                public void error(String code, String message, Object details) { got.add(code); }
                public void notImplemented() { }
            });
            ProbeManager.probes.put("5", probe);
            // Each path is sent first under id 6, which has no probe and is ignored, then under id
            // 5, the probe's own id, so got gains one entry per path.
            for (String id : new String[] {"6", "5"}) {
                ProfileUtils.sendReply(probe.messenger, 3, id, null, b -> { ((Bundle) b).putString("path", path); return null; }, 8);
            }
            await(() -> true);
        }
        assertEquals(List.of(good, "config", "config", "config"), got);
    }
}
