/*
 * Flutter plugin that opens a method channel while attached to an engine, routes its calls to an
 * ActionHandler that is given this plugin, and keeps the application context for that handler.
 */
package app.platform;

import android.content.Context;
import app.speech.seek.ActionHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public final class ListeningEnhancementPlugin implements FlutterPlugin {

    public Context context;
    public MethodChannel channel;

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        MethodChannel methodChannel =
                new MethodChannel(binding.getBinaryMessenger(), "com.example.reader/listening_enhancement");
        // The context is stored before the handler is set, so it is already in place when the
        // first call arrives.
        methodChannel.setMethodCallHandler(new ActionHandler(9, this));
        this.channel = methodChannel;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        // Both fields are cleared so engine-scoped references do not outlive the attachment.
        this.channel = null;
        this.context = null;
    }
}
