/*
 * Consent action of "prepareVpnPermission": answers the call with true.
 */
package unnamed;

public final class PrepareCallback implements GrantAction {
    public final ProbeCallback callback;

    public PrepareCallback(ProbeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.success(Boolean.TRUE);
    }
}
