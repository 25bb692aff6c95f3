/*
 * Stand-in for Flutter's BasicMessageChannel.Reply as the key event channel uses it: receives the
 * Dart side's decoded answer to a key event.
 */
package unnamed;

public interface KeyResultListener {
    void onKeyResult(Object reply);
}
