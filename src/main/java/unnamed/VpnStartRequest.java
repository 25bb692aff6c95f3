/*
 * A "start" call waiting for VPN consent: the checked arguments and the result to answer once
 * MainActivity has launched the service or the request fails.
 */
package unnamed;

public final class VpnStartRequest {
    public final String profileJson;
    public final String expiresAt;
    public final String nodeId;
    public final String nodeName;
    public final String account;
    public final ProbeCallback callback;

    public VpnStartRequest(String profileJson, String expiresAt, String nodeId, String nodeName, String account, ProbeCallback callback) {
        this.profileJson = profileJson;
        this.expiresAt = expiresAt;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.account = account;
        this.callback = callback;
    }
}
