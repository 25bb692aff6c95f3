/*
 * Tests the VPN lifecycle as the Dart side drives it on the vpn channel: consent, start with a
 * profile and session details, exit confirmation, latency and traffic in the notification,
 * renewal, and each way the tunnel stops. Robolectric does not start services on its own, so await
 * plays the system: it feeds every started-service intent to one controller and destroys the
 * service once it stops itself. Replies and events arrive on the main looper, so results are read
 * only after it has been idled. send leaves a call pending where a test must act before the answer
 * comes.
 */
package com.dorderix.vpn_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import device.ShadowVpnServiceBuilder;
import unnamed.ConnectivityProbeTest;
import unnamed.EventCodec;
import unnamed.LibXrayBridge;

public class UserVpnServiceTest extends AppHarness {
    /**
     * Single quotes keep the JSON readable, and start turns them into double quotes. Changing raw
     * to ws, renaming the blocked tag or adding a routing key each makes start answer config.
     */
    static final String PROFILE = "{'inbounds':[{'protocol':'tun','tag':'tun-in'}],'outbounds':[{'protocol':'vless','tag':'proxy',"
            + "'settings':{'vnext':[{'address':'203.0.113.10','port':443,'users':[{'id':'u1'}]}]},"
            + "'streamSettings':{'network':'raw','security':'reality'}},{'protocol':'blackhole','tag':'blocked'}]}";
    /**
     * A successful void answer: the envelope [null].
     */
    static final List<Object> NULL = java.util.Collections.singletonList(null);
    final List<Object> events = new ArrayList<>();
    ServiceController<UserVpnService> service;
    UserVpnService svc;

    @After
    public void stopService() {
        // Shuts the service down before destroying its controller, so no tunnel or static service
        // reaches the next test.
        if (svc != null) svc.shutdown();
        if (service != null) service.destroy();
    }

