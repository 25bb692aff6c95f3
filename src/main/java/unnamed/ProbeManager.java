/*
 * Keeps a process-wide ordered map of ProbeConnection objects keyed by string, plus the two probe
 * service classes. stopProbes stops one record or all of them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.dorderix.vpn_user.CandidateProbeSecondService;
import com.dorderix.vpn_user.CandidateProbeService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class ProbeManager {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final LinkedHashMap probes = new LinkedHashMap();

    public static final List probeServices = Lists
            .listOf(new Class[] { CandidateProbeService.class, CandidateProbeSecondService.class });

    /**
     * A null key stops every record with no per-record callback, then calls probeCallback once. An
     * unknown key still calls probeCallback with null, so a caller always gets success.
     */
    public static void stopProbes(String key, ProbeCallback probeCallback) {
        LinkedHashMap linkedHashMap = probes;
        if (key == null) {
            Iterator it = kotlin.collections.CollectionsKt.toList(linkedHashMap.values()).iterator();
            while (it.hasNext()) {
                ((ProbeConnection) it.next()).stop(null);
            }
            if (probeCallback != null) {
                probeCallback.success(null);
                return;
            }
            return;
        }
        ProbeConnection record = (ProbeConnection) linkedHashMap.get(key);
        if (record != null) {
            // The record receives the callback and is responsible for calling it.
            record.stop(probeCallback);
        } else if (probeCallback != null) {
            probeCallback.success(null);
        }
    }
}
