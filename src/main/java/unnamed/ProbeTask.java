/*
 * Starts a candidate probe on CandidateProbeService's executor. It records the session and the
 * chosen network in ProbeRegistry, once per process has the core's sockets bound to the recorded
 * network, builds the probe config, tests and runs it in the core and waits for the SOCKS socket.
 * Back on the main thread, a session that is still current and not stopped gets reply 3 with the
 * socket path, or reply 4 "config" followed by a stop when any step failed.
 */
package unnamed;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import com.dorderix.vpn_user.CandidateProbeService;

import java.io.IOException;
import java.util.Objects;

public final class ProbeTask implements Runnable {
    /** Set under ProbeRegistry.lock once the socket handler is registered with the core. */
    public static boolean handlerInstalled;

    public final CandidateProbeService service;
    public final ProfileFileContext session;
    public final String profile;
    public final Network network;
    public final boolean speed;

    public ProbeTask(CandidateProbeService service, ProfileFileContext session, String profile, Network network, boolean speed) {
        this.service = service;
        this.session = session;
        this.profile = profile;
        this.network = network;
        this.speed = speed;
    }

    /**
     * Binds a core socket to the network in ProbeRegistry.activeToken; false once the token is
     * cleared or the binding fails. The duplicate fd refers to the same socket.
     */
    public static Object bindToActiveNetwork(Object fd) {
        Object token = ProbeRegistry.activeToken;
        if (token == null) {
            return Boolean.FALSE;
        }
        try (ParcelFileDescriptor socket = ParcelFileDescriptor.fromFd(((Number) fd).intValue())) {
            ((Network) token).bindSocket(socket.getFileDescriptor());
            return Boolean.TRUE;
        } catch (IOException | RuntimeException e) {
            return Boolean.FALSE;
        }
    }

    @Override
    public final void run() {
        CandidateProbeService service = this.service;
        ProfileFileContext session = this.session;
        synchronized (ProbeRegistry.lock) {
            ProbeRegistry.activeSession = session;
            ProbeRegistry.activeToken = this.network;
        }
        boolean ready;
        try {
            XrayTransport xray = null;
            for (String className : Lists.listOf("libXray.LibXray", "libxray.Libxray", "libxray.LibXray")) {
                try {
                    xray = new XrayTransport(Objects.requireNonNull(Class.forName(className, false, XrayTransport.class.getClassLoader())));
                    break;
                } catch (Exception | LinkageError ignored) {
                }
            }
            if (xray == null) {
                throw new IllegalStateException("core_missing");
            }
            synchronized (ProbeRegistry.lock) {
                if (!handlerInstalled) {
                    xray.setHandler(ProbeTask::bindToActiveNetwork);
                    handlerInstalled = true;
                }
            }
            String config = ProfileUtils.buildProbeConfig(this.profile, session.file, this.speed);
            ready = xray.callBoolean("testXray", config) && xray.callBoolean("runXray", config)
                    && CandidateProbeService.waitForSocket(session);
        } catch (Throwable error) {
            ready = false;
        }
        boolean started = ready;
        service.mainHandler.post(() -> {
            if (service.session != session || session.stopped.get()) {
                return;
            }
            if (started) {
                ProfileUtils.sendReply(session.replyTo, 3, session.id, null, new BundleWriter(1, session), 8);
            } else {
                ProfileUtils.sendReply(session.replyTo, 4, session.id, null, new DefaultOptions(3), 8);
                service.stopSession(session, null);
            }
        });
    }
}
