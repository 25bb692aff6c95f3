/*
 * Tests the window-feature code. WindowLayoutAdapter maps a WindowLayoutInfo into an
 * ExtensionWindowLayout, keeping only valid fold features, sends it to listeners and replays the
 * last one to listeners added later. FoldingFeatureInfo and WindowRect check their bounds and
 * define value equality. SidecarCompat reads and writes postures and feature lists, and two
 * filters select features by type and by rect origin.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Rect;
import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.sidecar.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowFeaturesTest {
    /**
     * Builds a FOLD feature with the given bounds and state.
     */
    static FoldingFeatureInfo info(int l, int t, int r, int b, FoldingType state) {
        return new FoldingFeatureInfo(new WindowRect(l, t, r, b), FoldingType.FOLD, state);
    }

    @Test
    public void adapterSendsMappedLayoutAndCachesIt() {
        WindowLayoutAdapter adapter = new WindowLayoutAdapter(RuntimeEnvironment.getApplication());
        List<Object> first = new ArrayList<>(), late = new ArrayList<>();
        adapter.addListener(first::add);
        // Of the eight entries only the first survives: a full-width line in the 320x470 window,
        // with type 1 mapped to FOLD and state 2 to HALF_OPENED. The comments note why each other
        // entry is dropped.
        adapter.accept(new WindowLayoutInfo(List.of(
                new FoldingFeature(new Rect(0, 100, 320, 100), 1, 2),  // the 320x470 window's full width
                new FoldingFeature(new Rect(0, 100, 50, 100), 1, 2),   // spans neither width nor height
                new FoldingFeature(new Rect(0, 0, 320, 470), 2, 1),    // the whole window
                "not a feature",
                new FoldingFeature(new Rect(0, 0, 50, 100), 3, 1),     // unknown type
                new FoldingFeature(new Rect(0, 0, 50, 100), 2, 3),     // unknown state
                new FoldingFeature(new Rect(10, 10, 50, 100), 2, 1),   // off both edges
                new FoldingFeature(new Rect(0, 5, 0, 5), 2, 1))));     // empty
        assertEquals(1, first.size());
        assertEquals(List.of(info(0, 100, 320, 100, FoldingType.HALF_OPENED)), ((ExtensionWindowLayout) first.get(0)).displayFeatures);
        // A listener added after accept gets the cached layout at once.
        adapter.addListener(late::add);
        assertEquals(first, late);
    }

    @Test
    public void foldingFeatureValidationAndEquality() {
        info(0, 0, 0, 800, FoldingType.FLAT);   // a line passes
        info(10, 0, 10, 800, FoldingType.FLAT); // at the top edge
        // A point, and a line touching no window edge, are both rejected with
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> info(5, 5, 5, 5, FoldingType.FLAT));
        assertThrows(NullPointerException.class, () -> info(10, 200, 10, 300, FoldingType.FLAT));
        // WindowRect refuses left > right or top > bottom.
        assertThrows(IllegalArgumentException.class, () -> new WindowRect(2, 0, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> new WindowRect(0, 2, 0, 1));

        // Equality and hashCode cover bounds, type and state.
        FoldingFeatureInfo a = info(0, 0, 10, 800, FoldingType.FLAT);
        assertEquals(a, info(0, 0, 10, 800, FoldingType.FLAT));
        assertEquals(a.hashCode(), info(0, 0, 10, 800, FoldingType.FLAT).hashCode());
        assertNotEquals(a, info(0, 0, 10, 800, FoldingType.HALF_OPENED));
        assertNotEquals(a, info(0, 0, 11, 800, FoldingType.FLAT));
        assertNotEquals(a, null);
        WindowMetrics m = new WindowMetrics(new WindowRect(0, 0, 4, 4), new WindowInsetsInfo(null));
        assertEquals(m, new WindowMetrics(new WindowRect(0, 0, 4, 4), new WindowInsetsInfo(null)));
        assertNotEquals(m, new WindowMetrics(new WindowRect(0, 0, 4, 5), new WindowInsetsInfo(null)));
    }

    @Test
    public void sidecarPostureRangeFeaturesAndFilters() {
        SidecarDeviceState state = new SidecarDeviceState();
        int[][] postures = {{-1, 0}, {0, 0}, {4, 4}, {5, 0}};
        for (int[] p : postures) {
            // Posture round-trips as written. readValidPosture keeps 0 and 4 and gives 0 for -1
            // and 5.
            SidecarCompat.writePosture(state, p[0]);
            assertEquals(p[0], SidecarCompat.readPosture(state));
            assertEquals(p[1], SidecarCompat.readValidPosture(state));
        }
        SidecarWindowLayoutInfo layout = new SidecarWindowLayoutInfo();
        // A fresh layout's feature list is null, which readDisplayFeatures returns as an empty
        // list.
        assertEquals(List.of(), SidecarCompat.readDisplayFeatures(layout));
        SidecarDisplayFeature f = new SidecarDisplayFeature();
        layout.displayFeatures = List.of(f);
        assertEquals(List.of(f), SidecarCompat.readDisplayFeatures(layout));

        for (int type = 0; type < 4; type++) {
            f.setType(type);
            // Only types 1 and 2 pass among 0 to 3.
            assertEquals(type == 1 || type == 2, FoldFeatureFilter.INSTANCE.invoke(f));
        }
        int[][] origins = {{0, 0, 1}, {5, 0, 1}, {0, 5, 1}, {5, 5, 0}};
        for (int[] o : origins) {
            f.setRect(new Rect(o[0], o[1], 10, 10));
            // A rect passes unless both left and top are nonzero.
            assertEquals(o[2] == 1, ZeroOriginFeatureFilter.INSTANCE.invoke(f));
        }
    }
}
