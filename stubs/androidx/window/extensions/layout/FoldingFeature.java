/*
 * Stand-in for androidx.window.extensions.layout.FoldingFeature: a fold or hinge with its bounds,
 * type (1 fold, 2 hinge) and state (1 flat, 2 half opened).
 */
package androidx.window.extensions.layout;

import android.graphics.Rect;

public class FoldingFeature {
    private final Rect bounds;
    private final int type;
    private final int state;

    public FoldingFeature(Rect bounds, int type, int state) {
        this.bounds = new Rect(bounds);
        this.type = type;
        this.state = state;
    }

    public Rect getBounds() {
        return new Rect(this.bounds);
    }

    public int getType() {
        return this.type;
    }

    public int getState() {
        return this.state;
    }
}
