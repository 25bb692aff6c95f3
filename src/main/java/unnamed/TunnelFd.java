/*
 * Reads the fd number of the tunnel descriptor for the core; it holds nothing of its own, so
 * stop has nothing to release.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

public final class TunnelFd {
    public final int getFd(ParcelFileDescriptor pfd) {
        return pfd.getFd();
    }

    public final void stop() {
    }
}
