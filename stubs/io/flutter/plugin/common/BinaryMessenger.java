// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger): channels exchange encoded messages
// with the Dart side through it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Receives the messages that the Dart side sends on one channel. */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Carries an encoded answer back; null means the message was not handled. */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** Sends a message to the Dart side; the answer, if any, reaches the callback. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Handles the Dart side's messages on a channel (null removes the handler). */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
