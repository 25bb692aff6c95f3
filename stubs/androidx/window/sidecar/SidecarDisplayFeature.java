/*
 * Stand-in for androidx.window.sidecar.SidecarDisplayFeature: a display feature's rectangle and
 * type (1 fold, 2 hinge).
 */
package androidx.window.sidecar;

import android.graphics.Rect;

public class SidecarDisplayFeature {
    private Rect rect = new Rect();
    private int type;

    public Rect getRect() {
        return this.rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
