/*
 * Stand-in for Flutter's DartExecutor (the engine's BinaryMessenger). The engine has two ends: the
 * app's end (DisplayListener.getDartExecutor()) and the Dart side's end (its peer). What one end
 * sends goes to the handler the other end registered for that channel, and the answer comes back
 * through the sender's reply; with no handler the answer is null. As in the engine, the receiver
 * gets a fresh direct buffer holding the bytes from 0 to the sent buffer's position, and handlers
 * run on the main thread: at once when send is called there, else posted to the main looper.
 * Replies are passed on in the thread that gives them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EngineMessenger implements MessageSender {
    /** The other end: the Dart side's end for the app's end, and the reverse. */
    public final EngineMessenger peer;
    public final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();

    /** Makes the app's end together with its Dart side's end. */
    public EngineMessenger() {
        this.peer = new EngineMessenger(this);
    }

    private EngineMessenger(EngineMessenger peer) {
        this.peer = peer;
    }

    @Override
    public final void send(String channel, ByteBuffer message, Reply reply) {
        ByteBuffer delivered = transfer(message);
        Reply answer = response -> {
            if (reply != null) {
                reply.reply(transfer(response));
            }
        };
        Runnable delivery = () -> {
            MessageHandler handler = this.peer.handlers.get(channel);
            if (handler == null) {
                answer.reply(null);
            } else {
                handler.onMessage(delivered, answer);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    @Override
    public final void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        } else {
            this.handlers.put(channel, handler);
        }
    }

    /** A copy of the bytes from 0 to message's position, ready to read (null stays null). */
    private static ByteBuffer transfer(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer written = message.duplicate();
        written.flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(written.remaining());
        copy.put(written);
        copy.flip();
        return copy;
    }
}
