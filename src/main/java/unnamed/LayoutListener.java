/*
 * Receiver of window layouts (ExtensionWindowLayout) from WindowLayoutAdapter.
 */
package unnamed;

public interface LayoutListener {
    void accept(Object layout);
}
