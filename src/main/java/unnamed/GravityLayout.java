/*
 * Positions each child within this group's bounds using the gravity and x/y offsets from its
 * WindowManager.LayoutParams, as a window would be placed. Measuring first caps each child at the
 * parent's size. Layout then hands that measured size to Gravity.apply and uses the resulting
 * rectangle as the child's frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class GravityLayout extends ViewGroup {

    /**
     * Scratch rectangles reused for every child so that layout allocates nothing: contentBounds
     * holds the container and gravityBounds receives the placed frame.
     */
    public final Rect contentBounds = new Rect();
    public final Rect gravityBounds = new Rect();

    public GravityLayout(final Context context) {
        super(context);
    }

    @Override
    public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (int i = 0; i < this.getChildCount(); i++) {
            final View child = this.getChildAt(i);
            // Every child must carry WindowManager.LayoutParams, or this cast throws.
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) child.getLayoutParams();
            this.contentBounds.set(0, 0, r - l, b - t);
            Gravity.apply(params.gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), this.contentBounds, params.x, params.y, this.gravityBounds);
            child.layout(this.gravityBounds.left, this.gravityBounds.top, this.gravityBounds.right, this.gravityBounds.bottom);
        }
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        for (int i = 0; i < this.getChildCount(); i++) {
            final View child = this.getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST)
            );
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
