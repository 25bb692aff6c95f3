/*
 * A numbered key object; Logger is the key dispatchers are stored under in a context.
 */
package unnamed;

public final class KeyedFunction {
    public static final Object Logger = new KeyedFunction(0);

    public final int kind;

    public KeyedFunction(int kind) {
        this.kind = kind;
    }
}
