/*
 * Handles inter-process messages for both sides of a profile probe, with kind choosing the side.
 * With kind 0 the target is a client ProbeConnection: it accepts only messages from its own uid
 * that match its registered key, then turns a result path, an error or a cleanup into callback,
 * failure or cleanup calls on the record. With any other kind the target is a
 * CandidateProbeService: it validates start and stop requests, picks the best usable network,
 * names a cache file, registers the session, arms a timeout and hands the probe to the executor.
 * The file name built here is the same shape the client side checks before accepting a path.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.dorderix.vpn_user.CandidateProbeService;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ProbeMessageHandler implements Handler.Callback {
    public final int kind;
    public final Object target;

    public ProbeMessageHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        File file;
        String configError = "config";
        switch (this.kind) {
            case 0:
                ProbeConnection record = (ProbeConnection) this.target;
                message.getClass();
                // Stale or foreign messages are swallowed. To count, the record must still be
                // registered under its key in ProbeManager.probes, the sender must be this
                // process's own uid, and the "id" string must equal record.key.
                if (!(ProbeManager.probes.get(record.key) == record && message.sendingUid == Process.myUid() && Checks.areEqual(message.getData().getString("id"), record.key))) {
                    return true;
                }
                // Only what codes 3 (carries "path"), 4 (carries "error") and 5 (cleanup) act on
                // the record; every other code falls through and is ignored.
                int what = message.what;
                if (what != 3) {
                    if (what != 4) {
                        if (what == 5) {
                            record.cleanup();
                            return true;
                        }
                    } else if (record.stopping) {
                        return true;
                    } else {
                        // A missing error string is reported as "config", the same text used when
                        // a result path is rejected.
                        String string = message.getData().getString("error");
                        record.notifyFailure(string != null ? string : configError);
                        record.stop(null);
                        return true;
                    }
                } else {
                    String pathString = message.getData().getString("path");
                    if (pathString != null) {
                        file = new File(pathString);
                    } else {
                        file = null;
                    }
                    // A path counts only if the record is live, still has a callback, and the file
                    // sits directly in the app cache dir with a name of "mvp-" plus 20 lowercase
                    // hex chars, e.g. "mvp-0123456789abcdef0123", the shape built further down.
                    if (!record.stopping && record.callback != null && file != null && Checks.areEqual(file.getParentFile(), record.context.getCacheDir()) && Pattern.compile("mvp-[0-9a-f]{20}").matcher(file.getName()).matches()) {
                        // The timeout is cancelled and the callback cleared before it is called,
                        // so a repeated result message fails the callback != null check and cannot
                        // deliver twice.
                        ProbeManager.mainHandler.removeCallbacks(record.timeoutTask);
                        ProbeCallback callback = record.callback;
                        record.callback = null;
                        if (callback != null) {
                            callback.success(file.getAbsolutePath());
                        }
                        return true;
                    } else if (record.stopping) {
                        return true;
                    } else {
                        record.notifyFailure(configError);
                        record.stop(null);
                        return true;
                    }
                }
                break;
            default:
                CandidateProbeService service = (CandidateProbeService) this.target;
                // The service side ignores everything after it is destroyed and anything sent from
                // a uid other than its own.
                if (!service.destroyed && message.sendingUid == Process.myUid()) {
                    Bundle data = message.getData();
                    String id = data.getString("id");
                    // The id must be 1 to 16 decimal digits; a bad id, or a missing replyTo below,
                    // drops the message without any reply.
                    if (id != null && Pattern.compile("[0-9]{1,16}").matcher(id).matches()) {
                        Messenger messenger = message.replyTo;
                        if (messenger != null) {
                            int requestType = message.what;
                            // what 1 starts a session and what 2 stops one; other codes are
                            // ignored.
                            if (requestType != 1) {
                                if (requestType == 2) {
                                    ProfileFileContext session = service.session;
                                    // A stop request is honoured only for the current session's
                                    // id; a mismatch, including no session at all, is answered
                                    // with reply code 5.
                                    if (!Checks.areEqual(session != null ? session.id : null, id)) {
                                        ProfileUtils.sendReply(messenger, 5, id, null, null, 24);
                                        return true;
                                    }
                                    service.stopSession(session, messenger);
                                    return true;
                                }
                            } else if (service.session != null) {
                                ProfileUtils.sendReply(messenger, 4, id, null, new DefaultOptions(2), 8);
                                return true;
                            } else {
                                String profile = data.getString("profile");
                                Object parsed;
                                try {
                                    // Instant.parse throws on a null or malformed string. The
                                    // failure is mapped to null, which makes epochMilli 0 minus
                                    // the current time, a negative value that is rejected below.
                                    parsed = Instant.parse(data.getString("expires"));
                                } catch (Throwable th) {
                                    parsed = new ErrorResult(th);
                                }
                                if (parsed instanceof ErrorResult) {
                                    parsed = null;
                                }
                                Instant instant = (Instant) parsed;
                                long epochMilli = (instant != null ? instant.toEpochMilli() : 0) - System.currentTimeMillis();
                                // Accepts a profile of 1 to 32768 chars and an expiry between 1
                                // and 960000 ms ahead. An expiry 30 s out gives about 30000 and
                                // passes; one 20 min out gives 1200000 and is refused with
                                // DefaultOptions(3).
                                if (profile == null || profile.length() == 0 || profile.length() > 32768 || 1 > epochMilli || epochMilli >= 960001) {
                                    ProfileUtils.sendReply(messenger, 4, id, null, new DefaultOptions(3), 8);
                                    return true;
                                }
                                ConnectivityManager connectivityManager = service.getSystemService(ConnectivityManager.class);
                                Network activeNetwork = connectivityManager.getActiveNetwork();
                                Collection activeNetworks;
                                if (activeNetwork != null) {
                                    activeNetworks = ProfileUtils.singletonListOf(activeNetwork);
                                } else {
                                    activeNetworks = EmptyValues.INSTANCE;
                                }
                                Network[] allNetworks = connectivityManager.getAllNetworks();
                                allNetworks.getClass();
                                // The active network goes first, followed by all networks. The
                                // LinkedHashSet drops the duplicate entry but keeps its first
                                // position, so the active network stays at the head of the order.
                                ArrayList networks = new ArrayList(activeNetworks.size() + allNetworks.length);
                                networks.addAll(activeNetworks);
                                List asList = Arrays.asList(allNetworks);
                                asList.getClass();
                                networks.addAll(asList);
                                Iterable uniqueNetworks = kotlin.collections.CollectionsKt.toList(new LinkedHashSet(networks));
                                ArrayList candidates = new ArrayList();
                                // Candidates are internet-capable non-VPN networks; validated ones score 2, the active one 1 more.
                                for (Object element : uniqueNetworks) {
                                    Network next = (Network) element;
                                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(next);
                                    KeyValue candidate = null;
                                    if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                        int score = 0;
                                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                            score = 2;
                                        }
                                        // Scores: validated and active is 3, validated only is 2,
                                        // active only is 1, anything else is 0. The active network
                                        // is queried again for each candidate.
                                        candidate = new KeyValue(next, Integer.valueOf((Checks.areEqual(next, connectivityManager.getActiveNetwork()) ? 1 : 0) + score));
                                    }
                                    if (candidate != null) {
                                        candidates.add(candidate);
                                    }
                                }
                                // Picks the highest score. The comparison is strict, so ties keep
                                // the earliest candidate; for scores [2, 3, 3] the first 3 wins.
                                Iterator it = candidates.iterator();
                                Object bestCandidate;
                                if (!it.hasNext()) {
                                    bestCandidate = null;
                                } else {
                                    bestCandidate = it.next();
                                    if (it.hasNext()) {
                                        int bestScore = ((Number) ((KeyValue) bestCandidate).value).intValue();
                                        do {
                                            Object other = it.next();
                                            int otherScore = ((Number) ((KeyValue) other).value).intValue();
                                            if (bestScore < otherScore) {
                                                bestCandidate = other;
                                                bestScore = otherScore;
                                            }
                                        } while (it.hasNext());
                                    }
                                }
                                KeyValue best = (KeyValue) bestCandidate;
                                Network network = null;
                                if (best != null) {
                                    network = (Network) best.key;
                                }
                                // With no qualifying network, the request is refused with code 4
                                // and DefaultOptions(4).
                                if (network != null) {
                                    File cacheDir = service.getCacheDir();
                                    String uuid = UUID.randomUUID().toString();
                                    uuid.getClass();
                                    // Strip every "-" from the UUID.
                                    int dashIndex = uuid.indexOf("-", 0);
                                    if (dashIndex >= 0) {
                                        int capacity = uuid.length() - 1;
                                        if (capacity < 0) {
                                            throw new OutOfMemoryError();
                                        }
                                        StringBuilder builder = new StringBuilder(capacity);
                                        int start = 0;
                                        do {
                                            builder = builder.append(uuid, start, dashIndex).append("");
                                            start = dashIndex + 1;
                                            if (dashIndex >= uuid.length()) {
                                                break;
                                            }
                                            dashIndex = uuid.indexOf("-", start);
                                        } while (dashIndex > 0);
                                        uuid = builder.append(uuid, start, uuid.length()).toString();
                                    }
                                    // Keeps the first 20 chars, so the name matches the "mvp-"
                                    // pattern the client side checks.
                                    int length = uuid.length();
                                    if (length > 20) {
                                        length = 20;
                                    }
                                    String fileName = "mvp-".concat(uuid.substring(0, length));
                                    File profileFile = new File(cacheDir, fileName);
                                    ProfileFileContext newSession = new ProfileFileContext(id, profileFile, messenger);
                                    // The session is stored before the timeout is posted and the
                                    // probe starts, so a stop request or the timeout task can find
                                    // it.
                                    service.session = newSession;
                                    ProbeTimeoutTask timeoutTask2 = new ProbeTimeoutTask(messenger, id, service, newSession);
                                    newSession.timeoutTask = timeoutTask2;
                                    // The timeout fires at the earlier of the expiry and 55000 ms:
                                    // a 30 s expiry gives 30000, and a 10 min expiry gives 55000.
                                    service.mainHandler.postDelayed(timeoutTask2, Math.min(epochMilli, 55000));
                                    boolean speed = data.getBoolean("speed");
                                    // The probe runs on the executor, off the handler's thread;
                                    // Bundle.getBoolean returns false when "speed" is absent.
                                    service.executor.execute(new ProbeTask(service, newSession, profile, network, speed));
                                    return true;
                                } else {
                                    ProfileUtils.sendReply(messenger, 4, id, null, new DefaultOptions(4), 8);
                                    return true;
                                }
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
        }
        // Every path returns true, so the handler always marks the message as consumed.
        return true;
    }
}
