/*
 * The payload of TaskRunner's lifecycle kind: outstanding resumes and starts, and whether the
 * pause and stop were dispatched to the registry.
 */
package unnamed;

public final class LifecycleState {
    public final LifecycleRegistry registry;
    public int resumeCount;
    public int startCount;
    public boolean paused;
    public boolean stopped;

    public LifecycleState(LifecycleRegistry registry) {
        this.registry = registry;
    }
}
