/*
 * Registry that takes ActivityCallback objects.
 */
package unnamed;

public interface ActivityCallbackRegistry {
    void register(ActivityCallback callback);
}
