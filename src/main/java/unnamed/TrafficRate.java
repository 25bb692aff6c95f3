/*
 * Upload and download speed in bytes per second, from two traffic samples.
 */
package unnamed;

public final class TrafficRate {
    public final double upload;
    public final double download;

    public TrafficRate(double upload, double download) {
        this.upload = upload;
        this.download = download;
    }
}
