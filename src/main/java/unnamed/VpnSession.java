/*
 * The session UserVpnService claims from pendingStart: the start arguments and the result that
 * endSession answers once the tunnel runs or the start fails.
 */
package unnamed;

public final class VpnSession {
    public final String profileJson;
    public final String expiresAt;
    public final String nodeId;
    public final String nodeName;
    public final String account;
    public final ProbeCallback callback;

    public VpnSession(String profileJson, String expiresAt, String nodeId, String nodeName, String account, ProbeCallback callback) {
        this.profileJson = profileJson;
        this.expiresAt = expiresAt;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.account = account;
        this.callback = callback;
    }
}
