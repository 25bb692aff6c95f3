/*
 * The payload of TaskRunner kind 3: something that refreshes.
 */
package unnamed;

public interface Refreshable {
    void refresh(boolean force);
}
