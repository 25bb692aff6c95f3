/*
 * Empty abstract base of window components.
 */
package unnamed;

public abstract class BaseComponent {
}
