/*
 * An activity that offers a registry for ActivityCallback objects.
 */
package unnamed;

public interface ActivityProvider {
    ActivityCallbackRegistry getRegistry();
}
