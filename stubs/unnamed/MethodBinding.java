/*
 * Stand-in for Flutter's MethodChannel (JSON codec, EventCodec). setCallHandler registers a
 * message handler on the messenger that decodes each incoming call into a LibXrayBridge and hands
 * it to the ResultHandler with a ProbeCallback whose answer goes back as the reply: success as
 * [result], error as [code, message, details], notImplemented as a null reply. A handler that
 * throws a RuntimeException is logged and answers the error envelope ["error", message, null].
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

public final class MethodBinding {
    public final MessageSender messenger;
    public final String name;
    public final EventCodec codec;

    public MethodBinding(MessageSender messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = EventCodec.INSTANCE;
    }

    /** A null handler unregisters the channel. */
    public final void setCallHandler(ResultHandler handler) {
        this.messenger.setMessageHandler(this.name, handler == null ? null : (ByteBuffer message, MessageSender.Reply reply) -> {
            LibXrayBridge call = this.codec.decodeMethodCall(message);
            try {
                handler.handle(call, new ProbeCallback() {
                    @Override
                    public void success(Object result) {
                        reply.reply(MethodBinding.this.codec.encode(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(MethodBinding.this.codec.encodeError(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + this.name, "Failed to handle method call", e);
                reply.reply(this.codec.encodeError("error", e.getMessage(), null));
            }
        });
    }
}
