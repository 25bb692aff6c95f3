/*
 * Stand-in for androidx.window.sidecar.SidecarDeviceState: the device posture, as a public field
 * and through getter and setter.
 */
package androidx.window.sidecar;

public class SidecarDeviceState {
    public int posture;

    public int getPosture() {
        return this.posture;
    }

    public void setPosture(int posture) {
        this.posture = posture;
    }
}
