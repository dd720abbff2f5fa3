/*
 * Flutter plugin that registers an event channel for reader status and a method channel for reader
 * controls, and acts on the attached activity's window for full screen and brightness. The
 * handlers for both channels are built in onAttachedToEngine and receive this plugin, so they work
 * through its fields. Activity detachment restores the window before dropping the activity. Engine
 * detachment also unregisters the battery receiver, clears the context and removes both channel
 * handlers.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import io.flutter.plugin.common.EventChannel;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.speech.seek.ActionHandler;
import kotlin.collections.MapsKt;
import compat.WindowHelperApi30;
import compat.WindowHelperApi35;
import compat.WindowHelperLegacy;
import core.InsetsController;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import registry.UriRegistry;
import kotlin.Pair;
import widget.WidgetHelper;

import java.util.Map;

public final class ReaderStatusPlugin implements FlutterPlugin, ActivityAware {
    public MethodChannel channel;
    public Activity activity;
    /**
     * Cleared by resetScreen whenever the activity or the engine detaches.
     */
    public boolean keepScreenOn;
    public long lastUpdate;
    public EventChannel eventChannel;
    /**
     * Kept so it can be unregistered from context later; unregisterBatteryReceiver clears it.
     */
    public StateReceiver batteryReceiver;
    public Context context;

    /**
     * Builds a three-entry snapshot map of time, battery percentage and charging flag from the
     * last battery broadcast. Unknown values become null for the percentage and false for
     * charging.
     */
    public static final Map batteryStatus(ReaderStatusPlugin plugin, Context context) {
        IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // sticky broadcast: registering without a receiver only reads the last battery state
        Intent intent = context.registerReceiver(null, filter);
        int level;
        if (intent != null) {
            level = intent.getIntExtra("level", -1);
        } else {
            level = -1;
        }
        int scale;
        if (intent != null) {
            scale = intent.getIntExtra("scale", -1);
        } else {
            scale = -1;
        }
        Integer status;
        if (intent != null) {
            status = intent.getIntExtra("status", -1);
        } else {
            status = null;
        }
        Pair time = new Pair("time", System.currentTimeMillis());
        // The percentage uses integer division and needs a known level and a positive scale. Level
        // 45 with scale 100 gives 45, level 3 with scale 5 gives 60, and a missing extra gives
        // null.
        Integer percent = level >= 0 && scale > 0 ? Integer.valueOf(level * 100 / scale) : null;
        Pair battery = new Pair("battery", percent);
        // A full battery is reported as charging too; every other status, and a missing status,
        // gives false.
        boolean charging = status != null && status.intValue() == BatteryManager.BATTERY_STATUS_CHARGING
                || status != null && status.intValue() == BatteryManager.BATTERY_STATUS_FULL;
        Pair[] entries = new Pair[3];
        entries[0] = time;
        entries[1] = battery;
        entries[2] = new Pair("charging", charging);
        return MapsKt.mapOf(entries);
    }

    /**
     * Chooses a window helper by platform release (Android 15 and up, Android 11 and up, or
     * older). It attaches the helper, then either prepares it when enabled or detaches it. Nothing
     * happens without an activity and a window.
     */
    public final void setFullScreen(boolean enabled) {
        Activity activity = this.activity;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                WidgetHelper.setFullscreenImmersive(window);
                View decorView = window.getDecorView();
                InsetsController insets = new InsetsController(decorView);
                int sdk = Build.VERSION.SDK_INT;
                WidgetHelper helper;
                if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    helper = new WindowHelperApi35(window, insets);
                } else if (sdk >= Build.VERSION_CODES.R) {
                    helper = new WindowHelperApi30(window, insets);
                } else {
                    helper = new WindowHelperLegacy(window, insets);
                }
                helper.onAttachedToWindow();
                if (enabled) {
                    helper.onPrepare();
                    return;
                }
                helper.onDetachedFromWindow();
            }
        }
    }

    /**
     * The field is cleared even when no context is available to unregister with.
     */
    public final void unregisterBatteryReceiver() {
        StateReceiver receiver = this.batteryReceiver;
        if (receiver != null) {
            Context context = this.context;
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
        }
        this.batteryReceiver = null;
    }

    /**
     * Returns the window to its default state: the screen-on flag off, full screen left, and the
     * brightness override removed.
     */
    public final void resetScreen() {
        keepScreenOn = false;
        setFullScreen(false);
        Activity activity = this.activity;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Removing the window's brightness override lets the system setting apply again.
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(attributes);
            }
        }
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        BinaryMessenger messenger = binding.getBinaryMessenger();
        EventChannel statusChannel = new EventChannel(messenger, "org.example.reader/reader_status");
        // The stream handler receives the engine binding as well as this plugin.
        statusChannel.setStreamHandler(new UriRegistry(this, 17, binding));
        eventChannel = statusChannel;
        MethodChannel controls = new MethodChannel(messenger, "org.example.reader/reader_controls");
        controls.setMethodCallHandler(new ActionHandler(11, this));
        channel = controls;
    }

    @Override
    public final void onDetachedFromActivity() {
        // Restores the window while activity is still set, because resetScreen acts through it.
        resetScreen();
        activity = null;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // A configuration change also restores the window; onReattachedToActivityForConfigChanges
        // then only picks up the new activity.
        onDetachedFromActivity();
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        resetScreen();
        // The receiver is unregistered before context is cleared, since unregistering needs the
        // context.
        unregisterBatteryReceiver();
        EventChannel eventChannel = this.eventChannel;
        if (eventChannel != null) {
            // Both handlers are removed so that no late events or calls reach this instance after
            // detach.
            eventChannel.setStreamHandler(null);
        }
        this.eventChannel = null;
        context = null;
        MethodChannel channel = this.channel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        this.channel = null;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
