/*
 * Checks that GravityLayout places each child by its WindowManager.LayoutParams gravity and x/y
 * offsets, caps oversized children at the layout's own size, and keeps child frames in the
 * layout's own coordinates. sized makes a child that asks for a fixed size within the parent's
 * spec, and frame reads the child's bounds back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GravityLayoutTest {

    private static Rect frame(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** A child that wants w x h, as far as the parent allows. */
    private static View sized(android.content.Context c, int w, int h) {
        return new View(c) {
            @Override
            protected void onMeasure(int ws, int hs) {
                // resolveSize returns the wanted size unless the parent's spec limits it, so a
                // 500x500 child under a 200x100 EXACTLY spec is capped.
                setMeasuredDimension(resolveSize(w, ws), resolveSize(h, hs));
            }
        };
    }

    @Test
    public void placesChildrenByGravityAndOffset() {
        GravityLayout layout = new GravityLayout(RuntimeEnvironment.getApplication());
        View corner = sized(layout.getContext(), 50, 20);
        WindowManager.LayoutParams p1 = new WindowManager.LayoutParams();
        p1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        p1.x = 5;
        p1.y = 7;
        View big = sized(layout.getContext(), 500, 500);
        WindowManager.LayoutParams p2 = new WindowManager.LayoutParams();
        p2.gravity = Gravity.CENTER;
        layout.addView(corner, p1);
        layout.addView(big, p2);

        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 100);

        // Bottom-right with offsets 5 and 7: right = 200 − 5 = 195, left = 195 − 50 = 145, bottom
        // = 100 − 7 = 93, top = 93 − 20 = 73.
        assertEquals(new Rect(145, 73, 195, 93), frame(corner));
        // measuring caps the child at the parent's size
        assertEquals(new Rect(0, 0, 200, 100), frame(big));
        // the frames stay in the group's own coordinates wherever the group sits
        layout.layout(30, 40, 230, 140);
        assertEquals(new Rect(145, 73, 195, 93), frame(corner));
    }
}
