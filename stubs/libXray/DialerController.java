/*
 * Stands in for libXray's gomobile interface libXray.DialerController (the libXray AAR is not on
 * Maven Central). The core asks it to protect each socket it dials, so the socket bypasses the VPN.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
