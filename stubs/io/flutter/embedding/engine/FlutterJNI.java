/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterJNI (the engine's native bridge). It
 * does no native work: each call is appended to the static list calls as [method name, arguments...],
 * e.g. ["updateDisplayMetrics", 0, 320.0f, 470.0f, 1.0f], so tests can check what reached the engine.
 */
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlutterJNI {
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    /** The image decoder's header callback: the decoded size for the native image at pointer. */
    public static void nativeImageHeaderCallback(long pointer, int width, int height) {
        calls.add(List.of("nativeImageHeaderCallback", pointer, width, height));
    }

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        calls.add(List.of("updateDisplayMetrics", displayId, width, height, density));
    }

    public void prefetchDefaultFontManager() {
        calls.add(List.of("prefetchDefaultFontManager"));
    }
}
