/*
 * What the running service knows of its node: shown in the notification title, matched by
 * confirm and renew, and reported by status.
 */
package unnamed;

public final class NodeInfo {
    public final String profileJson;
    public final String nodeId;
    public final String nodeName;
    public final String account;

    public NodeInfo(String profileJson, String nodeId, String nodeName, String account) {
        this.profileJson = profileJson;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.account = account;
    }
}
