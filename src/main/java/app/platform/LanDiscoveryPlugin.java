/*
 * Flutter plugin for the lan_discovery method channel: engine attach creates the channel and
 * installs a DiscoveryHandler for its calls, and engine detach removes the handler.
 */
package app.platform;

import tasks.DiscoveryHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public final class LanDiscoveryPlugin implements FlutterPlugin {
    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "org.example.wenku8/lan_discovery");
        methodChannel.setMethodCallHandler(new DiscoveryHandler(12));
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        // Clearing the field lets a later attach create a fresh channel.
        this.channel = null;
    }
}
