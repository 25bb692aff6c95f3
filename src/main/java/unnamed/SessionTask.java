/*
 * Ends a stopped candidate-probe session. Kind 0 runs on the service's executor: it stops the
 * core, deletes the socket file and its lock, then posts kind 1 to the main thread. Kind 1
 * answers every messenger that asked for the stop with reply 5, then takes the delayed kill task
 * off the main handler and runs it at once.
 */
package unnamed;

import android.os.Messenger;

import com.dorderix.vpn_user.CandidateProbeService;

import java.util.Objects;

public final class SessionTask implements Runnable {
    public final ProfileFileContext session;
    public final CandidateProbeService service;
    public final ServiceTask killTask;
    public final int kind;

    public SessionTask(ProfileFileContext session, CandidateProbeService service, ServiceTask killTask, int kind) {
        this.session = session;
        this.service = service;
        this.killTask = killTask;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ProfileFileContext session = this.session;
        if (this.kind == 0) {
            try {
                for (String className : Lists.listOf("libXray.LibXray", "libxray.Libxray", "libxray.LibXray")) {
                    try {
                        XrayTransport xray = new XrayTransport(Objects.requireNonNull(Class.forName(className, false, XrayTransport.class.getClassLoader())));
                        xray.callBoolean("stopXray", null);
                        break;
                    } catch (ClassNotFoundException | LinkageError ignored) {
                    }
                }
            } catch (Throwable ignored) {
                // A core that fails to stop still has its socket file removed below.
            }
            CandidateProbeService.deleteFileAndLock(session.file);
            this.service.mainHandler.post(new SessionTask(session, this.service, this.killTask, 1));
            return;
        }
        // replyTargets is only touched on the main thread, so the answers are sent from here.
        for (Messenger messenger : session.replyTargets) {
            ProfileUtils.sendReply(messenger, 5, session.id, null, null, 24);
        }
        this.service.mainHandler.removeCallbacks(this.killTask);
        this.killTask.run();
    }
}
