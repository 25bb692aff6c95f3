/*
 * Maps a start token to a start mode: 0 to 3 as they are, anything else to -1.
 */
package unnamed;

public abstract class CoroutineStates {
    public static int stateOf(int token) {
        return token >= 0 && token <= 3 ? token : -1;
    }
}
