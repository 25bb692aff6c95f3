/*
 * A numbered key object; DISPATCHER_KEY is the key dispatchers are stored under in a context.
 */
package unnamed;

public final class KeyedFunction {
    public static final Object DISPATCHER_KEY = new KeyedFunction(0);

    public final int kind;

    public KeyedFunction(int kind) {
        this.kind = kind;
    }
}
