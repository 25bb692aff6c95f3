/*
 * Answers method-channel calls by method name, with the mode field choosing one of two command
 * sets. Mode 2 treats source as a ContentResolver and serves the device name and session
 * protection. Any other mode treats source as a Context and drives the VPN service, the VPN
 * permission flow and candidate probes. Many VPN commands read and write the static
 * UserVpnService.activeService and the activity held in AppState.activity, so their
 * answers depend on whichever instances are current. Each branch either answers the
 * ProbeCallback itself or hands it to the activity, service or probe that will answer it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.dorderix.vpn_user.MainActivity;
import com.dorderix.vpn_user.UserVpnService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnChannelHandler implements KeyResultListener, ResultHandler {
    /**
     * Selects the command set in handle: 2 means the ContentResolver set and any other value means
     * the Context set. source must hold the matching type, or the cast in handle throws
     * ClassCastException.
     */
    public final int mode;
    public final Object source;

    /**
     * Always builds the mode-2 handler; only the resolver is stored, not the service argument.
     */
    public VpnChannelHandler(ChannelOwner service, ContentResolver resolver) {
        super();
        this.mode = 2;
        this.source = resolver;
    }

    /**
     * Reads the "handled" flag from a JSONObject reply. It is false when the reply is null or the
     * key is missing or not boolean; in that case the JSONException is logged. The flag then goes
     * to a KeyEventSink reached through source, which must be another VpnChannelHandler whose own
     * source is the sink, or the casts throw.
     */
    @Override
    public final void onKeyResult(Object reply) {
        Object owner = this.source;
        boolean handled = false;
        if(reply != null) {
            try {
                handled = ((JSONObject)reply).getBoolean("handled");
            }
            catch(JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        ((KeyEventSink)((VpnChannelHandler)owner).source).handled(handled);
    }

    /**
     * Reads mode and source once and then branches. In either branch, a method name that no case
     * matches falls through to notImplemented.
     */
    @Override  // unnamed.ResultHandler
    public final void handle(LibXrayBridge call, ProbeCallback result) {
        int switchId = this.mode;
        Object target = this.source;
        switch(switchId) {
            case 2: {
                ContentResolver resolver = (ContentResolver)target;
                call.getClass();
                String name = call.method;
                switch(name) {
                    // Falls back in order: the Settings.Global device_name, then Build.MODEL, then
                    // the literal "Android", each trimmed. For example, an unset setting with a
                    // model of " Tab 7 " answers "Tab 7", and a blank model answers "Android".
                    case "deviceName": {
                        Object deviceName;
                        try {
                            deviceName = Settings.Global.getString(resolver, "device_name");
                        }
                        catch(Throwable e) {
                            deviceName = new ErrorResult(e);
                        }

                        // A throwable captured from the settings read becomes null here, so a
                        // failed read takes the same fallback as an unset name.
                        String rawName = (String)(deviceName instanceof ErrorResult ? null : deviceName);
                        String label = rawName != null ? Strings.trim(rawName).toString() : "";
                        if(label.length() == 0) {
                            String model = Build.MODEL;
                            model.getClass();
                            String trimmedModel = Strings.trim(model).toString();
                            label = trimmedModel.length() != 0 ? trimmedModel : "Android";
                        }

                        result.success(label);
                        return;
                    }
                    // Both names share one path: the argument must be a byte array, then protect
                    // encrypts it and unprotect decrypts it with SessionCrypto. A missing or
                    // non-byte argument and any exception from SessionCrypto all end in the same
                    // session_protection_failed error with no message or details.
                    case "protect":
                    case "unprotect": {
                        byte[] output;
                        try {
                            Object arguments = call.arguments;
                            byte[] input = arguments instanceof byte[] ? (byte[])arguments : null;
                            if(input == null) {
                                // Thrown only to reach the shared error reply in the catch below.
                                throw new IllegalArgumentException();
                            }

                            output = name.equals("protect") ? SessionCrypto.encrypt(input) : SessionCrypto.decrypt(input);
                        }
                        catch(Exception ignored) {
                            result.error("session_protection_failed", null, null);
                            return;
                        }

                        result.success(output);
                        return;
                    }
                }

                result.notImplemented();
                return;
            }
            default: {
                Context context = (Context)target;
                call.getClass();
                switch(call.method) {
                    // Both availability queries give the same answer, VpnServiceCompanion.isCoreAvailable().
                    case "available": {
                        UserVpnService.Companion.getClass();
                        result.success(VpnServiceCompanion.isCoreAvailable());
                        return;
                    }
                    // Same answer as "available"; no probe-specific check is made.
                    case "candidateProbeAvailable": {
                        UserVpnService.Companion.getClass();
                        result.success(VpnServiceCompanion.isCoreAvailable());
                        return;
                    }
                    case "confirm": {
                        UserVpnService.Companion.getClass();
                        String nodeId = (String)call.argument("node_id");
                        String exitIp = (String)call.argument("exit_ip");
                        String exitCountry = (String)call.argument("exit_country");
                        UserVpnService activeService = UserVpnService.activeService;
                        boolean confirmed = false;
                        if(activeService != null) {
                            // Runs before the state tests below so that they see the service state
                            // after any expiry handling.
                            activeService.checkExpiry();
                            if(!activeService.stopping && activeService.expiryTime != 0L) {
                                NodeInfo info = activeService.notificationInfo;
                                if(Checks.areEqual(nodeId, info == null ? null : info.nodeId) && exitIp != null) {
                                    if(Pattern.matches("[0-9A-Fa-f:.]{3,64}", exitIp) && exitCountry != null) {
                                        if(Pattern.matches("[A-Z]{2}", exitCountry)) {
                                            // connectedAt is set only on the first accepted
                                            // confirmation. Later confirmations update the exit
                                            // details but keep the connection start time that
                                            // status reports.
                                            if(activeService.connectedAt == null) {
                                                activeService.connectedAt = Instant.now();
                                            }

                                            activeService.statusTag = exitIp;
                                            activeService.lastStatus = exitCountry;
                                            // Removes any pending notificationTask before redrawing the
                                            // notification now, then requests a probe with no
                                            // result to answer.
                                            activeService.mainHandler.removeCallbacks(activeService.notificationTask);
                                            activeService.updateNotification();
                                            activeService.requestProbe(null);
                                            confirmed = true;
                                        }
                                    }
                                }
                            }
                        }

                        result.success(Boolean.valueOf(confirmed));
                        return;
                    }
                    // Needs a live activity, and the PrepareCallback wraps the same result.
                    // Without an activity the call fails at once with "permission".
                    case "prepareVpnPermission": {
                        MainActivity mainActivity = AppState.activity;
                        if(mainActivity != null) {
                            mainActivity.requestVpnPermission(result, new PrepareCallback(result));
                            return;
                        }
                        result.error("permission", null, null);
                        return;
                    }
                    // Always answers success with null, even when there is no activity to cancel
                    // anything on.
                    case "cancelVpnPermission": {
                        MainActivity mainActivity = AppState.activity;
                        if(mainActivity != null) {
                            mainActivity.cancelPending();
                        }
                        result.success(null);
                        return;
                    }
                    // Errors are checked in this order: no activity gives "permission", bad
                    // arguments give "config", and an unavailable core gives "core_missing". The
                    // limits are: profile_json at most 32768 chars; node_id non-blank and at most
                    // 96; node_name non-blank and at most 128; account non-blank and at most 256.
                    // expires_at is only checked for null. For example, a 96-character node_id
                    // passes and a 97-character one answers "config".
                    case "start": {
                        MainActivity mainActivity = AppState.activity;
                        if(mainActivity != null) {
                            String profileJson = (String)call.argument("profile_json");
                            String expiresAt = (String)call.argument("expires_at");
                            String nodeId = (String)call.argument("node_id");
                            String nodeName = (String)call.argument("node_name");
                            String account = (String)call.argument("account");
                            if(profileJson != null && expiresAt != null && profileJson.length() <= 32768 && nodeId != null && !Strings.isBlank(nodeId) && nodeId.length() <= 96 && nodeName != null && !Strings.isBlank(nodeName) && nodeName.length() <= 128 && account != null && !Strings.isBlank(account) && account.length() <= 256) {
                                UserVpnService.Companion.getClass();
                                if(!VpnServiceCompanion.isCoreAvailable()) {
                                    result.error("core_missing", null, null);
                                    return;
                                }

                                // The request keeps the result, so the answer comes after the
                                // permission flow and handle returns here without replying.
                                VpnStartRequest request = new VpnStartRequest(profileJson, expiresAt, nodeId, nodeName, account, result);
                                mainActivity.requestVpnPermission(result, new VpnPermissionAction(mainActivity, request));
                            }
                            else {
                                result.error("config", null, null);
                                return;
                            }
                        }
                        else {
                            result.error("permission", null, null);
                        }

                        return;
                    }
                    // Extends the running session's expiry only when all of these hold: node_id,
                    // account and profile_json equal the session's notification info; the service
                    // is connected and not stopping; expires_at parses as an ISO-8601 instant. The
                    // new time must be later than the current expiryTime and at most 960000 ms (16
                    // minutes) from now. With now at T, T+15 min is accepted if it is later than
                    // the current expiry, and T+17 min is refused.
                    case "renew": {
                        UserVpnService.Companion.getClass();
                        String nodeId = (String)call.argument("node_id");
                        String account = (String)call.argument("account");
                        String expiresAt = (String)call.argument("expires_at");
                        String profileJson = (String)call.argument("profile_json");
                        UserVpnService activeService = UserVpnService.activeService;
                        boolean success = false;
                        if(activeService != null) {
                            activeService.checkExpiry();
                            NodeInfo info = activeService.notificationInfo;
                            if(info != null && !activeService.stopping && activeService.connectedAt != null && info.nodeId.equals(nodeId) && info.account.equals(account) && info.profileJson.equals(profileJson) && expiresAt != null) {
                                Object parsed;
                                try {
                                    parsed = Long.valueOf(Instant.parse(expiresAt).toEpochMilli());
                                }
                                catch(Throwable e) {
                                    parsed = new ErrorResult(e);
                                }

                                // An unparsable expires_at leaves newExpiry null, so the answer
                                // stays false.
                                Long newExpiry = (Long)(parsed instanceof ErrorResult ? null : parsed);
                                if(newExpiry != null) {
                                    long expiryMillis = newExpiry.longValue();
                                    if(expiryMillis > activeService.expiryTime && expiryMillis - System.currentTimeMillis() <= 960000L) {
                                        activeService.expiryTime = expiryMillis;
                                        // Reschedules the expiry check so that the new deadline is
                                        // the one enforced.
                                        activeService.scheduleExpiryCheck();
                                        success = true;
                                    }
                                }
                            }
                        }

                        result.success(Boolean.valueOf(success));
                        return;
                    }
                    // Each probe takes one service class from ProbeManager.probeServices, so that
                    // list caps how many probes run at once. A request is refused with "busy" when
                    // its id is already running or every class is in use; a missing id, profile or
                    // expiry answers "config".
                    case "startCandidateProbe": {
                        LinkedHashMap probes = ProbeManager.probes;
                        String id = (String)call.argument("id");
                        String profileJson = (String)call.argument("profile_json");
                        String expiresAt = (String)call.argument("expires_at");
                        if(id != null && profileJson != null && expiresAt != null) {
                            // Pick the first probe service class that no running probe is using.
                            Class serviceClass = null;
                            for (Object candidate : ProbeManager.probeServices) {
                                Class cls = (Class)candidate;
                                boolean found = false;
                                for (Object running : probes.values()) {
                                    if (((ProbeConnection)running).serviceClass.equals(cls)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    serviceClass = cls;
                                    break;
                                }
                            }

                            if(probes.containsKey(id) || serviceClass == null) {
                                result.error("busy", null, null);
                            }
                            else {
                                // The probe is put into probes before binding, so its id and
                                // service class count as taken during the bind. A bind that
                                // returns false or throws reports "config" and runs cleanup.
                                Context appContext = Objects.requireNonNull(context.getApplicationContext());
                                ProbeConnection probe = new ProbeConnection(appContext, id, profileJson, expiresAt, Checks.areEqual(call.argument("speed"), true), serviceClass, result);
                                probes.put(id, probe);
                                Object bindResult;
                                try {
                                    Intent intent = new Intent(appContext, serviceClass);
                                    // Flag 1 is Context.BIND_AUTO_CREATE, so the service is
                                    // created if it is not already running.
                                    bindResult = appContext.bindService(intent, probe, 1);
                                }
                                catch(Throwable e) {
                                    bindResult = new ErrorResult(e);
                                }

                                probe.bound = ((Boolean)(bindResult instanceof ErrorResult ? Boolean.valueOf(false) : bindResult)).booleanValue();

                                if(probe.bound) {
                                    // A bound probe has 7000 ms before timeoutTask runs on the
                                    // main handler.
                                    ProbeManager.mainHandler.postDelayed(probe.timeoutTask, 7000L);
                                }
                                else {
                                    probe.notifyFailure("config");
                                    probe.cleanup();
                                }
                            }
                        }
                        else {
                            result.error("config", null, null);
                        }
                        return;
                    }
                    // Passes the id, which is null if the argument is absent, together with the
                    // result to ProbeManager.stopProbes.
                    case "stopCandidateProbe": {
                        ProbeManager.mainHandler.getClass();
                        ProbeManager.stopProbes((String)call.argument("id"), result);
                        return;
                    }
                    // Answers null when no service is active; otherwise the result goes to
                    // requestProbe.
                    case "connectedLatency": {
                        UserVpnService.Companion.getClass();
                        UserVpnService activeService = UserVpnService.activeService;
                        if(activeService == null) {
                            result.success(null);
                        }
                        else {
                            activeService.requestProbe(result);
                        }
                        return;
                    }
                    // Returns a map only for a fully confirmed connection: info present,
                    // connectedAt set, not stopping, and both exit fields filled in by confirm.
                    // Otherwise it returns null. Keys keep insertion order, and expires_at and
                    // connected_at are ISO-8601 instant strings.
                    case "status": {
                        UserVpnService.Companion.getClass();
                        UserVpnService activeService = UserVpnService.activeService;
                        Object status = null;
                        if(activeService != null) {
                            activeService.checkExpiry();
                            NodeInfo info = activeService.notificationInfo;
                            if (info != null && activeService.connectedAt != null && !activeService.stopping
                                    && activeService.statusTag != null && activeService.lastStatus != null) {
                                KeyValue[] entries = {
                                        new KeyValue("node_id", info.nodeId),
                                        new KeyValue("node_name", info.nodeName),
                                        new KeyValue("account", info.account),
                                        new KeyValue("expires_at", Instant.ofEpochMilli(activeService.expiryTime).toString()),
                                        new KeyValue("connected_at", activeService.connectedAt.toString()),
                                        new KeyValue("exit_ip", activeService.statusTag),
                                        new KeyValue("exit_country", activeService.lastStatus)
                                };
                                LinkedHashMap entriesMap = new LinkedHashMap(ProfileUtils.initialCapacity(entries.length));
                                for (KeyValue entry : entries) {
                                    entriesMap.put(entry.key, entry.value);
                                }
                                Map statusMap = new LinkedHashMap(entriesMap);
                                Long latency = activeService.lastRttMs;
                                Long recentLatency = null;
                                // latency_ms is added, as a string, only if it was measured within
                                // the last 15000 ms of elapsedRealtime. With rttMeasuredAt 100000
                                // and now 114000 the gap is 14000, so it is included; at 116000 it
                                // is left out.
                                if (latency != null && SystemClock.elapsedRealtime() - activeService.rttMeasuredAt <= 15000L) {
                                    recentLatency = latency;
                                }
                                if (recentLatency != null) {
                                    statusMap.put("latency_ms", String.valueOf(recentLatency.longValue()));
                                }
                                status = statusMap;
                            }
                        }

                        result.success(status);
                        return;
                    }
                    // First cancels whatever the activity has pending, then fails any pending start with "stopped".
                    case "stop": {
                        MainActivity vpnActivity = AppState.activity;
                        if (vpnActivity != null) {
                            vpnActivity.cancelPending();
                        }

                        UserVpnService.Companion.reportFailure("stopped");

                        UserVpnService activeService = UserVpnService.activeService;
                        // With no active instance, the service is only asked to stop and the call
                        // is answered at once.
                        if (activeService == null) {
                            context.stopService(new Intent(context, UserVpnService.class));
                            result.success(null);
                        }
                        else {
                            activeService.shutdown();
                            // The result goes to VpnServiceCompanion.waitForStop with a deadline 6000 ms of
                            // elapsedRealtime ahead and a Handler on the main looper.
                            VpnServiceCompanion.waitForStop(activeService, result, SystemClock.elapsedRealtime() + 6000L, new Handler(Looper.getMainLooper()));
                        }
                        return;
                    }
                    // Answers the absolute path of the app's internal files directory.
                    case "storagePath": {
                        result.success(context.getFilesDir().getAbsolutePath());
                        return;
                    }
                }

                result.notImplemented();
                return;
            }
        }
    }

    /**
     * General constructor; the caller must pair mode with a source of the type that handle casts
     * it to.
     */
    public VpnChannelHandler(int mode, Object source) {
        this.mode = mode;
        this.source = source;
    }
}
