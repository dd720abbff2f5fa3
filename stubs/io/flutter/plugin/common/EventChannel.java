// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.EventChannel): the Dart side's "listen" and "cancel"
// calls reach the StreamHandler; events go to the Dart side as success or error envelopes, the end of the stream as null.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            private EventSink activeSink;

            @Override
            public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
                MethodCall call = codec.decodeMethodCall(message);
                if (call.method.equals("listen")) {
                    if (activeSink != null) {
                        // Flutter catches and logs an exception from this onCancel; here it
                        // propagates out of onMessage.
                        handler.onCancel(null);
                    }
                    // Flutter's sink drops every call after endOfStream; this stub's sink keeps
                    // sending until another listen or cancel replaces it.
                    EventSink sink = new EventSink() {
                        @Override
                        public void success(Object event) {
                            if (activeSink == this) messenger.send(name, codec.encodeSuccessEnvelope(event));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            if (activeSink == this) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                        }

                        @Override
                        public void endOfStream() {
                            if (activeSink == this) messenger.send(name, null);
                        }
                    };
                    activeSink = sink;
                    try {
                        handler.onListen(call.arguments, sink);
                        reply.reply(codec.encodeSuccessEnvelope(null));
                    } catch (RuntimeException e) {
                        activeSink = null;
                        reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                    }
                } else if (call.method.equals("cancel")) {
                    if (activeSink == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                        return;
                    }
                    activeSink = null;
                    try {
                        handler.onCancel(call.arguments);
                        reply.reply(codec.encodeSuccessEnvelope(null));
                    } catch (RuntimeException e) {
                        reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                    }
                } else {
                    reply.reply(null);
                }
            }
        });
    }
}
