package app.channel;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function1;

/**
 * Hands the Dart side's answer to an invokeMethod call on to a callback. Kind 1: the callback gets
 * Boolean.TRUE only when Dart answered true, and Boolean.FALSE for any other answer, an error or a
 * missing handler, never null.
 */
public final class FunctionResult implements MethodChannel.Result {
    public final int kind;
    public final Function1 callback;

    public FunctionResult(int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void success(Object result) {
        switch (kind) {
            case 1:
                callback.invoke(Boolean.TRUE.equals(result));
                return;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        notImplemented();
    }

    @Override
    public void notImplemented() {
        switch (kind) {
            case 1:
                callback.invoke(Boolean.FALSE);
                return;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
