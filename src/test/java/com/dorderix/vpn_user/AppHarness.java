/*
 * Base class for Robolectric tests that drive the app through its platform channels the way the
 * Dart side does. Before each test it launches MainActivity and takes the engine messenger from
 * AppState. After each test it clears static service and app state. call encodes a method call,
 * sends it and spins the main looper until the reply lands.
 */
package com.dorderix.vpn_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.EngineMessenger;
import unnamed.EventCodec;
import unnamed.LibXrayBridge;
import unnamed.AppState;

/** Launches MainActivity as the app starts and talks to its channels as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected MainActivity activity;
    protected EngineMessenger dart;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Console.useShortDataDir(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = AppState.activeListener.getDartExecutor().peer;
    }

    @After
    public void resetStatics() {
        // These statics outlive a test in the same JVM; left set, the next launch would find an
        // old service, session or activity.
        UserVpnService.activeService = null;
        UserVpnService.pendingStart = null;
        UserVpnService.activeSession = null;
        AppState.activity = null;
        AppState.attachment = null;
        AppState.activeListener = null;
    }

    /** Sends a method call and waits for its answer: [result], [code, message, details], or null. */
    protected List<Object> call(String channel, String method, Object arguments) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        // A null reply becomes a marker that is not a list, so the loop ends and the method
        // returns null.
        dart.send("com.dorderix.vpn_user/" + channel, EventCodec.INSTANCE.encodeMethodCall(new LibXrayBridge(method, arguments)),
                reply -> answer.set(reply == null ? "notImplemented" : EventCodec.INSTANCE.decodeEnvelope(reply)));
        // Runs up to 1000 rounds of idling plus a 10 ms sleep, about 10 s; on timeout the answer
        // stays null and so does the result.
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get() instanceof List ? (List<Object>) answer.get() : null;
    }
}
