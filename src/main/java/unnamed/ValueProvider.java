/*
 * Supplies a value on demand; ConnectivityProbe gets its connections this way.
 */
package unnamed;

public interface ValueProvider {
    Object invoke();
}
