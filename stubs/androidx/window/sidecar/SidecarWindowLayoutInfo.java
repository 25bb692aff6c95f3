/*
 * Stand-in for androidx.window.sidecar.SidecarWindowLayoutInfo: a window's display features, as a
 * public field and through a getter.
 */
package androidx.window.sidecar;

import java.util.List;

public class SidecarWindowLayoutInfo {
    public List displayFeatures;

    public List getDisplayFeatures() {
        return this.displayFeatures;
    }
}
