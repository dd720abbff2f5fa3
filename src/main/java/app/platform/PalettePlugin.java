/*
 * Registers the palette method channel while the plugin is attached to a Flutter engine. It
 * answers "read" with the theme description from ReadingCardSupport and "icon" by switching the
 * themed icon on or off. Both use the application context kept at attach time. Any exception,
 * including a bad argument, becomes one palette error instead of reaching Flutter as a crash.
 */
package app.platform;

import android.content.Context;

import app.widget.ReadingCardSupport;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

public final class PalettePlugin implements FlutterPlugin, MethodCallHandler {
    public MethodChannel channel;
    public Context appContext;

    @Override
    public void onAttachedToEngine(final FlutterPluginBinding binding) {
        // The application context, not an activity, so it stays valid across activity changes.
        appContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "org.example.wenku8/palette");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(final FlutterPluginBinding binding) {
        // Unregisters the handler before dropping the channel so the engine stops delivering calls
        // here.
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(final MethodCall call, final Result result) {
        try {
            if ("read".equals(call.method)) {
                result.success(ReadingCardSupport.describeTheme(appContext));
            } else if ("icon".equals(call.method)) {
                // A missing or null enabled argument throws below. A non-Boolean value fails this
                // cast. Both end in the palette error.
                final var enabled = (Boolean) call.argument("enabled");
                if (enabled == null) {
                    throw new IllegalStateException("图标设置无效");
                }
                ReadingCardSupport.setThemedIcon(appContext, enabled);
                result.success(null);
            } else {
                result.notImplemented();
            }
        } catch (final Exception ignored) {
            result.error("palette", "配色或图标设置未完成，请重试", null);
        }
    }
}
