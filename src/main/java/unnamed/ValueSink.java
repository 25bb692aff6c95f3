/*
 * Callback interface that takes int-tagged values, plus a finish call.
 */
package unnamed;

/**
 * Callback that receives indexed values and a completion signal.
 */
public interface ValueSink {
    void accept(int type, Object value);

    void onFinish();
}
