/*
 * Turns a platform extension WindowLayoutInfo into an ExtensionWindowLayout: each extension
 * FoldingFeature of a known type and state becomes a FoldingFeatureInfo; other features, unknown
 * types or states, bounds FoldingFeatureInfo would reject, and features that span neither the
 * full width nor the full height of the context's window, or cover all of it, are dropped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;

public abstract class WindowLayoutMapper {

    public static ExtensionWindowLayout map(Context context, WindowLayoutInfo info) {
        ArrayList features = new ArrayList();
        Rect window = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        for (Object feature : info.getDisplayFeatures()) {
            if (feature instanceof FoldingFeature) {
                FoldingFeatureInfo mapped = mapFeature((FoldingFeature) feature);
                if (mapped != null && (mapped.bounds.right - mapped.bounds.left == window.width())
                        != (mapped.bounds.bottom - mapped.bounds.top == window.height())) {
                    features.add(mapped);
                }
            }
        }
        return new ExtensionWindowLayout(features);
    }

    public static FoldingFeatureInfo mapFeature(FoldingFeature feature) {
        FoldingType type;
        switch (feature.getType()) {
            case 1:
                type = FoldingType.FOLD;
                break;
            case 2:
                type = FoldingType.HINGE;
                break;
            default:
                return null;
        }
        FoldingType state;
        switch (feature.getState()) {
            case 1:
                state = FoldingType.FLAT;
                break;
            case 2:
                state = FoldingType.HALF_OPENED;
                break;
            default:
                return null;
        }
        WindowRect bounds = new WindowRect(feature.getBounds());
        // The same two rules FoldingFeatureInfo enforces: not empty, and starting at the top or
        // left window edge.
        if (bounds.right - bounds.left == 0 && bounds.bottom - bounds.top == 0) {
            return null;
        }
        if (bounds.left != 0 && bounds.top != 0) {
            return null;
        }
        return new FoldingFeatureInfo(bounds, type, state);
    }
}
