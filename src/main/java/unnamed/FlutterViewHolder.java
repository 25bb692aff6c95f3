/*
 * Holds rendering state for engine-backed views: the engine, a FlutterJNI handle, a surface and
 * surface control, texture arrays, overlay lists and a delegate slot that attachDelegate and
 * detachDelegate fill and clear. Construction also creates the shared MotionEventPool.pool with
 * argument 10 if no pool exists yet. isVirtualDisplay answers false for every view id.
 */
package unnamed;

import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceControl;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.HashSet;

public final class FlutterViewHolder implements unnamed.FlutterViewCallbacks {
    public EngineHandle engine;
    public FlutterJNI flutterJni = null;
    public ImageHolder view;
    public ViewListener listener;
    public Surface surface = null;
    public SurfaceControl surfaceControl = null;
    public final HashSet pendingSurfaces;
    public final ImageHolder frameCallbacks;
    public ViewRenderer renderer;
    public final DelegateHolder viewHolder;
    public final SparseArray textures;
    public final SparseArray surfaceTextures;
    public final ArrayList overlays;
    public final ArrayList pendingOverlays;

    public FlutterViewHolder() {
        HashSet pendingSurfaces = new HashSet();
        this.pendingSurfaces = pendingSurfaces;
        this.frameCallbacks = new ImageHolder(20, this);
        this.viewHolder = new DelegateHolder();
        this.textures = new SparseArray();
        this.surfaceTextures = new SparseArray();
        this.overlays = new ArrayList();
        this.pendingOverlays = new ArrayList();
        // Only the first instance creates the pool; later instances leave the existing pool in
        // place.
        if (MotionEventPool.pool == null) {
            MotionEventPool.pool = new MotionEventPool(10);
        }
    }

    @Override  // unnamed.FlutterViewCallbacks
    public final void detachDelegate() {
        this.viewHolder.delegate = null;
    }

    @Override  // unnamed.FlutterViewCallbacks
    public final void attachDelegate(io.flutter.view.AccessibilityBridge delegate) {
        this.viewHolder.delegate = delegate;
    }

    @Override  // unnamed.FlutterViewCallbacks
    public final boolean isVirtualDisplay(int viewId) {
        return false;
    }

    @Override  // unnamed.FlutterViewCallbacks
    public final void onViewEvent(int viewId) {
        // A view id with no entry in textures is ignored; only registered ids reach the trace
        // call.
        if(this.textures.get(viewId) == null) {
            return;
        }

        CheckLog.trace();
    }
}
