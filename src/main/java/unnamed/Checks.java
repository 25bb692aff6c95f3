package unnamed;

/**
 * Small checks shared by the app: null-safe equality, failed-check and failed-requirement errors,
 * index and radix checks, and the thread-context hooks that this app leaves empty.
 */
public class Checks {
    public static final FoldingType PENDING = ProfileUtils.PENDING;

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static void checkFailed(String message) {
        throw new IllegalStateException(message);
    }

    public static void requireFailed(String message) {
        throw new IllegalArgumentException(message);
    }

    // A toIndex past size throws; equal is allowed.
    public static void checkSize(int toIndex, int size) {
        if (toIndex > size) throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
    }

    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        return radix;
    }

    public static Object updateThreadContext(Object context, Object countOrElement) {
        return null;
    }

    public static void restoreThreadContext(Object context, Object oldState) {
    }
}
