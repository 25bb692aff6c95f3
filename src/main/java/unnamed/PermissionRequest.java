/*
 * A VPN consent prompt in progress: its request code, the result to fail on refusal and the
 * action to run once consent is given.
 */
package unnamed;

public final class PermissionRequest {
    public final int requestCode;
    public final ProbeCallback callback;
    public final GrantAction onGranted;

    public PermissionRequest(int requestCode, ProbeCallback callback, GrantAction onGranted) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.onGranted = onGranted;
    }
}
