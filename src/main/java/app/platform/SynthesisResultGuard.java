package app.platform;

import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

/**
 * Wraps a channel result so that only the first of success, error or notImplemented reaches
 * Flutter. The shared BooleanRef records that an answer was given, and any later call does
 * nothing. Answering also clears the plugin's current request and its synthesis timeout while
 * they still belong to this request.
 */
public final class SynthesisResultGuard implements MethodChannel.Result {
    public final MethodChannel.Result result;
    public final String requestId;
    public final SystemSpeechPlugin plugin;
    public final Ref.BooleanRef state;

    public SynthesisResultGuard(Ref.BooleanRef state, SystemSpeechPlugin systemSpeechPlugin, String string, MethodChannel.Result channelResult) {
        this.state = state;
        this.plugin = systemSpeechPlugin;
        this.requestId = string;
        this.result = channelResult;
    }

    @Override
    public void error(String string, String string2, Object object) {
        Ref.BooleanRef state = this.state;
        // An earlier answer already cleared the plugin state, so a repeated call must not touch it
        // again.
        if (state.element) return;
        state.element = true;
        SystemSpeechPlugin systemSpeechPlugin = this.plugin;
        // The plugin fields and the timeout are cleared only while they still hold this request,
        // so a newer request's state stays in place.
        if (Objects.equals(systemSpeechPlugin.currentRequestId, this.requestId)) {
            systemSpeechPlugin.currentRequestId = null;
            systemSpeechPlugin.currentResult = null;
            if (systemSpeechPlugin.synthesisTimeout != null) {
                systemSpeechPlugin.handler.removeCallbacks(systemSpeechPlugin.synthesisTimeout);
            }
            systemSpeechPlugin.synthesisTimeout = null;
        }
        this.result.error(string, string2, object);
    }

    @Override
    public void notImplemented() {
        Ref.BooleanRef state = this.state;
        if (state.element) return;
        state.element = true;
        SystemSpeechPlugin systemSpeechPlugin = this.plugin;
        if (Objects.equals(systemSpeechPlugin.currentRequestId, this.requestId)) {
            systemSpeechPlugin.currentRequestId = null;
            systemSpeechPlugin.currentResult = null;
            if (systemSpeechPlugin.synthesisTimeout != null) {
                systemSpeechPlugin.handler.removeCallbacks(systemSpeechPlugin.synthesisTimeout);
            }
            systemSpeechPlugin.synthesisTimeout = null;
        }
        this.result.notImplemented();
    }

    @Override
    public void success(Object object) {
        Ref.BooleanRef state = this.state;
        if (state.element) return;
        state.element = true;
        SystemSpeechPlugin systemSpeechPlugin = this.plugin;
        if (Objects.equals(systemSpeechPlugin.currentRequestId, this.requestId)) {
            systemSpeechPlugin.currentRequestId = null;
            systemSpeechPlugin.currentResult = null;
            if (systemSpeechPlugin.synthesisTimeout != null) {
                systemSpeechPlugin.handler.removeCallbacks(systemSpeechPlugin.synthesisTimeout);
            }
            systemSpeechPlugin.synthesisTimeout = null;
        }
        this.result.success(object);
    }
}
