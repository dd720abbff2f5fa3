/*
 * Flutter plugin for the lan_reading_config method channel that holds the application context
 * while it is attached to the engine. Attach stores the context and installs an ActionHandler that
 * is given this plugin; detach removes the handler and then clears the channel and the context.
 */
package app.platform;

import android.content.Context;

import app.speech.seek.ActionHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public final class LanReadingConfigPlugin implements FlutterPlugin {
    public Context context;
    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "org.example.wenku8/lan_reading_config");
        methodChannel.setMethodCallHandler(new ActionHandler(8, this));
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
        // The context is nulled only after the handler is removed; anything reading it through
        // this plugin must expect null after detach.
        this.context = null;
    }
}
