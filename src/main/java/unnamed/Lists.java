package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * listOf returns the shared EmptyValues for no arguments; otherwise it returns a fixed-size list
 * view backed by the given array.
 */
public abstract class Lists {
    public static <T> List<T> listOf(T... elements) {
        if (elements.length > 0) {
            List list = Arrays.asList(elements);
            return list;
        }
        return EmptyValues.INSTANCE;
    }
}
