/*
 * Stand-in for Flutter's KeyEventChannel.EventResponseHandler: told whether the Dart side handled a
 * key event.
 */
package unnamed;

public interface KeyEventSink {
    void handled(boolean handled);
}
