/*
 * Machine facts read once.
 */
package unnamed;

public abstract class SystemProps {
    public static final int availableProcessors = Runtime.getRuntime().availableProcessors();
}
