/*
 * A Closeable whose close throws no checked exception.
 */
package unnamed;

public interface Closeable extends java.io.Closeable {
    @Override
    void close();
}
