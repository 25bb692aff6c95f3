/*
 * A handle that releases what it holds.
 */
package unnamed;

public interface Disposable {
    void dispose();
}
