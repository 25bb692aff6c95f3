/*
 * Stand-in for Flutter's MethodChannel.Result: the answer to one method call, given exactly once as
 * a value, an error, or "not implemented".
 */
package unnamed;

public interface ProbeCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
