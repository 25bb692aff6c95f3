/*
 * Fires when a candidate probe has not been stopped in time: a session that is still current and
 * not stopped gets reply 4 "timeout" and is stopped.
 */
package unnamed;

import android.os.Messenger;

import com.dorderix.vpn_user.CandidateProbeService;

public final class ProbeTimeoutTask implements Runnable {
    public final Messenger messenger;
    public final String id;
    public final CandidateProbeService service;
    public final ProfileFileContext session;

    public ProbeTimeoutTask(Messenger messenger, String id, CandidateProbeService service, ProfileFileContext session) {
        this.messenger = messenger;
        this.id = id;
        this.service = service;
        this.session = session;
    }

    @Override
    public final void run() {
        ProfileFileContext session = this.session;
        if (this.service.session != session || session.stopped.get()) {
            return;
        }
        ProfileUtils.sendReply(this.messenger, 4, this.id, null, new DefaultOptions(1), 8);
        this.service.stopSession(session, null);
    }
}
