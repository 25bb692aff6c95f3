/*
 * Front end that gets VPN consent and starts UserVpnService. requestVpnPermission refuses with
 * "busy" while a request is pending or the service runs. It calls VpnService.prepare: a null
 * intent means consent already exists and onGranted runs at once. Otherwise it shows the system
 * prompt under a fresh request code, which onActivityResult matches before running onGranted or
 * failing with "permission". launchService places a VpnSession in UserVpnService.pendingStart
 * under the shared lock and starts the foreground service, which claims that session in
 * onStartCommand. cancelPending fails any waiting request with "stopped".
 */
package com.dorderix.vpn_user;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import unnamed.BaseActivity;
import unnamed.AppState;
import unnamed.DisplayListener;
import unnamed.VpnStartRequest;
import unnamed.PermissionRequest;
import unnamed.VpnSession;
import unnamed.VpnServiceCompanion;
import unnamed.GrantAction;
import unnamed.ProbeCallback;
import unnamed.ClosableChannel;
import unnamed.EventStream;
import unnamed.MethodBinding;
import unnamed.VpnChannelHandler;

public final class MainActivity extends BaseActivity {
    public static boolean launchPending;
    /**
     * Grows by one for each consent prompt, so a late result that carries an older code does not
     * match pendingPermission.
     */
    public int nextRequestCode = 19031;
    public PermissionRequest pendingPermission;
    public VpnStartRequest pendingRequest;
    /**
     * onRequestPermissionsResult launches pendingRequest only when the result's code equals this
     * value.
     */
    public Integer permissionRequestCode;

    /** Reuses the engine that a running VPN service kept alive. */
    @Override
    public DisplayListener provideFlutterEngine(Context context) {
        return AppState.activeListener;
    }

    /** Registers the app's channels once per engine; a reused engine keeps its channels. */
    @Override
    public void configureFlutterEngine(DisplayListener engine) {
        AppState.activity = this;
        AppState.attachment = this;
        if (AppState.activeListener == engine) {
            return;
        }
        MethodBinding commandChannel = new MethodBinding(engine.getDartExecutor(), "com.dorderix.vpn_user/vpn");
        commandChannel.setCallHandler(new VpnChannelHandler(0, getApplicationContext()));
        MethodBinding probeChannel = new MethodBinding(engine.getDartExecutor(), "com.dorderix.vpn_user/probe");
        probeChannel.setCallHandler(new VpnChannelHandler(0, getApplicationContext()));
        MethodBinding statusChannel = new MethodBinding(engine.getDartExecutor(), "com.dorderix.vpn_user/device");
        statusChannel.setCallHandler(new VpnChannelHandler(this, getContentResolver()));
        EventStream eventChannel = new EventStream(engine.getDartExecutor(), "com.dorderix.vpn_user/events");
        eventChannel.setStreamHandler(new EventStream.StreamHandler() {
            @Override
            public void onListen(Object arguments, ClosableChannel sink) {
                UserVpnService.activeSession = sink;
            }

            @Override
            public void onCancel(Object arguments) {
                UserVpnService.activeSession = null;
            }
        });
        AppState.commandChannel = commandChannel;
        AppState.probeChannel = probeChannel;
        AppState.statusChannel = statusChannel;
        AppState.eventChannel = eventChannel;
        AppState.activeListener = engine;
    }

    /** Fails waiting requests and, unless a running VPN keeps the engine, unhooks the channels. */
    @Override
    protected void onDestroy() {
        cancelPending();
        AppState.activity = null;
        AppState.attachment = null;
        if (shouldReleaseListener()) {
            AppState.commandChannel.setCallHandler(null);
            AppState.probeChannel.setCallHandler(null);
            AppState.statusChannel.setCallHandler(null);
            AppState.eventChannel.setStreamHandler(null);
            UserVpnService.activeSession = null;
            AppState.commandChannel = null;
            AppState.probeChannel = null;
            AppState.statusChannel = null;
            AppState.eventChannel = null;
            AppState.activeListener = null;
        }
        super.onDestroy();
    }

