// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartExecutor): the engine's messenger. There is
// no Dart VM here: the Dart side is whoever calls setDartSide (the console, the tests), which receives what the app sends
// and sends calls with dispatchMessageFromDart.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives the app's messages on every channel. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.onMessage(channel, message, callback == null ? reply -> { } : once(callback));
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from the Dart side; a channel without a handler answers null, as the engine does. */
    public void dispatchMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        BinaryReply once = once(reply);
        if (handler == null) {
            once.reply(null);
            return;
        }
        try {
            handler.onMessage(message, once);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Uncaught exception in binary message listener", e);
            once.reply(null);
        }
    }

    private static BinaryReply once(BinaryReply reply) {
        return new BinaryReply() {
            private boolean done;

            @Override
            public synchronized void reply(ByteBuffer answer) {
                if (done) {
                    throw new IllegalStateException("Reply already submitted");
                }
                done = true;
                reply.reply(answer);
            }
        };
    }
}
