/*
 * Stand-in for Flutter's EventChannel (JSON codec, EventCodec) and, as one merged class, for its
 * IncomingStreamRequestHandler. As the channel: sender = the MessageSender, target = the channel
 * name, delegate = the EventCodec. As the request handler that setStreamHandler registers: sender =
 * the StreamHandler, target = an AtomicReference of the active sink, delegate = the channel. A
 * "listen" call makes a new ClosableChannel sink, makes it the active one, calls onListen and
 * answers [null]; "cancel" clears the active sink, marks it closed, calls onCancel and answers
 * [null] (with no active sink: ["error", "No active stream to cancel", null]); other methods get a
 * null reply. Events are sent by whoever holds the sink, as the success envelope [event] on the
 * channel (UserVpnService.stopWithReason), and only while the sink is open and still the active one.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public final class EventStream implements MessageSender.MessageHandler {
    public final Object sender;
    public final Object target;
    public final Object delegate;

    public EventStream(MessageSender messenger, String name) {
        this.sender = messenger;
        this.target = name;
        this.delegate = EventCodec.INSTANCE;
    }

    private EventStream(StreamHandler handler, EventStream channel) {
        this.sender = handler;
        this.target = new AtomicReference<ClosableChannel>();
        this.delegate = channel;
    }

    /** A null handler unregisters the channel. */
    public final void setStreamHandler(StreamHandler handler) {
        ((MessageSender) this.sender).setMessageHandler((String) this.target, handler == null ? null : new EventStream(handler, this));
    }

    /** The request handler's part: answers "listen" and "cancel" sent by the Dart side. */
    @Override
    @SuppressWarnings("unchecked")
    public final void onMessage(ByteBuffer message, MessageSender.Reply reply) {
        StreamHandler handler = (StreamHandler) this.sender;
        AtomicReference<ClosableChannel> activeSink = (AtomicReference<ClosableChannel>) this.target;
        EventCodec codec = (EventCodec) ((EventStream) this.delegate).delegate;
        LibXrayBridge call = codec.decodeMethodCall(message);
        if (call.method.equals("listen")) {
            ClosableChannel sink = new ClosableChannel(this);
            activeSink.set(sink);
            handler.onListen(call.arguments, sink);
            reply.reply(codec.encode(null));
        } else if (call.method.equals("cancel")) {
            ClosableChannel sink = activeSink.getAndSet(null);
            if (sink == null) {
                reply.reply(codec.encodeError("error", "No active stream to cancel", null));
                return;
            }
            sink.closed.set(true);
            handler.onCancel(call.arguments);
            reply.reply(codec.encode(null));
        } else {
            reply.reply(null);
        }
    }

    /** Stand-in for EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, ClosableChannel sink);

        void onCancel(Object arguments);
    }
}
