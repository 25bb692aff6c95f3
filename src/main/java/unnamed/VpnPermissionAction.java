/*
 * Consent action of "start". From API 33 the notification permission is asked for first, and
 * MainActivity.onRequestPermissionsResult launches the request under the code recorded here;
 * otherwise the service is launched at once.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorderix.vpn_user.MainActivity;

public final class VpnPermissionAction implements GrantAction {
    public final MainActivity activity;
    public final VpnStartRequest request;

    public VpnPermissionAction(MainActivity activity, VpnStartRequest request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request waits in pendingRequest, and the code is taken from the same counter as
            // the consent prompts.
            activity.pendingRequest = this.request;
            int code = activity.nextRequestCode;
            activity.nextRequestCode = code + 1;
            activity.permissionRequestCode = Integer.valueOf(code);
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, code);
            return;
        }
        activity.launchService(this.request);
    }
}
