/*
 * Stand-in for the Flutter host type (FlutterActivity's interfaces) that owns the channels; a
 * marker only.
 */
package unnamed;

public interface ChannelOwner {
}
