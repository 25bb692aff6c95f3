/*
 * Abstract, empty subclass of BaseComponent that adds no members.
 */
package unnamed;

public abstract class WindowComponentBase extends BaseComponent {
}