    /** Sends a call on the vpn channel; the answer arrives later. */
    AtomicReference<Object> send(String method, Object arguments) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Unlike call, this returns at once; the answer stays null until the main looper runs the
        // reply.
        dart.send("com.dorderix.vpn_user/vpn", EventCodec.INSTANCE.encodeMethodCall(new LibXrayBridge(method, arguments)),
                reply -> answer.set(EventCodec.INSTANCE.decodeEnvelope(reply)));
        return answer;
    }

    /** Plays the system (starts the service asked for, destroys a stopped one) until done holds. */
    void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Every started-service intent goes to the same controller, which is created for the
            // first one, so a running service receives later starts as it would on a device.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(UserVpnService.class, intent).create();
                service.withIntent(intent).startCommand(0, 1);
            }
            // A service that stopped itself is destroyed and dropped, so a later start builds a
            // fresh one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After up to 500 rounds of about 10 ms, this fails instead of returning, so a stuck step
        // cannot pass silently.
        assertTrue(done.getAsBoolean());
    }

    Object answer(String method, Object arguments) throws Exception {
        AtomicReference<Object> answer = send(method, arguments);
        await(() -> answer.get() != null);
        return answer.get();
    }

    Map<String, Object> start(String profile, long expiresInMs) {
        // Returns a mutable copy so tests can replace a value or set it to null, which Map.of
        // would refuse. expires_at is an ISO instant expiresInMs from now.
        return new java.util.HashMap<>(Map.of("profile_json", profile.replace('\'', '"'), "expires_at",
                Instant.ofEpochMilli(System.currentTimeMillis() + expiresInMs).toString(), "node_id", "n1", "node_name", "Tokyo", "account", "alice"));
    }

    void listen() throws Exception {
        // Keeps the first element of each decoded event; listen must then be called on the events
        // channel for events to be delivered.
        dart.setMessageHandler("com.dorderix.vpn_user/events", (message, reply) -> events.add(EventCodec.INSTANCE.decodeEnvelope(message).get(0)));
        call("events", "listen", null);
    }

    void startVpn(long expiresInMs) throws Exception {
        // A null prepare result means VPN consent is already granted, so start goes straight to
        // the service without the activity.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(NULL, answer("start", start(PROFILE, expiresInMs)));
        svc = UserVpnService.activeService;
    }

    boolean confirm(String node, String ip, String country) throws Exception {
        return (Boolean) call("vpn", "confirm", Map.of("node_id", node, "exit_ip", ip, "exit_country", country)).get(0);
    }

    String text() {
        // 4921 is the id the service uses for its foreground notification; null means nothing is
        // posted.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4921);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void consentIsGrantedRefusedBusyOrStopped() throws Exception {
        AtomicReference<Object> first = send("prepareVpnPermission", null);
        // The first request launches the consent activity and stays pending, so a second request
        // is refused as busy.
        assertEquals(19031, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("busy", call("vpn", "prepareVpnPermission", null).get(0));
        assertEquals(NULL, call("vpn", "cancelVpnPermission", null));
        // Cancelling answers the pending request with stopped.
        assertEquals("stopped", ((List<?>) first.get()).get(0));
        AtomicReference<Object> refused = send("prepareVpnPermission", null);
        // Result code 0 is a refusal and answers permission; -1, the OK result, answers true.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, 0, null);
        assertEquals("permission", ((List<?>) refused.get()).get(0));
        AtomicReference<Object> granted = send("prepareVpnPermission", null);
        assertEquals(19033, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(19033, -1, null);
        assertEquals(List.of(true), granted.get());
    }

    @Test
    public void startRefusesBadArgumentsAndOtherConfigShapes() throws Exception {
        Map<String, Object> args = start(PROFILE, 180_000);
        // Each limit is tested one over: node_id 97, node_name 129, account 257 and profile_json
        // 32769 characters. A blank node_id or a null expiry also fails.
        for (String[] bad : new String[][] {{"node_id", "n".repeat(97)}, {"node_id", " "}, {"node_name", "n".repeat(129)},
                {"account", "a".repeat(257)}, {"profile_json", "p".repeat(32769)}, {"expires_at", null}}) {
            Map<String, Object> wrong = new java.util.HashMap<>(args);
            wrong.put(bad[0], bad[1]);
            assertEquals("config", call("vpn", "start", wrong).get(0));
        }
        // at the limits the arguments pass and consent is asked for
        args.putAll(Map.of("node_id", "n".repeat(96), "node_name", "n".repeat(128), "account", "a".repeat(256), "profile_json", "p".repeat(32768)));
        // The profile of repeated p is not valid JSON yet still reaches the consent request, so
        // the profile is not parsed before consent is asked.
        AtomicReference<Object> atLimits = send("start", args);
        assertEquals(19031, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        call("vpn", "stop", null);
        assertEquals("stopped", ((List<?>) atLimits.get()).get(0));
        // With no activity there is nowhere to ask for consent, so start answers permission.
        unnamed.AppState.activity = null;
        assertEquals("permission", call("vpn", "start", start(PROFILE, 180_000)).get(0));
        unnamed.AppState.activity = activity;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        for (Map<String, Object> shape : List.of(start(PROFILE.replace("'raw'", "'ws'"), 180_000), start(PROFILE.replace("'blocked'", "'block'"), 180_000),
                start(PROFILE.replace("{'inbounds'", "{'routing':{},'inbounds'"), 180_000), start(PROFILE, -1))) {
            assertEquals("config", ((List<?>) answer("start", shape)).get(0));
            await(() -> UserVpnService.activeService == null);
        }
    }

    @Test
    public void startRunsTheTunnelAndTheCoreInTheForeground() throws Exception {
        startVpn(180_000);
        assertEquals(4921, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("vpn-user-connection", shadowOf(svc).getLastForegroundNotification().getChannelId());
        assertEquals("VPN · Tokyo | 正在启动并验证 VPN 连接", text());
        assertTrue(ShadowVpnServiceBuilder.lastEstablished().calls.contains("addRoute 0.0.0.0/0"));
        assertTrue(ShadowVpnServiceBuilder.tunnelInput() != null && new File(svc.probeClient.socketPath).exists());
        // A second start while one is running is refused.
        assertEquals("busy", call("vpn", "start", start(PROFILE, 180_000)).get(0));
    }

    @Test
    public void confirmedNodeGivesTheOrderedStatus() throws Exception {
        startVpn(180_000);
        // Status stays null until an exit is confirmed.
        assertEquals(NULL, call("vpn", "status", null));
        // A confirm must name the started node, a valid IP and the country as JP, not jp; each
        // wrong case returns false.
        assertFalse(confirm("n2", "203.0.113.10", "JP"));
        assertFalse(confirm("n1", "203.0.113.x", "JP"));
        assertFalse(confirm("n1", "203.0.113.10", "jp"));
        assertTrue(confirm("n1", "203.0.113.10", "JP"));
        String connectedAt = svc.connectedAt.toString();
        // A later confirm may change the exit IP and country, but connected_at keeps the time of
        // the first confirmation.
        assertTrue(confirm("n1", "2001:db8::1", "DE"));
        Map<?, ?> status = (Map<?, ?>) call("vpn", "status", null).get(0);
        // The status map keeps its first seven keys in this order.
        assertEquals(List.of("node_id", "node_name", "account", "expires_at", "connected_at", "exit_ip", "exit_country"),
                new ArrayList<>(status.keySet()).subList(0, 7));
        assertEquals(List.of("n1", "Tokyo", "alice", Instant.ofEpochMilli(svc.expiryTime).toString(), connectedAt, "2001:db8::1", "DE"),
                new ArrayList<>(status.values()).subList(0, 7));
        assertTrue(text().startsWith("VPN · Tokyo | 延迟 "));
    }

    @Test
    public void unconfirmedVpnStopsWithItsReason() throws Exception {
        listen();
        startVpn(180_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 s without a confirm the service stops, sends one reason event and removes its
        // notification.
        assertEquals(List.of("未能确认 VPN 出口，连接已关闭"), events);
        assertNull(text());
    }

    @Test
    public void connectedLatencyIsSharedFor6sAndShownFor15s() throws Exception {
        startVpn(180_000);
        assertEquals(NULL, call("vpn", "connectedLatency", null));
        assertTrue(confirm("n1", "203.0.113.10", "JP"));
        // Waits for the probe started by confirmation to finish, so the next call starts a new
        // one.
        await(() -> svc.lastProbeTime == null);
        ConnectivityProbeTest.answers.addAll(List.of("30 HTTP/1.1 204 No Content\r\n\r\n", "25 HTTP/1.1 204 No Content\r\n\r\n"));
        // The second call joins the first call's probe while it runs, so both get the same value.
        AtomicReference<Object> first = send("connectedLatency", null), joined = send("connectedLatency", null);
        await(() -> joined.get() != null);
        assertEquals(List.of(25), first.get());
        assertEquals(List.of(25), joined.get());
        assertTrue(text().contains("延迟 25 ms"));
        // Moves the clock to exactly 15 s after the measurement; if 200 ms have passed, for
        // example, it advances 14 800 ms. The latency still shows at that instant and is gone 1 ms
        // later, when the text shows a dash.
        ShadowSystemClock.advanceBy(Duration.ofMillis(15_000 - (android.os.SystemClock.elapsedRealtime() - svc.rttMeasuredAt)));
        assertEquals("25", ((Map<?, ?>) call("vpn", "status", null).get(0)).get("latency_ms"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertNull(((Map<?, ?>) call("vpn", "status", null).get(0)).get("latency_ms"));
        assertTrue(svc.buildStatusText().startsWith("延迟 —"));
        // a probe in flight for 6 s answers later callers with null at once
        send("connectedLatency", null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000));
        assertEquals(NULL, call("vpn", "connectedLatency", null));
    }

    @Test
    public void trafficShowsItsUploadRate() throws Exception {
        startVpn(180_000);
        assertTrue(confirm("n1", "203.0.113.10", "JP"));
        Object sample = svc.probeClient.callback;
        // Waits until the probe client has swapped in a new callback after confirmation before
        // writing traffic.
        await(() -> svc.probeClient.callback != sample);
        ShadowVpnServiceBuilder.tunnelInput().write(new byte[3000]);
        Thread.sleep(100);
        // The real-time pause lets the written bytes be taken in before fake time moves. 3000
        // bytes over 2 s is 1500 B/s, or 1.46 KiB/s, shown to one decimal as 1.5 KiB/s; nothing
        // came back, so download shows 0 B/s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> text().endsWith("↑ 1.5 KiB/s   ↓ 0 B/s"));
    }

    @Test
    public void renewTakesALaterExpiryAtMost16MinutesAhead() throws Exception {
        startVpn(180_000);
        Map<String, Object> renew = start(PROFILE, 900_000);
        // Renewal is refused until the exit is confirmed.
        assertEquals(List.of(false), call("vpn", "renew", renew));
        assertTrue(confirm("n1", "203.0.113.10", "JP"));
        assertEquals(List.of(true), call("vpn", "renew", renew));
        assertEquals(Instant.parse((String) renew.get("expires_at")).toEpochMilli(), svc.expiryTime);
        // The same expiry again is not later, and 10 minutes ahead is earlier, so both are
        // refused.
        assertEquals(List.of(false), call("vpn", "renew", renew));
        assertEquals(List.of(false), call("vpn", "renew", start(PROFILE, 600_000)));
        // 965 s ahead exceeds the 16-minute limit of 960 000 ms. 955 s ahead is accepted only
        // while the account still matches the started one.
        assertEquals(List.of(false), call("vpn", "renew", start(PROFILE, 965_000)));
        renew = start(PROFILE, 955_000);
        renew.put("account", "bob");
        assertEquals(List.of(false), call("vpn", "renew", renew));
        renew.put("account", "alice");
        assertEquals(List.of(true), call("vpn", "renew", renew));
    }

    @Test
    public void expiryStopsTheVpnWithItsReason() throws Exception {
        listen();
        // expiryTime is in wall-clock milliseconds, so the test sleeps in real time until it has
        // passed, then idles 2 s of looper time for the check to run.
        startVpn(3000);
        while (System.currentTimeMillis() <= svc.expiryTime) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("连接授权已到期，系统 VPN 已关闭"), events);
    }

    @Test
    public void stopShutsTheServiceDownAndANewStartWorks() throws Exception {
        startVpn(180_000);
        String meter = svc.probeClient.socketPath;
        AtomicReference<Object> stopped = send("stop", null);
        await(() -> UserVpnService.activeService == null);
        // A short idle lets the pending stop answer arrive after the service is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(NULL, stopped.get());
        assertTrue(text() == null && ShadowVpnServiceBuilder.tunnelInput() == null && !new File(meter).exists());
        // Stopping with nothing running still answers [null].
        assertEquals(NULL, call("vpn", "stop", null));
        startVpn(180_000);
    }

    @Test
    public void disconnectAndRevokeStopWithTheirReasons() throws Exception {
        listen();
        startVpn(180_000);
        // The first action on the notification is its disconnect button.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4921).actions[0].actionIntent.send();
        await(() -> UserVpnService.activeService == null);
        startVpn(180_000);
        svc.onRevoke();
        await(() -> UserVpnService.activeService == null);
        // After cancel, the events channel delivers nothing, so the third stop adds no reason.
        call("events", "cancel", null);
        startVpn(180_000);
        svc.onRevoke();
        await(() -> UserVpnService.activeService == null);
        assertEquals(List.of("通知栏已断开 VPN", "系统撤销了 VPN 权限"), events);
    }
}
