/*
 * One shared list of size zero, reachable as LIST or INSTANCE (the same object); any get throws,
 * because no index is valid.
 */
package unnamed;

import java.util.AbstractList;

/** The shared empty list. */
public final class EmptyValues extends AbstractList {
    public static final EmptyValues LIST = new EmptyValues();
    public static final EmptyValues INSTANCE = LIST;

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
