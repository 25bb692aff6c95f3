/*
 * Receives lifecycle events and records them in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry {
    public final List<LifecycleEvent> events = new ArrayList<>();

    public void handleEvent(LifecycleEvent event) {
        events.add(event);
    }
}
