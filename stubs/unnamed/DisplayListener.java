/*
 * Stand-in for Flutter's FlutterEngine: holds the FlutterJNI handle and the engine's messenger
 * (getDartExecutor(), the app's end; its peer is the Dart side's end). release() unregisters every
 * handler the app registered, so later calls on those channels get a null reply.
 */
package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

public final class DisplayListener {
    public FlutterJNI flutterJni;
    public final EngineMessenger dartExecutor;

    public DisplayListener(Context context) {
        this.flutterJni = new FlutterJNI();
        this.dartExecutor = new EngineMessenger();
    }

    public final EngineMessenger getDartExecutor() {
        return this.dartExecutor;
    }

    public final void release() {
        this.dartExecutor.handlers.clear();
    }
}
