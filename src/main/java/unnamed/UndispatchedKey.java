/*
 * The key of the marker element an undispatched start puts in a context.
 */
package unnamed;

public final class UndispatchedKey {
    public static final UndispatchedKey KEY = new UndispatchedKey();

    private UndispatchedKey() {
    }
}
