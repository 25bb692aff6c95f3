/*
 * Control surface for tracks: adding, selecting and removing them, positioning and sizing, volume,
 * mode, enabling, and binding to a render surface.
 */
package unnamed;

public interface TrackController {
    void setMode(int mode);

    void addTrack(TrackInfo track);

    void removeTrack(TrackBase trackBase);

    void setEnabled(boolean enabled);

    void setPosition(int trackId, double x, double y);

    void setSize(int width, int height);

    void selectTrack(TrackInfo track);

    long getTrackDuration(TrackInfo track);

    void setVolumeLevel(int level);

    void attachSurface(RenderSurface surface, CheckLog callback);

    boolean isActive();
}
