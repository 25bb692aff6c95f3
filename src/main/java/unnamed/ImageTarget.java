/*
 * Native target of an image decode: the pointer the decoded size is reported for.
 */
package unnamed;

public final class ImageTarget {
    public final long pointer;

    public ImageTarget(long pointer) {
        this.pointer = pointer;
    }
}
