/*
 * The shared pool that the first FlutterViewHolder creates, with its size.
 */
package unnamed;

public final class MotionEventPool {
    public static MotionEventPool pool;

    public final int size;

    public MotionEventPool(int size) {
        this.size = size;
    }
}
