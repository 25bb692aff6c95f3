package unnamed;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Points the latency probe at ConnectivityProbeTest's local 204 server before any test can load the probe. */
public class ProbeServerPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ConnectivityProbeTest.serve();
    }
}
