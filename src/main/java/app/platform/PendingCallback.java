package app.platform;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * A caller waiting for an engine start, called by failPendingCallbacks with (engine, null) when the
 * engine is ready, or with (null, message) when the start failed, timed out or was dropped. Kind 1
 * hands a ready engine to the callback and answers a failure on the Result with TTS_ENGINE.
 */
public final class PendingCallback implements Function2 {
    public final MethodChannel.Result result;
    public final int kind;
    public final Function1 callback;

    public PendingCallback(MethodChannel.Result result, int kind, Function1 callback) {
        this.result = result;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object engine, Object message) {
        if (engine == null) {
            this.result.error("TTS_ENGINE", message != null ? (String) message : "系统语音引擎初始化失败", null);
        } else {
            this.callback.invoke(engine);
        }
        return Unit.INSTANCE;
    }
}
