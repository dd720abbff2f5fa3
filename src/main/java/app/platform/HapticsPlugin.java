/*
 * Answers two calls on a Flutter method channel. "capabilities" reports the vibrator, amplitude
 * control, SDK level and haptic setting; "play" maps a named cue and strength to view feedback or
 * a VibrationPlayer. The channel lives from engine attach to engine detach, while the activity and
 * the cached vibrator live only between activity attach and detach. A play call gets a boolean or
 * an error code, and a failure during playback is answered as false rather than as a channel
 * error.
 */
package app.platform;

import android.app.Activity;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Reports haptic capabilities and plays haptic cues over a method channel. */
public final class HapticsPlugin
    implements FlutterPlugin, ActivityAware, MethodCallHandler {
  public MethodChannel channel;
  public Activity activity;
  /**
   * Filled lazily by obtainVibrator and cleared on every activity detach, including config
   * changes, so the next call fetches it again from the new activity.
   */
  public Vibrator vibrator;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    channel = new MethodChannel(
        binding.getBinaryMessenger(),
        "org.example.wenku8_flutter/haptics");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    if (channel != null) channel.setMethodCallHandler(null);
    channel = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
    vibrator = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    activity = null;
    vibrator = null;
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    final Object arguments = call.arguments;
    if ("capabilities".equals(call.method)) {
      Activity current = activity;
      // Without an attached activity no vibrator is looked up, so hasVibrator and
      // hasAmplitudeControl both come back false.
      Vibrator motor = current == null ? null : obtainVibrator(current);
      boolean hasVibrator = motor != null && motor.hasVibrator();
      int sdk = Build.VERSION.SDK_INT;
      boolean hasAmplitudeControl = motor != null && motor.hasAmplitudeControl();
      // Reported as null from API 33 on when the view allows haptic feedback.
      Boolean enabled = false;
      if (current != null) {
        Window window = current.getWindow();
        View root = window == null ? null : window.getDecorView();
        if (root != null && root.isHapticFeedbackEnabled()) {
          // Below API 33 the system setting is read with 1 as the default, so a device without the
          // setting counts as enabled.
          if (sdk < Build.VERSION_CODES.TIRAMISU) {
            enabled = Settings.System.getInt(
                current.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED,
                1) != 0;
          } else {
            enabled = null;
          }
        }
      }
      Map<String, Object> capabilities = MapsKt.mapOf(
          new Pair("hasVibrator", hasVibrator),
          new Pair("hasAmplitudeControl", hasAmplitudeControl),
          new Pair("sdk", sdk),
          new Pair("hapticFeedbackEnabled", enabled));
      result.success(capabilities);
      return;
    }
    if (!"play".equals(call.method)) {
      result.notImplemented();
      return;
    }
    // The argument may be a map with "cue" and "strength" or a bare string. For a bare "error",
    // request is null, cueValue falls back to "error" and strength defaults to "standard". A map
    // without "cue" falls back to the map itself, which is not a String, so cue becomes "" and the
    // call ends with BAD_CUE.
    Map<?, ?> request = arguments instanceof Map ? (Map<?, ?>) arguments : null;
    Object cueValue = request == null ? null : request.get("cue");
    if (cueValue == null) cueValue = arguments;
    String cue = cueValue instanceof String ? (String) cueValue : "";
    Object strengthValue = request == null ? null : request.get("strength");
    String strength = strengthValue instanceof String ? (String) strengthValue : "standard";
    // Strength is checked before the cue, so {"cue":"bogus","strength":"heavy"} gets BAD_STRENGTH,
    // not BAD_CUE.
    if (!strength.equals("light") && !strength.equals("strong") && !strength.equals("standard")) {
      result.error("BAD_STRENGTH", "Unknown haptic strength", null);
      return;
    }
    int sdk = Build.VERSION.SDK_INT;
    Integer feedback = null;
    // Unmatched cues, including "", leave feedback null. CONFIRM and REJECT need API 30 (R); older
    // devices get VIRTUAL_KEY for success, warning and error alike.
    switch (cue) {
      case "selection":
      case "action":
      case "detent":
      case "pageTurn":
      case "shelfStep":
        feedback = HapticFeedbackConstants.CLOCK_TICK;
        break;
      case "longPress":
        feedback = HapticFeedbackConstants.LONG_PRESS;
        break;
      case "success":
      case "warning":
        feedback = sdk >= Build.VERSION_CODES.R
            ? HapticFeedbackConstants.CONFIRM
            : HapticFeedbackConstants.VIRTUAL_KEY;
        break;
      case "error":
        feedback = sdk >= Build.VERSION_CODES.R
            ? HapticFeedbackConstants.REJECT
            : HapticFeedbackConstants.VIRTUAL_KEY;
        break;
      case "boundary":
        feedback = HapticFeedbackConstants.CONTEXT_CLICK;
        break;
    }
    if (feedback == null) {
      result.error("BAD_CUE", "Unknown haptic cue", null);
      return;
    }
    final Activity current = activity;
    View root = current == null || current.getWindow() == null
        ? null
        : current.getWindow().getDecorView();
    // A finishing or unfocused window, or a view with haptics disabled, gets false without any
    // vibration.
    if (current == null || current.isFinishing() || root == null
        || !root.hasWindowFocus() || !root.isHapticFeedbackEnabled()) {
      result.success(false);
      return;
    }
    try {
      // From API 33 on, the system setting is not read here; only the view check above applies.
      boolean enabled = sdk >= Build.VERSION_CODES.TIRAMISU
          || Settings.System.getInt(
              current.getContentResolver(),
              Settings.System.HAPTIC_FEEDBACK_ENABLED,
              1) != 0;
      if (!enabled) {
        result.success(false);
        return;
      }
      // The motor may be null when no vibrator service is found; it is still handed to
      // VibrationPlayer, whose invoke result is cast to Boolean.
      Vibrator motor = obtainVibrator(current);
      boolean amplitude = motor != null && motor.hasAmplitudeControl();
      VibrationPlayer player =
          new VibrationPlayer(motor, cue, strength, amplitude);
      boolean played = false;
      if (amplitude) {
        // With amplitude control the vibrator plays the cue instead of the view's predefined feedback.
        played = (Boolean) player.invoke();
      } else {
        // The || short-circuits, so the player runs only when the view reports that it did not
        // perform the predefined feedback.
        boolean predefined = root.performHapticFeedback(feedback);
        played = predefined || (Boolean) player.invoke();
      }
      result.success(played);
    } catch (RuntimeException error) {
      result.success(false);
    }
  }

  /**
   * Returns the cached vibrator and fetches it on first use. From API 31 (S) it comes from
   * VibratorManager's default vibrator, and before that from the Vibrator system service. A null
   * lookup leaves the cache empty, so the next call tries again.
   */
  public Vibrator obtainVibrator(Activity current) {
    if (vibrator == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        VibratorManager manager =
            current.getSystemService(VibratorManager.class);
        vibrator = manager == null ? null : manager.getDefaultVibrator();
      } else {
        vibrator = current.getSystemService(Vibrator.class);
      }
    }
    return vibrator;
  }

}
