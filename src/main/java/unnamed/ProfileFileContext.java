/*
 * One candidate-probe session in CandidateProbeService: the client's id, the SOCKS socket file,
 * the client's reply messenger, the stopped flag, the messengers waiting for the stop reply and
 * the pending timeout.
 */
package unnamed;

import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProfileFileContext {
    public final String id;
    public final File file;
    public final Messenger replyTo;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final ArrayList<Messenger> replyTargets = new ArrayList<>();
    public Runnable timeoutTask;

    public ProfileFileContext(String id, File file, Messenger replyTo) {
        this.id = id;
        this.file = file;
        this.replyTo = replyTo;
    }
}
