/*
 * Opens a Flutter method channel for custom speech when attached to an engine and sends its calls
 * to an ActionHandler built with this plugin. On detach it removes that handler and clears the
 * channel and the context.
 */
package app.platform;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodChannel;
import app.speech.seek.ActionHandler;

public final class CustomSpeechPlugin implements FlutterPlugin {
    public MethodChannel channel;
    public Context context;

    public CustomSpeechPlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "org.example.wenku8/custom_speech");
        methodChannel.setMethodCallHandler(new ActionHandler(7, this));
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        MethodChannel methodChannel = this.channel;
        // The null check covers a detach with no earlier attach, when no channel exists.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
        this.context = null;
    }
}
