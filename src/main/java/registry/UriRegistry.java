package registry;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.platform.ReaderStatusPlugin;
import app.platform.StateReceiver;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import json.JsonValueParser;
import metadata.AudioAttributesHelper;

/**
 * Holder selected by kind. Kind 17 is the stream handler of the reader status channel: a listen
 * registers a StateReceiver for battery and time broadcasts and sends the status at once; a cancel
 * unregisters it. The three-value constructor is the loader that R.DelegatingInitCallback keeps.
 */
public final class UriRegistry implements EventChannel.StreamHandler {
    public final int kind;
    public final Object target;
    public final Object binding;
    public final AudioAttributesHelper metadata;
    public final JsonValueParser parser;
    public final Object options;

    public UriRegistry(ReaderStatusPlugin plugin, int kind, FlutterPlugin.FlutterPluginBinding binding) {
        this.kind = kind;
        this.target = plugin;
        this.binding = binding;
        this.metadata = null;
        this.parser = null;
        this.options = null;
    }

    public UriRegistry(AudioAttributesHelper metadata, JsonValueParser parser, Object options) {
        this.kind = 0;
        this.target = null;
        this.binding = null;
        this.metadata = metadata;
        this.parser = parser;
        this.options = options;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        switch (kind) {
            case 17: {
                ReaderStatusPlugin plugin = (ReaderStatusPlugin) target;
                // A second listen replaces the first receiver.
                plugin.unregisterBatteryReceiver();
                Context context = plugin.context != null
                        ? plugin.context
                        : ((FlutterPlugin.FlutterPluginBinding) binding).getApplicationContext();
                plugin.context = context;
                StateReceiver receiver = new StateReceiver(events, plugin);
                IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                filter.addAction("android.intent.action.TIME_TICK");
                filter.addAction("android.intent.action.TIME_SET");
                filter.addAction("android.intent.action.TIMEZONE_CHANGED");
                Intent sticky;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    sticky = context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    sticky = context.registerReceiver(receiver, filter);
                }
                plugin.batteryReceiver = receiver;
                // The sticky battery broadcast, when there is one, reaches the receiver and brings
                // the first status; without it the status is sent here.
                if (sticky == null) {
                    events.success(ReaderStatusPlugin.batteryStatus(plugin, context));
                }
                return;
            }
            default:
                throw new IllegalStateException("No stream for kind " + kind);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        switch (kind) {
            case 17:
                ((ReaderStatusPlugin) target).unregisterBatteryReceiver();
                return;
            default:
                return;
        }
    }
}
