/*
 * A kind tag and the current target object (for image decoding, an ImageTarget).
 */
package unnamed;

public final class ImageHolder {
    public final int kind;
    public Object target;

    public ImageHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
