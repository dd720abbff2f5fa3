/*
 * Reports the display's refresh-rate state to Dart over a method channel and stores a requested
 * target rate in shared preferences. For "info", Dart gets a map built from the current display's
 * modes, the saved target, the window's preferred mode, power and thermal status, and the renderer
 * state when the activity is a ReaderActivity. For "set", the target is checked against the
 * supported rates, saved, and answered with the same map. Display callbacks and notifyChanged send
 * "changed" so Dart reads the map again. The activity is set on attach and cleared on detach, and
 * both calls fail while it is null.
 */
package app.platform

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import app.widget.ReadingCardSupport
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import kotlin.math.abs
import org.mewx.wenku8_flutter.ReaderActivity

class FrameRatePlugin : FlutterPlugin, ActivityAware, MethodCallHandler, DisplayManager.DisplayListener {
  private lateinit var channel: MethodChannel
  private lateinit var appContext: Context
  private var activity: Activity? = null

  /**
   * Uses Activity.display on API 30 and above, and windowManager.defaultDisplay below that. With
   * no attached activity, error throws IllegalStateException, which onMethodCall turns into a
   * channel error.
   */
  private fun currentDisplay(): Display =
    (activity?.let { current ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) current.display else current.windowManager.defaultDisplay
    }) ?: error("请在文库页面调整帧率")

  private fun toModeInfo(mode: Display.Mode) = DisplayMode(
    mode.modeId,
    mode.physicalWidth,
    mode.physicalHeight,
    mode.refreshRate,
  )

  private fun collectDisplayInfo(): Map<String, Any?> {
    val display = currentDisplay()
    val currentMode = toModeInfo(display.mode)
    val modes = display.supportedModes.map(::toModeInfo)
    // Reads 0f when no target has been saved yet.
    val target = appContext.getSharedPreferences("frame_rate_settings", Context.MODE_PRIVATE)
      .getFloat("target", 0f)
    // The selection may be null; the map then reports selectedModeId 0 and selectedRate 0.0.
    val selected = ReadingCardSupport.selectClosestSize(
      sdkInt = Build.VERSION.SDK_INT,
      current = currentMode,
      modes = modes,
      targetRate = target,
    )
    val window = activity?.window ?: error("请在文库页面调整帧率")
    val attributes = window.attributes
    // When no supported mode has the window's preferredDisplayModeId, the window's
    // preferredRefreshRate is reported instead.
    val requested = modes.firstOrNull { it.id == attributes.preferredDisplayModeId }?.rate
      ?: attributes.preferredRefreshRate
    // Null when the activity is not a ReaderActivity or has no renderer. In that case
    // requestStatusAvailable is false and every surface-derived entry is null.
    val surface = (activity as? ReaderActivity)?.readerRenderer?.buildState()
    val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    return mapOf(
      "target" to target.toDouble(),
      "current" to display.refreshRate.toDouble(),
      "currentModeId" to currentMode.id,
      "currentModeRate" to currentMode.rate.toDouble(),
      "selectedModeId" to (selected?.modeId ?: 0),
      "selectedRate" to (selected?.rate ?: 0f).toDouble(),
      "requestStatusAvailable" to (surface != null),
      "requestedModeId" to attributes.preferredDisplayModeId,
      "requestedRate" to requested.toDouble(),
      "controllerActive" to surface?.active,
      "windowFocused" to window.decorView.hasWindowFocus(),
      "surfaceCount" to surface?.surfaceCount,
      "submittedSurfaceCount" to surface?.submittedSurfaceCount,
      "surfaceRequestedRate" to surface?.surfaceRate?.toDouble(),
      "surfaceRequestState" to surface?.surfaceState,
      "surfaceRequestError" to surface?.surfaceError,
      "viewRequestedRate" to surface?.viewRate?.toDouble(),
      "powerSaveMode" to powerManager.isPowerSaveMode,
      "thermalStatus" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // currentThermalStatus exists only from API 29, so older devices report null.
        powerManager.currentThermalStatus
      } else {
        null
      },
      "rates" to ReadingCardSupport.collectDistinctSizes(currentMode, modes)
        .map { it.toDouble() },
    )
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "org.example.wenku8/frame_rate")
    channel.setMethodCallHandler(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Display callbacks run on the main looper. Reattaching after a config change goes through
    // this method too, so the listener is registered again after each detach removed it.
    activity = binding.activity
    (appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
      .registerDisplayListener(this, Handler(Looper.getMainLooper()))
  }

  override fun onDetachedFromActivity() {
    (appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(this)
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    (appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(this)
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    (appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(this)
    activity = null
    // The display listener is unregistered and the handler cleared, so no further calls reach this
    // plugin.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "info" -> result.success(collectDisplayInfo())
        "set" -> {
          // Number accepts either a Dart int or a double. A missing argument throws and comes back
          // as a channel error.
          val target = (call.argument<Number>("target") ?: error("请选择帧率")).toFloat()
          val display = currentDisplay()
          val currentMode = toModeInfo(display.mode)
          val modes = display.supportedModes.map(::toModeInfo)
          // Example: with supported rates 60 and 120, a target of 59.7 passes because |60 − 59.7|
          // = 0.3 < 0.5. A target of 90 or NaN fails and throws IllegalArgumentException.
          val supported = ReadingCardSupport.collectDistinctSizes(currentMode, modes)
          // 0 and -1 skip the supported-rate check; any other target must be within 0.5 of a supported rate.
          require(target == 0f || target == -1f || (target.isFinite() && supported.any { abs(it - target) < 0.5f })) {
            "当前屏幕不支持此刷新率，请重新选择"
          }
          // commit writes synchronously and returns false on failure. check then throws, so Dart
          // never gets a success for an unsaved value.
          check(appContext.getSharedPreferences("frame_rate_settings", Context.MODE_PRIVATE)
            .edit()
            .putFloat("target", target)
            .commit()) { "帧率设置未保存，请重试" }
          result.success(collectDisplayInfo())
        }
        else -> result.notImplemented()
      }
    } catch (error: Exception) {
      // Every exception is reported under code "frame_rate", using its message or a fallback text.
      result.error("frame_rate", error.message ?: "刷新率信息读取失败", null)
    }
  }

  override fun onDisplayAdded(displayId: Int) = channel.invokeMethod("changed", null)
  override fun onDisplayChanged(displayId: Int) {
    // Only changes to the display the activity is on are forwarded. runCatching covers
    // currentDisplay throwing during detach.
    if (activity != null && runCatching { currentDisplay().displayId }.getOrNull() == displayId) {
      channel.invokeMethod("changed", null)
    }
  }
  override fun onDisplayRemoved(displayId: Int) = channel.invokeMethod("changed", null)

  /** Called when the reader's frame-rate controller changes state, so Dart reads the info again. */
  fun notifyChanged() {
    // Calling before onAttachedToEngine does nothing instead of throwing
    // UninitializedPropertyAccessException.
    if (::channel.isInitialized) channel.invokeMethod("changed", null)
  }
}