    /** The listener is kept while the running VPN service still shares it. */
    @Override
    public final boolean shouldReleaseListener() {
        // With no display listener there is nothing to keep, so it is released.
        DisplayListener listener = getFlutterEngine();
        if (listener == null) {
            return true;
        }
        DisplayListener active = AppState.activeListener;
        // The listener is kept only when it is the same object as the service's active listener
        // and the service is running. If the service is stopped, the comparison is against null,
        // so a non-null listener is released.
        return listener != (active == null || !UserVpnService.lock.isRunning() ? null : active);
    }

    public final void cancelPending() {
        PermissionRequest permission = this.pendingPermission;
        VpnStartRequest request = this.pendingRequest;
        // Fields are cleared before the callbacks run, so a callback that starts a new request
        // does not see the old one as pending.
        this.pendingPermission = null;
        this.pendingRequest = null;
        this.permissionRequestCode = null;
        if (permission != null) {
            permission.callback.error("stopped", null, null);
        }
        if (request != null) {
            request.callback.error("stopped", null, null);
        }
    }

    public final void requestVpnPermission(ProbeCallback callback, GrantAction onGranted) {
        // Only one permission flow or start can be in progress, and none while the VPN service
        // runs.
        if (this.pendingPermission == null && this.pendingRequest == null && !UserVpnService.lock.isRunning()) {
            try {
                Intent prepare = VpnService.prepare(this);
                if (prepare == null) {
                    onGranted.run();
                    return;
                }
                // The code in use is the current value, and the counter moves on, e.g. 19031 is
                // used and 19032 comes next.
                int currentValue = this.nextRequestCode;
                this.nextRequestCode = currentValue + 1;
                this.pendingPermission = new PermissionRequest(currentValue, callback, onGranted);
                startActivityForResult(prepare, currentValue);
            } catch (Exception unused) {
                // pendingPermission may already be set when startActivityForResult throws, so it
                // is cleared before reporting the error.
                this.pendingPermission = null;
                callback.error("permission", null, null);
            }
        } else {
            callback.error("busy", null, null);
        }
    }

    public final void launchService(VpnStartRequest request) {
        boolean busy;
        VpnServiceCompanion lock = UserVpnService.lock;
        VpnSession session = new VpnSession(request.profileJson, request.expiresAt, request.nodeId, request.nodeName,
                request.account, request.callback);
        // Checking and setting under the same lock that onStartCommand uses to take pendingStart
        // means two launches cannot both install a session.
        synchronized (lock) {
            if (lock.isRunning()) {
                busy = true;
            } else {
                UserVpnService.pendingStart = session;
                busy = false;
            }
        }
        if (busy) {
            request.callback.error("busy", null, null);
            return;
        }
        try {
            // A service started this way must call startForeground soon, which onStartCommand does
            // with the connection notification.
            startForegroundService(new Intent(this, UserVpnService.class));
        } catch (Exception unused) {
            UserVpnService.lock.reportFailure("launch_failed");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionRequest permission;
        super.onActivityResult(requestCode, resultCode, data);
        PermissionRequest current = this.pendingPermission;
        // Only the result for the current prompt is consumed; results for other request codes fall
        // through untouched.
        if (current != null && current.requestCode == requestCode) {
            permission = current;
        } else {
            permission = null;
        }
        if (permission != null) {
            this.pendingPermission = null;
            // Any result but RESULT_OK, including a cancelled prompt, fails the callback with
            // "permission".
            if (resultCode == RESULT_OK) {
                permission.onGranted.run();
            } else {
                permission.callback.error("permission", null, null);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        VpnStartRequest request;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Integer num = this.permissionRequestCode;
        if (num != null && requestCode == num.intValue()) {
            this.permissionRequestCode = null;
            if ((request = this.pendingRequest) != null) {
                this.pendingRequest = null;
                launchService(request);
            }
        }
    }
}
