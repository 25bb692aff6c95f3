/*
 * A coroutine's state could not be handled: an unknown start mode, or a failure while cancelling.
 */
package unnamed;

public final class StateException extends RuntimeException {
    public StateException() {
    }

    public StateException(String message, Throwable cause) {
        super(message, cause);
    }
}
