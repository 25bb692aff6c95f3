/*
 * Base of the system bar controllers: every setter does nothing until a subclass overrides it.
 */
package unnamed;

public class InsetsControllerImpl {
    public InsetsControllerImpl() {
    }

    public void setLightStatusBar(boolean light) {
    }

    public void setLightNavigationBar(boolean light) {
    }
}
