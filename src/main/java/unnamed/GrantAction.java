/*
 * What MainActivity runs once VPN consent exists.
 */
package unnamed;

public interface GrantAction {
    void run();
}
